/*
 * Dispatches a click on a page row to an action picked by actionType. The actions are open, expand
 * or collapse, close, toggle ad blocking for the page's host or for the page alone, suspend or
 * resume, and drop every later page. Types 0, 6 and any unknown value open the page, and types 2
 * and 8 close it. State changes are followed by owner.notifyStateChanged. When the changed page is
 * the one currently shown in the WebSourceView, that view is updated as well.
 */
package app.tv;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

public final class ItemActionListener implements View.OnClickListener {
    public final int actionType;
    public final ChannelListView owner;
    public final WebPageState item;

    public ItemActionListener(ChannelListView owner, WebPageState item, int actionType) {
        this.actionType = actionType;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0: owner.openPage(this.item); break;
            case 1: {
                // XOR with true flips the flag, and the list is rebuilt so the row shows its new
                // expanded state.
                this.item.expanded ^= true;
                owner.rebuildList();
                owner.notifyStateChanged();
                break;
            }
            case 2: owner.closePage(this.item); break;
            case 3: {
                WebPageState item = this.item;
                String domain = ChannelListView.extractHost(item.url);
                // When extractHost returns an empty string, nothing changes.
                if (domain.length() != 0) {
                    HashSet disabledDomains = owner.adBlockDisabledDomains;
                    // A domain that is already listed gets removed, so each click toggles it
                    if (!disabledDomains.add(domain)) {
                        disabledDomains.remove(domain);
                    }
                    // A new HashSet copy is saved rather than the live field.
                    owner.prefs().edit().putStringSet("web_ad_block_disabled_domains_v1", new HashSet<>(disabledDomains)).apply();
                    owner.notifyStateChanged();
                    WebSourceView webView = (WebSourceView) owner.listener.target;
                    // Only the page on screen needs its ad-block state recomputed and reloaded, so
                    // that the new domain rule applies at once.
                    if (item == webView.pageList.currentPage) {
                        webView.updateAdBlockState(true);
                        webView.refreshAdBlockIndicator();
                        WebSourceView.reloadCurrentPage(webView);
                    }
                }
                break;
            }
            case 4: {
                WebPageState item = this.item;
                // This per-page toggle, unlike case 3, is not written to preferences and causes no
                // reload. applyAdBlock runs only when this page is the one shown.
                item.adBlockDisabled ^= true;
                owner.notifyStateChanged();
                WebSourceView webView = (WebSourceView) owner.listener.target;
                if (item == webView.pageList.currentPage) {
                    webView.applyAdBlock();
                }
                break;
            }
            case 5: {
                WebPageState item = this.item;
                boolean suspended = item.suspended;
                item.suspended = !suspended;
                // The savedState is cleared only when the page becomes suspended; resuming leaves
                // it as it is.
                if (!suspended) {
                    item.savedState = null;
                }
                owner.notifyStateChanged();
                owner.listener.onPageChanged(item);
                break;
            }
            case 6: owner.openPage(this.item); break;
            case 7: {
                ArrayList pages = owner.pages;
                WebPageState item = this.item;
                int index = pages.indexOf(item);
                // Nothing happens when the page is not in the list or is already last. For
                // example, with five pages, the item at index 1 and the current page at 3, pages
                // 4, 3 and 2 are removed from the end, each is reported to onPageRemoved, and the
                // item becomes current.
                if (index >= 0 && index != pages.size() - 1) {
                    // Every page after this one is dropped; the current page may be among them
                    boolean currentRemoved = pages.indexOf(owner.currentPage) > index;
                    // currentRemoved has to be measured before this loop, because a removed page
                    // has index -1 afterwards. Removing from the end keeps the positions of
                    // earlier pages valid.
                    while (pages.size() > index + 1) {
                        owner.listener.onPageRemoved((WebPageState) pages.remove(pages.size() - 1));
                    }
                    events.PageListListener listener = owner.listener;
                    owner.rebuildList();
                    if (currentRemoved) {
                        // The surviving item becomes current and is unsuspended before the
                        // listener is told.
                        owner.currentPage = item;
                        item.suspended = false;
                        owner.notifyStateChanged();
                        listener.onPageSelected(owner.currentPage);
                    } else {
                        owner.notifyStateChanged();
                    }
                }
                break;
            }
            case 8: owner.closePage(this.item); break;
            default:owner.openPage(this.item); break;
        }
    }
}
