package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
        for (int id : new int[] {R.id.channel_number, R.id.channel_item_name, R.id.channel_group_count, R.id.channel_item_program}) {
            assertTrue(channel.findViewById(id) instanceof TextView);
        }
        assertTrue(channel.findViewById(R.id.channel_item_favorite) instanceof ImageView);
        View group = inflater.inflate(R.layout.item_channel_group, null);
        assertTrue(group.findViewById(R.id.channel_group_favorite_icon) instanceof ImageView);
        assertNotNull(inflater.inflate(R.layout.item_epg_program, null).findViewById(R.id.epg_program_title));
        assertEquals("发现新版本 2.0", app.getString(R.string.update_available_title, "2.0"));
    }
}
