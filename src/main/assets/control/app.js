// Shared helpers for the phone's management pages (plain JS, no framework).
function api(method, path, body) {
  var opts = {method: method, headers: {}};
  if (body !== undefined) {
    if (body instanceof Blob || body instanceof ArrayBuffer) { opts.body = body; }
    else { opts.body = JSON.stringify(body); opts.headers['Content-Type'] = 'application/json'; }
  }
  return fetch(path, opts).then(function (r) {
    var type = r.headers.get('Content-Type') || '';
    var p = type.indexOf('json') >= 0 ? r.json() : r.text();
    return p.then(function (data) {
      if (!r.ok || (data && data.ok === false)) throw new Error((data && data.message) || ('HTTP ' + r.status));
      return data;
    });
  });
}
function state(page) { return api('GET', '/api/state?page=' + encodeURIComponent(page)); }
function show(msg) { var el = document.getElementById('msg'); if (el) el.textContent = msg; }
function fail(e) { show('失败：' + e.message); }
function control(action, extra) {
  var body = extra || {}; body.action = action;
  return api('POST', '/api/control', body).then(function () { show('已发送'); }, fail);
}
function media(action, extra) {
  var body = extra || {}; body.action = action;
  return api('POST', '/api/media', body).then(function () { show('已发送'); }, fail);
}
function uiAction(action) {
  return api('POST', '/api/action', {action: action}).then(function () { show('已发送'); }, fail);
}
function el(tag, text, onclick) {
  var e = document.createElement(tag); if (text !== undefined) e.textContent = text;
  if (onclick) e.onclick = onclick; return e;
}
// Renders the settings that /api/state?page= returns as a form; saving posts the changed ones to /api/settings.
function settingsForm(page, container) {
  return state(page).then(function (s) {
    var settings = s.settings || {}, inputs = {};
    Object.keys(settings).forEach(function (key) {
      var value = settings[key], row = el('div'), label = el('label', key + ' ');
      var input = document.createElement(typeof value === 'boolean' ? 'input' : (typeof value === 'object' ? 'textarea' : 'input'));
      if (typeof value === 'boolean') { input.type = 'checkbox'; input.style.width = 'auto'; input.checked = value; }
      else if (typeof value === 'object') { input.value = JSON.stringify(value); }
      else { input.value = value; }
      label.appendChild(input); row.appendChild(label); container.appendChild(row); inputs[key] = input;
    });
    container.appendChild(el('button', '保存', function () {
      var changed = {};
      Object.keys(inputs).forEach(function (key) {
        var old = settings[key], input = inputs[key], v;
        if (typeof old === 'boolean') v = input.checked;
        else if (typeof old === 'number') v = Number(input.value);
        else if (typeof old === 'object') { try { v = JSON.parse(input.value); } catch (e) { v = old; } }
        else v = input.value;
        if (JSON.stringify(v) !== JSON.stringify(old)) changed[key] = v;
      });
      api('POST', '/api/settings', changed).then(function (r) { Object.assign(settings, changed); show(r.message || '已保存'); }, fail);
    }));
    return s;
  }, fail);
}
