package app.tv;

import java.io.File;
import java.util.HashMap;

/**
 * Guide data of one or more sources. keys maps a normalised channel id or display name to the
 * channel id; labels maps a channel id to the name of the source it came from; schedules maps a
 * channel id to its programmes (TimeSpan, sorted by start).
 *
 * The same holder describes a source's cache slot (EpgManager.cacheFileFor): keys and labels are
 * then the epg_cache preference keys holding the source URL and the source name, and file is the
 * cached guide file.
 */
public final class EpgData {
    public Object keys;
    public Object labels;
    public Object schedules;
    public Object file;

    public EpgData() {
        keys = new HashMap();
        labels = new HashMap();
        schedules = new HashMap();
    }

    public EpgData(String urlKey, String nameKey, File file) {
        this.keys = urlKey;
        this.labels = nameKey;
        this.file = file;
    }
}
