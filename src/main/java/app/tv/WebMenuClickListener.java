/*
 * Click handler for a web page's options menu, where index picks the action. The default branch
 * opens the popup and pairs its eight labels, in order, with new listeners of index 0 to 7, so the
 * label order must match cases 0 to 7. The toggles flip a flag on the ChannelListView and apply it
 * to the WebSourceView reached through controller.listener.target. The image, ad-block and WebRTC
 * toggles also save the settings and reload the page.
 */
package app.tv;

import android.graphics.Bitmap;
import android.view.View;

import java.util.regex.Pattern;

public final class WebMenuClickListener implements View.OnClickListener {
        public final int index;
        public final ChannelListView controller;

        public WebMenuClickListener(ChannelListView controller, int index) {
            this.index = index;
            this.controller = controller;
        }

        @Override
        public final void onClick(View view) {
            switch (index) {
                case 0:
                    WebSourceView.reload((WebSourceView) controller.listener.target);
                    return;
                case 1: {
                    WebPageState page = controller.currentPage;
                    // Only http and https pages can be bookmarked; a missing page or URL does
                    // nothing.
                    if (page == null || page.url == null
                            || !(
                            page.url.startsWith("https://") || page.url.startsWith("http://"))) {
                        return;
                    }
                    StyleStore store = controller.store;
                    // Bookmarks are matched by normalized URL, so the click removes an existing
                    // bookmark or adds a new one.
                    WebBookmark bookmark = StyleStore.findBookmark(store.roots, StyleStore.normalizeUrl(controller.currentPage.url));
                    if (bookmark != null) {
                        store.remove(bookmark);
                    } else {
                        // A new bookmark stores the canonical URL after normalizing it, plus a
                        // title built from the page title and URL. The page icon, if any, is saved
                        // under the bookmark's URL.
                        String url = WebSourceView.canonicalUrl(controller.currentPage.url);
                        String title = ChannelListView.bookmarkTitle(controller.currentPage.title, controller.currentPage.url);
                        bookmark = new WebBookmark(title, StyleStore.normalizeUrl(url), false);
                        store.roots.add(bookmark);
                        store.save();
                        Bitmap icon = controller.currentPage.icon;
                        if (icon != null) {
                            store.saveIcon(bookmark.url, icon);
                        }
                    }
                    // The controller is refreshed after either branch so the change shows.
                    controller.refresh();
                    return;
                }
                case 2: {
                    boolean next = !controller.bookmarkBarVisible;
                    if (controller.bookmarkBarVisible == next) {
                        return;
                    }
                    // The value is kept in memory and in preferences. Then the bookmark bar, the
                    // controller layout and the web view layout are updated, in that order.
                    controller.bookmarkBarVisible = next;
                    controller.prefs().edit().putBoolean(
                            "web_bookmark_bar_visible_v1", next
                    ).apply();
                    controller.updateBookmarkBar();
                    controller.updateLayout();
                    MediaFormatWrapper bridge = controller.listener;
                    Pattern pattern = WebSourceView.URL_PATTERN;
                    ((WebSourceView) bridge.target).refreshLayout();
                    return;
                }
                case 3: {
                    boolean next = !controller.channelFoldersVisible;
                    if (controller.channelFoldersVisible == next) {
                        return;
                    }
                    controller.channelFoldersVisible = next;
                    controller.prefs().edit().putBoolean(
                            "web_channel_folders_visible_v1", next
                    ).apply();
                    // Showing or hiding the channel folders needs only a layout update.
                    controller.updateLayout();
                    return;
                }
                case 4: {
                    boolean next = !controller.imagesHidden;
                    // The same value goes to imagesHidden and loadImages. When it is true, the web
                    // view loads images automatically and does not block network images.
                    controller.imagesHidden = next;
                    MediaFormatWrapper bridge = controller.listener;
                    WebSourceView sourceView = (WebSourceView) bridge.target;
                    Pattern pattern = WebSourceView.URL_PATTERN;
                    // prepareReload runs before the new setting is applied and the page is
                    // reloaded.
                    sourceView.prepareReload(true);
                    WebSourceView target = (WebSourceView) bridge.target;
                    target.loadImages = next;
                    // Live web view settings change only when a web view exists; otherwise only
                    // the stored setting changes.
                    if (target.webView != null) {
                        ((WebSourceView) bridge.target).webView.getSettings().setLoadsImagesAutomatically(next);
                        ((WebSourceView) bridge.target).webView.getSettings().setBlockNetworkImage(!next);
                    }
                    WebSourceView.saveSettings((WebSourceView) bridge.target);
                    WebSourceView.reload((WebSourceView) bridge.target);
                    return;
                }
                case 5: {
                    boolean previous = controller.adBlockEnabled;
                    boolean next = !previous;
                    controller.adBlockEnabled = next;
                    MediaFormatWrapper bridge = controller.listener;
                    Pattern pattern = WebSourceView.URL_PATTERN;
                    WebSourceView sourceView = (WebSourceView) bridge.target;
                    sourceView.prepareReload(true);
                    sourceView.adBlock = next;
                    // Rules are preloaded only when ad blocking goes from off to on.
                    if (!previous) {
                        AdBlockRules.preload(false);
                    }
                    // Filters are updated before saving and reloading, so the reloaded page uses
                    // the new choice.
                    sourceView.updateFilters();
                    WebSourceView.saveSettings(sourceView);
                    WebSourceView.reload(sourceView);
                    return;
                }
                case 6: {
                    boolean next = !controller.webRtcEnabled;
                    controller.webRtcEnabled = next;
                    MediaFormatWrapper bridge = controller.listener;
                    Pattern pattern = WebSourceView.URL_PATTERN;
                    WebSourceView sourceView = (WebSourceView) bridge.target;
                    sourceView.prepareReload(true);
                    // WebRTC is toggled like ad blocking, but without a rule preload.
                    sourceView.webRtc = next;
                    sourceView.updateFilters();
                    WebSourceView.saveSettings(sourceView);
                    WebSourceView.reload(sourceView);
                    return;
                }
                case 7:
                    WebSourceView.enterFullscreen((WebSourceView) controller.listener.target);
                    return;
                case 8:
                    // Indices 8, 9 and 10 only hide the menu; 11 opens search with no arguments.
                    controller.hideMenu();
                    return;
                case 9:
                    controller.hideMenu();
                    return;
                case 10:
                    controller.hideMenu();
                    return;
                case 11:
                    controller.openSearch(null, null, null);
                    return;
                default: {
                    WebPageState page = controller.currentPage;
                    String url = page == null ? "" : page.url;
                    StyleStore store = controller.store;
                    WebBookmark bookmark = StyleStore.findBookmark(store.roots, StyleStore.normalizeUrl(url));
                    // Each label reflects the current state and offers its opposite. The bookmark
                    // label depends on whether the current URL is already bookmarked.
                    controller.showPopupMenu(view, 220, -178, new String[]{
                            "刷新网页",
                            bookmark != null ? "取消收藏当前网页" : "收藏当前网页",
                    controller.bookmarkBarVisible
                            ? "隐藏网页收藏栏"
                            : "显示网页收藏栏",
                    controller.channelFoldersVisible
                            ? "隐藏频道列表"
                            : "显示频道列表", controller.imagesHidden
                            ? "隐藏图片" : "显示图片",
                    controller.adBlockEnabled ? "关闭广告拦截" : "开启广告拦截", controller.webRtcEnabled
                            ? "关闭 WebRTC" : "开启 WebRTC", "进入全屏"}, new View.OnClickListener[]{
                            new WebMenuClickListener(controller, 0), new WebMenuClickListener(controller, 1), new WebMenuClickListener(controller, 2), new WebMenuClickListener(controller, 3), new WebMenuClickListener(controller, 4), new WebMenuClickListener(controller, 5), new WebMenuClickListener(controller, 6), new WebMenuClickListener(controller, 7)});
                    return;
                }
            }
        }
    }
