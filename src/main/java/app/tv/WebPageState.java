package app.tv;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * One tab of the in-app browser: its address, title and icon, its row state in the tab list, its
 * own ad-block switch, and the WebView state kept while another tab is on screen.
 */
public final class WebPageState {
    public String url;
    public String title;
    public Bitmap icon;
    public boolean expanded;
    public boolean adBlockDisabled;
    public boolean suspended;
    public Bundle savedState;

    public WebPageState(String url, String title) {
        this.url = url == null ? "" : url.trim();
        this.title = title == null ? "" : title;
    }
}
