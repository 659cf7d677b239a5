package events;

import app.tv.WebPageState;

/**
 * What the browser bar's tab list reports to the view that shows the pages: a page became the one
 * on screen, a page was closed, or a page's own state (suspension) changed.
 */
public interface PageListListener {
    void onPageSelected(WebPageState page);

    void onPageRemoved(WebPageState page);

    void onPageChanged(WebPageState page);
}
