/*
 * Builds and shows a long-press context menu over a WebSourceView from a JSON description of what
 * was pressed. It offers text, link and image entries for whichever of selection, linkUrl and
 * imageUrl are non-blank. The entries go into a rounded panel placed near the press point inside a
 * full-size clickable overlay, which is stored on the view and focused so remote keys work. The
 * view's listener is notified once the menu is shown.
 */
package app.tv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class ContextMenuBuilder implements ContextMenuCallback {
    public final WebSourceView view;
    /**
     * The press point is in screen coordinates; subtracting the view's on-screen location makes it
     * view-local.
     */
    public final float x;
    public final float y;

    public ContextMenuBuilder(WebSourceView view, float x, float y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void showContextMenu(final JSONObject data) {
        if (view.isGlobalUiLocked || !view.contextMenuLongPressEnabled) return;
        // Closing any open menu first keeps at most one overlay on the view.
        view.closeContextMenu();
        final String imageUrl = data.optString("imageUrl", "").trim();
        final String linkUrl = data.optString("linkUrl", "").trim();
        final String selectedText = data.optString("selection", "").trim();
        LinearLayout menu = new LinearLayout(view.getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(view.dp(5), view.dp(5), view.dp(5), view.dp(5));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(248, 249, 250));
        background.setCornerRadius(view.dp(10));
        background.setStroke(view.dp(1), Color.rgb(216, 220, 225));
        menu.setBackgroundDrawable(background);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menu.setElevation(view.dp(8));
        }
        if (selectedText.length() > 0) {
            view.addMenuItem(menu, "复制所选文字", new WebSourceTask2(view, selectedText, 0));
            view.addMenuItem(menu, "使用 Bing 搜索", new WebSourceTask2(view, selectedText, 1));
        }
        if (linkUrl.length() > 0) {
            view.addMenuItem(menu, "在新标签打开", new WebSourceTask2(view, linkUrl, 2));
            // The background-tab entry is offered only for web URLs that are not local.
            if (WebSourceView.isWebUrl(linkUrl) && !WebSourceView.isLocalUrl(linkUrl)) {
                view.addMenuItem(menu, "在后台打开新标签", new WebSourceTask2(view, linkUrl, 3));
            }
            view.addMenuItem(menu, "复制链接", new WebSourceTask2(view, linkUrl, 4));
        }
        if (imageUrl.length() > 0) {
            view.addMenuItem(menu, "下载图片", new WebSourceTask2(view, imageUrl, 5));
            view.addMenuItem(menu, "标记为广告", new WebSourceTask2(view, imageUrl, 6));
        }
        // When no field is usable there is nothing to show, so no overlay is added and the
        // listener is not called.
        if (menu.getChildCount() == 0) return;
        int menuWidth = view.dp(228);
        // Height is estimated as 44dp per entry plus the 5dp top and bottom padding, so three
        // entries give 142dp.
        int menuHeight = menu.getChildCount() * view.dp(44) + view.dp(10);
        int[] screenOffset = new int[2];
        view.getLocationOnScreen(screenOffset);
        int left = Math.round(x) - screenOffset[0];
        int top = Math.round(y) - screenOffset[1];
        int margin = view.dp(10);
        left += margin;
        // The menu sits 10dp right of the press and flips to its left when it would cross the
        // right margin. For example, at density 1 in an 800px-wide view at screen x 0, a press at
        // 700 gives left 710; since 710+228 > 790, left becomes 700-228-10 = 462.
        if (left + menuWidth > view.getWidth() - margin) left = Math.round(x) - screenOffset[0] - menuWidth - margin;
        top += margin;
        if (top + menuHeight > view.getHeight() - margin) top = Math.round(y) - screenOffset[1] - menuHeight - margin;
        // A final clamp keeps the menu inside the margins; when the view is narrower than the menu
        // plus both margins, the inner max pins it at the margin.
        left = Math.max(margin, Math.min(left, Math.max(margin, view.getWidth() - menuWidth - margin)));
        top = Math.max(margin, Math.min(top, Math.max(margin, view.getHeight() - menuHeight - margin)));
        FrameLayout overlay = new FrameLayout(view.getContext());
        overlay.setClickable(true);
        overlay.setFocusableInTouchMode(true);
        view.sourceRunnable = overlay;
        view.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(menuWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        menuParams.leftMargin = left;
        menuParams.topMargin = top;
        overlay.addView(menu, menuParams);
        menu.setClickable(true);
        overlay.setOnClickListener(new ClickHandler(view, 2));
        overlay.setOnKeyListener(new ClickHandler(view, 2));
        // Focus goes to the first entry, so the remote moves among the entries; the overlay takes
        // it only when no entry can (touch mode), and its key listener then receives key presses.
        if (!menu.getChildAt(0).requestFocus()) overlay.requestFocus();
        if (view.listener != null) {
            view.listener.onComplete();
        }
    }
}
