/*
 * Inflates the list-row layouts and the main layout with the application's inflater. It checks
 * that each id the adapters and the activity look up exists with the expected view type, and that
 * one formatted string resource takes its argument. Renaming an id or changing a view's class in a
 * layout makes these assertions fail.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void listRowsInflateWithTheViewsTheAdaptersBind() {
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(app);
        View channel = inflater.inflate(R.layout.item_channel, null);
        // The four text fields of a channel row must each be a TextView.
        for (int id : new int[] {R.id.channel_number, R.id.channel_item_name, R.id.channel_group_count, R.id.channel_item_program}) {
            assertTrue(channel.findViewById(id) instanceof TextView);
        }
        assertTrue(channel.findViewById(R.id.channel_item_favorite) instanceof ImageView);
        View group = inflater.inflate(R.layout.item_channel_group, null);
        assertTrue(group.findViewById(R.id.channel_group_favorite_icon) instanceof ImageView);
        assertNotNull(inflater.inflate(R.layout.item_epg_program, null).findViewById(R.id.epg_program_title));
        // The version "2.0" is substituted into update_available_title.
        assertEquals("发现新版本 2.0", app.getString(R.string.update_available_title, "2.0"));
    }

    @Test
    public void mainLayoutInflatesWithTheAppsOwnViews() {
        // activity_main is inflated under a fullscreen no-title theme rather than with the bare
        // application context.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View main = LayoutInflater.from(themed).inflate(R.layout.activity_main, null);
        // The root and the views below it are the app's own classes, so their constructors run
        // during inflation.
        assertTrue(main instanceof PlayerRootLayout);
        assertTrue(main.findViewById(R.id.video_surface) instanceof DirectVideoView);
        assertTrue(main.findViewById(R.id.web_source) instanceof WebSourceView);
        assertTrue(main.findViewById(R.id.channel_progress) instanceof LoadingSpinnerView);
        assertTrue(main.findViewById(R.id.management_qr) instanceof QrCodeView);
        assertTrue(main.findViewById(R.id.fly_mouse_cursor) instanceof FlyMouseCursorView);
        assertTrue(main.findViewById(R.id.audio_artwork) instanceof AudioArtworkView);
    }
}
