package app.tv;

import android.view.View;

/**
 * The browser bar's sideways-scrolling row (bookmarks or channel folders) under the fly-mouse
 * pointer, as WebSourceView.updateScrollTarget last found it: while active, a horizontal fly-mouse
 * scroll over it scrolls view natively instead of going to the page (MainActivity).
 */
public final class ScrollTarget {
    public boolean active;
    public View view;
}
