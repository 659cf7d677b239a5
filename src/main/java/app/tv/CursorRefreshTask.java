package app.tv;

/**
 * Posted on the web view after the fly mouse scrolled the page (now and 120 ms later): keeps the
 * activity's fly-mouse cursor above the page and redraws it.
 */
public final class CursorRefreshTask implements Runnable {
    public final WebSourceView view;

    public CursorRefreshTask(WebSourceView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) view.getContext();
        FlyMouseCursorView cursor = activity.cursorView;
        if (cursor != null) {
            activity.raiseFlyMouseCursor();
            cursor.refresh();
        }
    }
}
