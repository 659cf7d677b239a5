package app.tv;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The in-app browser's bar over web-page channels: a row of buttons (tabs, bookmark this page,
 * bookmarks, search, page menu, hide), the bookmark bar and the channel folders. Its popups (the
 * tab list, bookmark folders, item menus, the page menu, a group's channels) open one at a time
 * over the WebSourceView that shows the pages, listener.target, which also hears of tab changes
 * through listener (an events.PageListListener).
 */
public final class ChannelListView extends LinearLayout {
    public static final String TABS_KEY = "web_tabs_v1";

    public final MediaFormatWrapper listener;
    public final StyleStore store;
    public final ArrayList pages = new ArrayList<>();
    public WebPageState currentPage;
    public final HashSet adBlockDisabledDomains = new HashSet<>();
    public boolean bookmarkBarVisible;
    public boolean channelFoldersVisible;
    /** Mirrors the view's loadImages: true while images are shown (the menu then offers to hide them). */
    public boolean imagesHidden;
    public boolean adBlockEnabled;
    public boolean webRtcEnabled;

    public final LinearLayout buttonRow;
    public final LinearLayout bookmarkRow;
    public final LinearLayout folderRow;
    public final HorizontalScrollView bookmarkScroll;
    public final HorizontalScrollView folderScroll;
    public final TextView tabButton;
    public final TextView starButton;
    /** The overlay of the open popup, its title and, when it is the tab list, its rows. */
    public TouchFrameLayout popupRoot;
    public TextView popupTitle;
    public LinearLayout tabPanel;

    public ChannelListView(Context context, MediaFormatWrapper listener) {
        super(context);
        this.listener = listener;
        this.store = new StyleStore(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.argb(230, 32, 33, 36));
        setPadding(dp(6), dp(4), dp(6), dp(4));
        SharedPreferences prefs = prefs();
        bookmarkBarVisible = prefs.getBoolean("web_bookmark_bar_visible_v1", true);
        channelFoldersVisible = prefs.getBoolean("web_channel_folders_visible_v1", false);
        adBlockDisabledDomains.addAll(prefs.getStringSet("web_ad_block_disabled_domains_v1", new HashSet<String>()));
        try {
            JSONArray saved = new JSONArray(prefs.getString(TABS_KEY, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.optJSONObject(i);
                if (o == null) continue;
                WebPageState page = new WebPageState(o.optString("url", ""), o.optString("title", ""));
                page.suspended = o.optBoolean("suspended", false);
                page.adBlockDisabled = o.optBoolean("adBlockDisabled", false);
                pages.add(page);
            }
        } catch (JSONException e) {
            pages.clear();
        }

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(HORIZONTAL);
        tabButton = addChip(buttonRow, "", new Action(this, Action.TAB_LIST, null, null));
        starButton = addChip(buttonRow, "", new WebMenuClickListener(this, 1));
        addChip(buttonRow, "收藏夹", new Action(this, Action.ALL_BOOKMARKS, null, null));
        addChip(buttonRow, "搜索", new WebMenuClickListener(this, 11));
        addChip(buttonRow, "菜单", new WebMenuClickListener(this, 12));
        addChip(buttonRow, "隐藏", new WebMenuClickListener(this, 8));
        addView(buttonRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bookmarkScroll = new HorizontalScrollView(context);
        bookmarkRow = new LinearLayout(context);
        bookmarkRow.setOrientation(HORIZONTAL);
        bookmarkScroll.addView(bookmarkRow);
        addView(bookmarkScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        folderScroll = new HorizontalScrollView(context);
        folderRow = new LinearLayout(context);
        folderRow.setOrientation(HORIZONTAL);
        folderScroll.addView(folderRow);
        addView(folderScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tabButton.setText("标签 " + pages.size());
        updateBookmarkBar();
        updateLayout();
        updateBookmarkState();
    }

    // ---- helpers ---------------------------------------------------------------------------------

    public final SharedPreferences prefs() {
        return getContext().getSharedPreferences("tv_player", Context.MODE_PRIVATE);
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** A bookmark's title: the page title, else the page's host, else its address. */
    public static String bookmarkTitle(String title, String url) {
        if (title != null && title.trim().length() > 0) return title.trim();
        String host = extractHost(url);
        return host.length() > 0 ? host : WebSourceView.canonicalUrl(url);
    }

    /** The host of url in lower case; "" when it has none. */
    public static String extractHost(String url) {
        if (url == null) return "";
        String host = Uri.parse(url.trim()).getHost();
        return host == null ? "" : host.toLowerCase(Locale.US);
    }

    /** A title for a row or popup: trimmed, at most 40 characters; an empty one reads "未命名". */
    public static String labelFor(String text) {
        String label = text == null ? "" : text.trim();
        if (label.length() == 0) return "未命名";
        return label.length() > 40 ? label.substring(0, 39) + "…" : label;
    }

    /** The host of an address as a label, or the address itself when it has no host. */
    public static String hostLabel(String url) {
        String host = extractHost(url);
        return host.length() > 0 ? host : labelFor(url);
    }

    /** A channel's name as a row shows it. */
    public static String displayName(String name) {
        String label = name == null ? "" : name.trim();
        return label.length() == 0 ? "未命名频道" : labelFor(label);
    }

    /** One row of a popup: a focusable line of text. */
    public final TextView createText(String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.rgb(32, 33, 36));
        row.setTextSize(15f);
        row.setSingleLine(true);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), 0, dp(12), 0);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackgroundDrawable(rowBackground());
        return row;
    }

    static android.graphics.drawable.StateListDrawable rowBackground() {
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, new android.graphics.drawable.ColorDrawable(Color.rgb(210, 227, 252)));
        states.addState(new int[]{android.R.attr.state_pressed}, new android.graphics.drawable.ColorDrawable(Color.rgb(232, 234, 237)));
        states.addState(new int[0], new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    private TextView addChip(LinearLayout row, String text, View.OnClickListener action) {
        TextView chip = new TextView(getContext());
        chip.setText(text);
        chip.setTextColor(Color.WHITE);
        chip.setTextSize(14f);
        chip.setSingleLine(true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(10), dp(4), dp(10), dp(4));
        chip.setFocusable(true);
        chip.setClickable(true);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.rgb(66, 133, 244));
        focused.setCornerRadius(dp(6));
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        chip.setBackgroundDrawable(states);
        chip.setOnClickListener(action);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(32));
        lp.rightMargin = dp(4);
        row.addView(chip, lp);
        return chip;
    }

    // ---- the bar ---------------------------------------------------------------------------------

    /** Takes the open page and the view's settings over from the WebSourceView. */
    public final void syncFromSource() {
        WebSourceView view = (WebSourceView) listener.target;
        imagesHidden = view.loadImages;
        adBlockEnabled = view.adBlock;
        webRtcEnabled = view.webRtc;
        String url = view.currentUrl();
        if (url.length() == 0 || WebSourceView.isIgnoredUrl(url)) return;
        if (currentPage == null) {
            for (Object entry : pages) {
                if (WebSourceView.isSameUrl(((WebPageState) entry).url, url)) {
                    currentPage = (WebPageState) entry;
                    break;
                }
            }
            if (currentPage == null) {
                currentPage = new WebPageState(url, "");
                pages.add(currentPage);
            }
        }
        if (!WebSourceView.isSameUrl(currentPage.url, url)) currentPage.icon = null;
        currentPage.url = url;
        String title = view.infoPanel.title.length() > 0 ? view.infoPanel.title : view.pageTitle;
        if (title != null && title.length() > 0) currentPage.title = title;
        if (view.infoPanel.favicon != null) currentPage.icon = view.infoPanel.favicon;
    }

    /** Shows the bar over the page with the page's current state. */
    public final void show() {
        syncFromSource();
        updateBookmarkBar();
        updateLayout();
        notifyStateChanged();
        setVisibility(VISIBLE);
        bringToFront();
        tabButton.requestFocus();
    }

    /** Hides the bar and any popup; the page gets the focus back. */
    public final void hideMenu() {
        dismiss();
        setVisibility(GONE);
        WebSourceView view = (WebSourceView) listener.target;
        if (view.webView != null) view.webView.requestFocus();
    }

    /** Shows or hides the bookmark bar and the channel folders as their settings say. */
    public final void updateLayout() {
        bookmarkScroll.setVisibility(bookmarkBarVisible ? VISIBLE : GONE);
        folderRow.removeAllViews();
        if (channelFoldersVisible) {
            ChannelGroup[] groups = ChannelGuide.groupList;
            for (int i = 0; i < groups.length; i++) {
                addChip(folderRow, labelFor(groups[i].name), new ChannelClickListener(this, i, 3));
            }
        }
        folderScroll.setVisibility(channelFoldersVisible ? VISIBLE : GONE);
        requestLayout();
    }

    /** Rebuilds the bookmark bar from the top level of the store. */
    public final void updateBookmarkBar() {
        bookmarkRow.removeAllViews();
        for (Object entry : store.roots) {
            WebBookmark item = (WebBookmark) entry;
            TextView chip = addChip(bookmarkRow, (item.hasTitle ? "▸ " : "") + labelFor(item.label), null);
            // A folder opens its entries in a popup under it; a page opens in the open tab.
            chip.setOnClickListener(item.hasTitle ? new ItemClickListener3(this, chip, item) : new ItemClickListener2(this, item, 1));
            bindItemView(chip, item, null);
            if (!item.hasTitle) {
                Bitmap icon = store.loadIcon(item.url);
                if (icon != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
                    drawable.setBounds(0, 0, dp(16), dp(16));
                    chip.setCompoundDrawables(drawable, null, null, null);
                    chip.setCompoundDrawablePadding(dp(4));
                }
            }
        }
        bookmarkScroll.setVisibility(bookmarkBarVisible ? VISIBLE : GONE);
    }

    /** Long press, right click, mouse drag and drops for a bookmark's view. */
    private void bindItemView(View view, WebBookmark item, DeferredLayoutTask task) {
        view.setOnLongClickListener(new ItemLongClickListener(this, item, task));
        view.setOnGenericMotionListener(new MouseButtonListener(this, item, task));
        view.setOnTouchListener(new TouchHandler(this, new float[2], new boolean[1], item));
        view.setOnDragListener(new TabDragListener(this, item, task));
        item.viewRef = new WeakReference(view);
    }

    /** The star button tells whether the open page is bookmarked. */
    public final void updateBookmarkState() {
        String url = currentPage == null ? "" : currentPage.url;
        boolean saved = url.length() > 0 && StyleStore.findBookmark(store.roots, StyleStore.normalizeUrl(url)) != null;
        starButton.setText(saved ? "★ 已收藏" : "☆ 收藏");
    }

    /** After the bookmarks changed: the bar and the star are redrawn. */
    public final void refresh() {
        updateBookmarkBar();
        updateBookmarkState();
    }

    /** A bookmark was added from outside the bar (the view's bookmark action). */
    public final void onBookmarkAdded(String url) {
        refresh();
        Toast.makeText(getContext(), "已收藏 " + hostLabel(url), Toast.LENGTH_SHORT).show();
    }

    // ---- popups ----------------------------------------------------------------------------------

    /**
     * Opens a popup of width by height dp with a title over the page, below anchor; returns the
     * layout to fill. An open popup is closed first. Null when there is no view to show it on.
     */
    public final LinearLayout openPanel(View anchor, String title, int width, int height) {
        return openPanelAt(anchor, title, width, height, 0, 0);
    }

    private LinearLayout openPanelAt(View anchor, String title, int width, int height, int offsetX, int offsetY) {
        dismiss();
        FrameLayout host = (FrameLayout) listener.target;
        if (host == null || host.getWidth() <= 0 || host.getHeight() <= 0) return null;
        Context context = getContext();
        TouchFrameLayout overlay = new TouchFrameLayout(context);
        overlay.setOnClickListener(new Action(this, Action.DISMISS, null, null));
        overlay.setOnKeyListener(new KeyEventRouter(this, 0));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setClickable(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(248, 249, 250));
        background.setCornerRadius(dp(10));
        background.setStroke(dp(1), Color.rgb(216, 220, 225));
        panel.setBackgroundDrawable(background);
        panel.setPadding(dp(4), dp(4), dp(4), dp(4));
        int w = Math.min(dp(width), host.getWidth());
        int h = Math.min(dp(height), host.getHeight());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        int[] hostAt = new int[2];
        host.getLocationOnScreen(hostAt);
        int left = dp(10);
        int top = dp(10);
        if (anchor != null) {
            int[] at = new int[2];
            anchor.getLocationOnScreen(at);
            left = at[0] - hostAt[0];
            top = at[1] - hostAt[1] + anchor.getHeight();
        }
        left += dp(offsetX);
        top += dp(offsetY);
        lp.leftMargin = Math.max(0, Math.min(left, host.getWidth() - w));
        lp.topMargin = Math.max(0, Math.min(top, host.getHeight() - h));
        TextView header = null;
        if (title != null) {
            header = new TextView(context);
            header.setText(title);
            header.setTextColor(Color.rgb(95, 99, 104));
            header.setTextSize(13f);
            header.setSingleLine(true);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(12), 0, dp(12), 0);
            // The title bar moves the popup.
            header.setOnTouchListener(new TouchHandler(new float[4], lp, overlay, panel));
            panel.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(36)));
        }
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        overlay.addView(panel, lp);
        host.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
        popupRoot = overlay;
        popupTitle = header;
        return content;
    }

    /** Closes the open popup, if any. */
    public final void dismiss() {
        TouchFrameLayout overlay = popupRoot;
        popupRoot = null;
        popupTitle = null;
        tabPanel = null;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            tabButton.requestFocus();
        }
    }

    /** A menu of labels, width dp wide, under anchor moved offsetX dp sideways; row i runs actions[i] once the menu is closed. */
    public final void showPopupMenu(View anchor, int width, int offsetX, String[] labels, View.OnClickListener[] actions) {
        LinearLayout menu = openPanelAt(anchor, null, width, labels.length * 44 + 10, offsetX, 0);
        if (menu == null) return;
        for (int i = 0; i < labels.length; i++) {
            TextView row = createText(labels[i]);
            row.setOnClickListener(new Action(this, Action.MENU_ROW, actions[i], null));
            menu.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        }
        if (menu.getChildCount() > 0) menu.getChildAt(0).requestFocus();
    }

    // ---- search ----------------------------------------------------------------------------------

    /** The address box: a web address opens as it is, anything else is searched with Bing. */
    public final void openSearch(String text, String title, String hint) {
        showSearch(text, title, hint, false);
    }

    private void showSearch(String text, String title, String hint, boolean newTab) {
        dismiss();
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(hint == null ? "网址或搜索词" : hint);
        if (text != null) input.setText(text);
        new AlertDialog.Builder(getContext())
                .setTitle(title == null ? (newTab ? "新标签页" : "搜索或输入网址") : title)
                .setView(input)
                .setPositiveButton("前往", new Action(this, newTab ? Action.SEARCH_NEW_TAB : Action.SEARCH, input, null))
                .setNegativeButton("取消", null)
                .show();
    }

    /** The address for what was typed: a web address (with http:// added if missing) or a Bing search. */
    public static String addressFor(String text) {
        String value = text.trim();
        if (WebSourceView.isWebUrl(value)) return value;
        if (!value.contains(" ") && value.indexOf('.') > 0 && WebSourceView.isWebUrl("http://" + value)) return "http://" + value;
        return "https://www.bing.com/search?q=" + Uri.encode(value.length() > 512 ? value.substring(0, 512) : value);
    }

    // ---- bookmarks -------------------------------------------------------------------------------

    /**
     * Fills a popup with folder's entries (null = the top level): a row back (to the folder above;
     * in a top-level folder or at the top it closes the popup), the entries, and a row for a new
     * folder.
     */
    public final void bindBookmark(LinearLayout panel, WebBookmark folder) {
        panel.removeAllViews();
        if (popupTitle != null) popupTitle.setText(folder == null ? "收藏夹" : labelFor(folder.label));
        DeferredLayoutTask task = new DeferredLayoutTask(this, panel, folder, 0);
        TextView back = createText(folder == null ? "关闭" : "‹ 返回");
        back.setOnClickListener(new ItemClickListener3(this, folder == null ? null : store.findParent(folder), panel));
        panel.addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        ArrayList entries = folder == null ? store.roots : folder.history;
        if (entries.isEmpty()) {
            panel.addView(createText("暂无收藏"), new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        }
        for (Object entry : entries) {
            WebBookmark item = (WebBookmark) entry;
            TextView row = createText((item.hasTitle ? "▸ " : "") + labelFor(item.label));
            row.setOnClickListener(new ItemClickListener4(this, item, panel, item));
            bindItemView(row, item, task);
            panel.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        }
        TextView add = createText("+ 新建文件夹");
        add.setOnClickListener(new Action(this, Action.NEW_FOLDER, folder, task));
        panel.addView(add, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        if (panel.getChildCount() > 1) panel.getChildAt(1).requestFocus();
    }

    /** The actions for one bookmark or folder; task redraws the popup it was opened from. */
    public final void showItemMenu(View anchor, WebBookmark item, DeferredLayoutTask task) {
        LinearLayout menu = openPanel(anchor, labelFor(item.label), 286, item.hasTitle ? 190 : 280);
        if (menu != null) fillMenu(menu, item, task);
    }

    public final void fillPopup(LinearLayout popup, WebBookmark item) {
        fillMenu(popup, item, null);
    }

    private void fillMenu(LinearLayout menu, WebBookmark item, DeferredLayoutTask task) {
        if (!item.hasTitle) {
            addMenuRow(menu, "打开", new ItemClickListener2(this, item, 1));
            addMenuRow(menu, "在新标签页打开", new ItemClickListener2(this, item, 3));
        } else {
            addMenuRow(menu, "新建文件夹", new Action(this, Action.NEW_FOLDER, item, task));
        }
        addMenuRow(menu, "重命名", new ItemClickListener2(this, item, 2));
        addMenuRow(menu, "删除", new Action(this, Action.DELETE, item, task));
        menu.getChildAt(0).requestFocus();
    }

    private void addMenuRow(LinearLayout menu, String label, View.OnClickListener action) {
        TextView row = createText(label);
        row.setOnClickListener(action);
        menu.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
    }

    /**
     * The name dialog: renames existing, or (existing null) makes a new folder in parent (null =
     * top level). onSaved runs after a save.
     */
    public final void showEditor(WebBookmark existing, WebBookmark parent, DeferredLayoutTask onSaved) {
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        if (existing != null) {
            input.setText(existing.label);
            input.setSelection(input.getText().length());
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(existing == null ? "新建文件夹" : "重命名")
                .setView(input)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // Set after show, so that a blank name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveClickListener(dialog, input, existing, parent, onSaved, this));
    }

    /** Opens a page bookmark in the open tab (inPlace) or in a new one. */
    public final void openBookmark(WebBookmark item, boolean inPlace) {
        dismiss();
        if (item.hasTitle || item.url.length() == 0) return;
        if (!inPlace || currentPage == null) {
            newPage(item.url, item.label, false);
            return;
        }
        currentPage.url = item.url;
        currentPage.title = item.label;
        currentPage.icon = null;
        currentPage.savedState = null;
        currentPage.suspended = false;
        notifyStateChanged();
        listener.onPageSelected(currentPage);
    }

    // ---- tabs ------------------------------------------------------------------------------------

    /** Opens the tab list under anchor. */
    public final void showPages(View anchor) {
        syncFromSource();
        LinearLayout panel = openPanel(anchor, "标签页", 320, 420);
        if (panel == null) return;
        tabPanel = panel;
        rebuildList();
    }

    /** Redraws the rows of the open tab list; its first row takes the focus, so the remote moves in it. */
    public final void rebuildList() {
        LinearLayout panel = tabPanel;
        if (panel == null) return;
        panel.removeAllViews();
        TextView add = createText("+ 新标签页");
        add.setOnClickListener(new Action(this, Action.NEW_TAB, null, null));
        panel.addView(add, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        for (Object entry : pages) {
            WebPageState page = (WebPageState) entry;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            String name = page.title.length() > 0 ? page.title : hostLabel(page.url);
            TextView title = createText((page == currentPage ? "● " : "") + (page.suspended ? "(已暂停) " : "") + labelFor(name));
            title.setOnClickListener(new ItemActionListener(this, page, 0));
            title.setOnLongClickListener(new Action(this, Action.DRAG_PAGE, page, null));
            title.setOnDragListener(new ItemDragListener(this, page));
            row.addView(title, new LayoutParams(0, dp(40), 1f));
            TextView more = createText(page.expanded ? "▴" : "▾");
            more.setOnClickListener(new ItemActionListener(this, page, 1));
            row.addView(more, new LayoutParams(dp(40), dp(40)));
            TextView close = createText("✕");
            close.setOnClickListener(new ItemActionListener(this, page, 2));
            row.addView(close, new LayoutParams(dp(40), dp(40)));
            panel.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
            if (!page.expanded) continue;
            String host = extractHost(page.url);
            if (host.length() > 0) {
                addMenuRow(panel, (adBlockDisabledDomains.contains(host) ? "恢复本站广告拦截: " : "本站不拦截广告: ") + host,
                        new ItemActionListener(this, page, 3));
            }
            addMenuRow(panel, page.adBlockDisabled ? "开启本页广告拦截" : "关闭本页广告拦截", new ItemActionListener(this, page, 4));
            addMenuRow(panel, page.suspended ? "恢复此页" : "暂停此页", new ItemActionListener(this, page, 5));
            addMenuRow(panel, "关闭右侧标签页", new ItemActionListener(this, page, 7));
        }
        panel.getChildAt(0).requestFocus();
    }

    /** After a tab changed: the tab count, the open list and the star are redrawn, and the tabs saved. */
    public final void notifyStateChanged() {
        tabButton.setText("标签 " + pages.size());
        rebuildList();
        updateBookmarkState();
        persistOrder();
    }

    /** Saves the tabs in their order. */
    public final void persistOrder() {
        JSONArray saved = new JSONArray();
        try {
            for (Object entry : pages) {
                WebPageState page = (WebPageState) entry;
                JSONObject o = new JSONObject();
                o.put("url", page.url);
                o.put("title", page.title);
                if (page.suspended) o.put("suspended", true);
                if (page.adBlockDisabled) o.put("adBlockDisabled", true);
                saved.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs().edit().putString(TABS_KEY, saved.toString()).apply();
    }

    /** The WebView state of the page leaving the screen is kept for its return. */
    private void keepState(WebPageState page) {
        WebSourceView view = (WebSourceView) listener.target;
        if (page == null || page.suspended || view.webView == null || !view.isActive()) return;
        Bundle state = new Bundle();
        if (view.webView.saveState(state) != null) page.savedState = state;
    }

    /** Brings page on screen (it is resumed if suspended) and closes the popup. */
    public final void openPage(WebPageState page) {
        dismiss();
        if (page == currentPage) return;
        syncFromSource();
        keepState(currentPage);
        currentPage = page;
        page.suspended = false;
        notifyStateChanged();
        listener.onPageSelected(page);
    }

    /** Closes a tab; closing the one on screen brings its neighbour up. */
    public final void closePage(WebPageState page) {
        int index = pages.indexOf(page);
        if (index < 0) return;
        pages.remove(index);
        listener.onPageRemoved(page);
        if (page == currentPage) {
            currentPage = null;
            if (!pages.isEmpty()) {
                WebPageState next = (WebPageState) pages.get(Math.min(index, pages.size() - 1));
                currentPage = next;
                next.suspended = false;
                rebuildList();
                notifyStateChanged();
                listener.onPageSelected(next);
                return;
            }
        }
        rebuildList();
        notifyStateChanged();
    }

    /** A new tab after the open one; in the background it waits unopened. */
    public final WebPageState newPage(String url, String title, boolean background) {
        WebPageState page = new WebPageState(url, title);
        int index = pages.indexOf(currentPage);
        pages.add(index < 0 ? pages.size() : index + 1, page);
        if (background) {
            notifyStateChanged();
        } else {
            openPage(page);
        }
        return page;
    }

    /**
     * The bar's own actions, chosen by kind: the tab list, all bookmarks, a new tab, a new folder,
     * deleting with confirmation, a page-menu row, the address box, dragging a tab, a tap beside a
     * popup.
     */
    public static final class Action implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener {
        public static final int TAB_LIST = 0;
        public static final int ALL_BOOKMARKS = 1;
        public static final int NEW_TAB = 2;
        public static final int NEW_FOLDER = 3;
        public static final int DELETE = 4;
        public static final int MENU_ROW = 5;
        public static final int SEARCH = 6;
        public static final int SEARCH_NEW_TAB = 7;
        public static final int DRAG_PAGE = 8;
        public static final int DISMISS = 9;

        public final ChannelListView owner;
        public final int kind;
        public final Object item;
        public final DeferredLayoutTask task;

        public Action(ChannelListView owner, int kind, Object item, DeferredLayoutTask task) {
            this.owner = owner;
            this.kind = kind;
            this.item = item;
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            switch (kind) {
                case TAB_LIST:
                    owner.showPages(view);
                    break;
                case ALL_BOOKMARKS: {
                    LinearLayout panel = owner.openPanel(view, "收藏夹", 286, 360);
                    if (panel != null) owner.bindBookmark(panel, null);
                    break;
                }
                case NEW_TAB:
                    owner.showSearch(null, null, null, true);
                    break;
                case NEW_FOLDER:
                    owner.dismiss();
                    owner.showEditor(null, (WebBookmark) item, task);
                    break;
                case DELETE: {
                    WebBookmark bookmark = (WebBookmark) item;
                    owner.dismiss();
                    new AlertDialog.Builder(owner.getContext())
                            .setTitle("删除收藏")
                            .setMessage("删除“" + labelFor(bookmark.label) + "”" + (bookmark.hasTitle ? "及其中的全部收藏" : "") + "？")
                            .setPositiveButton("删除", new ConfirmClickListener2(owner, bookmark, task))
                            .setNegativeButton("取消", null)
                            .show();
                    break;
                }
                case MENU_ROW:
                    owner.dismiss();
                    ((View.OnClickListener) item).onClick(view);
                    break;
                default:
                    owner.dismiss();
                    break;
            }
        }

        /** The address box's "go": opens what was typed in the open tab or a new one. */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String text = ((EditText) item).getText().toString().trim();
            if (text.length() == 0) return;
            String url = addressFor(text);
            if (kind == SEARCH_NEW_TAB || owner.currentPage == null) {
                owner.newPage(url, "", false);
                return;
            }
            WebPageState page = owner.currentPage;
            page.url = url;
            page.title = "";
            page.icon = null;
            page.savedState = null;
            owner.notifyStateChanged();
            owner.listener.onPageSelected(page);
        }

        /** A long press picks a tab up to drop it on another (ItemDragListener). */
        @Override
        public boolean onLongClick(View view) {
            WebPageState page = (WebPageState) item;
            ClipData clip = ClipData.newPlainText("nTv web page", page.url);
            boolean started = view.startDrag(clip, new View.DragShadowBuilder(view), page, 0);
            if (started) view.setAlpha(0.55f);
            return started;
        }
    }
}
