/*
 * Runs a script at most once in the host's WebView after the fixed local page finishes loading.
 * The load must still belong to the host's current generation and task.
 */
package app.tv;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageLoadClient extends WebViewClient {
  public final ScriptRunner host;
  public final int generation;
  public final ScriptRequest task;
  public final String script;
  public boolean loaded;

  public PageLoadClient(ScriptRunner host, int generation, ScriptRequest task, String script) {
    this.host = host;
    this.generation = generation;
    this.task = task;
    this.script = script;
  }

  /**
   * Returning true stops the WebView from navigating to any URL the page requests.
   */
  @Override
public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
    return true;
  }

  @Override
public final void onPageFinished(WebView webView, String url) {
    if (loaded) return;
    // A newer generation, a replaced or cancelled task, or a different WebView makes this load
    // stale.
    if (generation != host.currentGeneration || host.currentTask != task
            || task.isCancelled() || webView != host.webView) return;
    if (!"https://ntv.local/ku9/".equals(url)) return;
    loaded = true;
    // API 19 and later evaluate through ScriptRunner.WebViewCompat, and older versions load a
    // javascript: URL.
    if (Build.VERSION.SDK_INT >= 19) {
        ScriptRunner.WebViewCompat.evaluate(webView, script);
    } else {
        webView.loadUrl("javascript:" + script);
    }
  }
}
