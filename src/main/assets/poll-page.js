(function () {
  // Reports what the Yangshipin page plays: the stream address (from the video element or the
  // page's resource requests), the page title and any error text the page shows.
  var out = { url: '', title: document.title || '', ready: document.readyState, error: '' };
  var media = /\.(m3u8|flv|mp4|mpd)(\?|#|$)/i;
  var v = document.querySelector('video');
  if (v) {
    var src = v.currentSrc || v.src || '';
    if (src && src.indexOf('blob:') !== 0) out.url = src;
  }
  if (!out.url && window.performance && performance.getEntriesByType) {
    var entries = performance.getEntriesByType('resource');
    for (var i = entries.length - 1; i >= 0; i--) {
      if (media.test(entries[i].name)) { out.url = entries[i].name; break; }
    }
  }
  var err = document.querySelector('.error, .err-msg, [class*="error-tip"]');
  if (err && err.textContent) out.error = err.textContent.trim();
  return JSON.stringify(out);
})();
