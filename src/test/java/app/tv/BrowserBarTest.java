/*
 * Drives the browser bar of a WebSourceView under Robolectric and checks each edit by reading the
 * saved state back. A fresh StyleStore built on the same activity must show the bookmark tree, and
 * the tv_player preferences must hold the ad-block exceptions. Each test opens the bar through
 * ensureWebView and uses its pageList. Dialog steps go through confirm, which clicks the positive
 * button and idles the main looper, so the dialog's handler has run before the next assertion.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The browser bar over web-page channels: bookmarks kept as web_bookmarks_v1, per-site ad-block exceptions. */
@RunWith(RobolectricTestRunner.class)
public class BrowserBarTest {
    private Activity activity;
    private WebSourceView view;
    private ChannelListView bar;

    @Before
    public void openBar() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new WebSourceView(activity);
        view.ensureWebView();
        bar = view.pageList;
    }

    /**
     * Accepts the most recent dialog and drains the main looper, so whatever the positive button
     * posts has finished before the caller goes on.
     */
    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void bookmarksAreAddedRenamedReorderedDeletedAndKept() {
        // The address has a mixed-case host and a #top fragment; the lookup below uses a lowercase
        // host with no fragment or trailing slash, which shows that the star stores the address in
        // that normalised form.
        bar.newPage("http://Example.COM/#top", "Example", false);
        bar.starButton.performClick();
        WebBookmark a = StyleStore.findBookmark(bar.store.roots, "http://example.com");
        WebBookmark b = bar.store.addBookmark("https://b.example/x", "B", true);
        WebBookmark c = bar.store.addBookmark("https://c.example/", "C", true);
        // This address differs from c only by host case and trailing slash, and it is refused with
        // null, so duplicates are found after normalisation.
        assertNull(bar.store.addBookmark("https://C.example", "again", true));

        // This listener opens a rename dialog whose view is an EditText; the reread label shows
        // that the spaces around the new name are trimmed on confirm.
        new ItemClickListener2(bar, a, 2).onClick(bar);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("  Home page ");
        confirm();
        // Moves c to position 0 at top level (null parent), so after b is deleted the order is c,
        // then the renamed page.
        assertTrue(bar.store.move(c, null, 0));
        new ChannelListView.Action(bar, ChannelListView.Action.DELETE, b, null).onClick(bar);
        confirm();

        // A new StyleStore reads only what was persisted, so these checks prove the edits were
        // saved and not just held in memory.
        StyleStore reread = new StyleStore(activity);
        assertEquals(2, reread.roots.size());
        assertEquals("https://c.example", reread.roots.get(0).url);
        assertEquals("Home page", reread.roots.get(1).label);
        assertEquals("http://example.com", reread.roots.get(1).url);

        bar.starButton.performClick();   // the open page is bookmarked: the star takes it off
        // Going from two roots to one shows that the star removed the open page's bookmark and
        // saved the change.
        assertEquals(1, new StyleStore(activity).roots.size());
    }

    @Test
    public void foldersKeepTheirPagesAndCannotGoIntoThemselves() {
        StyleStore store = bar.store;
        // The folders have empty addresses and are added to the lists directly, without a save;
        // the reread below still finds them, so a later store call writes the whole tree.
        WebBookmark outer = new WebBookmark("News", "", true);
        WebBookmark inner = new WebBookmark("Sport", "", true);
        store.roots.add(outer);
        outer.history.add(inner);
        WebBookmark page = store.addBookmark("https://s.example/", "S", true);
        assertTrue(store.move(page, inner, 0));
        // Each refused move would put a folder into its own child, into itself, or into a bookmark
        // that has an address.
        assertFalse(store.move(outer, inner, 0));
        assertFalse(store.move(outer, outer, 0));
        assertFalse(store.move(outer, page, 0));

        StyleStore reread = new StyleStore(activity);
        // Only the outer folder stays at top level, because the page was moved into the Sport
        // folder inside News.
        assertEquals(1, reread.roots.size());
        WebBookmark kept = StyleStore.findBookmark(reread.roots, "https://s.example");
        assertEquals("Sport", reread.findParent(kept).label);

        // Removing the outer folder also takes its nested folder and the page, and leaves an empty
        // saved root list.
        assertTrue(store.remove(outer));
        assertTrue(new StyleStore(activity).roots.isEmpty());
    }

    @Test
    public void adBlockCanBeTurnedOffForOneSiteAndBackOn() {
        // Ad blocking is switched on for the view; exceptions are stored per lowercased host in
        // the tv_player preferences.
        view.adBlock = true;
        WebPageState page = bar.newPage("https://Ads.example/page", "", false);
        WebPageState other = bar.newPage("https://other.example/", "", true);
        // With blocking on for the current page, the client has interception pending.
        view.updateAdBlockState(true);
        assertTrue(view.client.interceptPending);

        // This action toggles the exception for the page's host: the first call saves ads.example
        // and at once turns off both blocking and pending interception.
        new ItemActionListener(bar, page, 3).onClick(bar);
        Set<String> saved = activity.getSharedPreferences("tv_player", 0).getStringSet("web_ad_block_disabled_domains_v1", null);
        assertEquals(Set.of("ads.example"), saved);
        assertFalse(view.adBlockActive);
        assertFalse(view.client.interceptPending);
        // A new ChannelListView loads the saved set, so the exception outlives the bar that made
        // it.
        assertTrue(new ChannelListView(activity, bar.listener).adBlockDisabledDomains.contains("ads.example"));

        // The other host has no exception, so blocking comes back while that page is open.
        bar.openPage(other);
        view.updateAdBlockState(true);
        assertTrue(view.adBlockActive);

        bar.openPage(page);
        // The same action on a host that is already excepted removes it; the key stays, now
        // holding an empty set, and blocking resumes.
        new ItemActionListener(bar, page, 3).onClick(bar);
        assertTrue(activity.getSharedPreferences("tv_player", 0).getStringSet("web_ad_block_disabled_domains_v1", null).isEmpty());
        assertTrue(view.adBlockActive);
    }
}
