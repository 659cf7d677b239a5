(function () {
  // Keeps the Yangshipin page's playback alive while the page is hidden behind the player:
  // the page is told it is visible and a paused, unfinished video is started again.
  try {
    Object.defineProperty(document, 'hidden', { configurable: true, get: function () { return false; } });
    Object.defineProperty(document, 'visibilityState', { configurable: true, get: function () { return 'visible'; } });
  } catch (e) {}
  var videos = document.querySelectorAll('video');
  for (var i = 0; i < videos.length; i++) {
    var v = videos[i];
    if (v.paused && !v.ended) {
      try {
        var p = v.play();
        if (p && p.catch) p.catch(function () {});
      } catch (e) {}
    }
  }
  return videos.length;
})();
