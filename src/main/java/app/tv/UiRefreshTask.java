package app.tv;

import android.content.Context;

/**
 * kind 0: the plug-in update check at start (the radio UI catalog is refreshed when due).
 * kind 2: rebuild the skin views of the running activity after the TV UI changed.
 */
public final class UiRefreshTask implements Runnable {
    public final int kind;

    public UiRefreshTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        Object context = UiSkinManager.lastContext.get();
        switch (kind) {
            case 0:
                if (context instanceof Context) {
                    try {
                        RadioCatalog.refreshCatalog((Context) context, false);
                    } catch (java.io.IOException e) {
                        RadioCatalog.statusText = e.getMessage() == null ? "界面列表加载失败" : e.getMessage();
                    }
                }
                return;
            default:
                if (context instanceof MainActivity && !((MainActivity) context).isFinishing()) {
                    ((MainActivity) context).rebuildOverlayLayout();
                }
        }
    }
}
