package app.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * One channel of a group: its number and name, its stream URLs (one per source, "line"), the
 * yangshipin ids used to resolve the built-in channels, and the extras a playlist entry can carry
 * (logo, subtitles, radio flag, catch-up settings). Instances never change: the with... methods
 * return changed copies.
 */
public final class ChannelInfo2 {
    public final String number;
    public final String name;
    public final String streamId;
    /** Never null; may be empty (a yangshipin channel before it gets its webview page). */
    public final String[] urls;
    /** The first URL, or null when the channel has none. */
    public final String url;
    public final String yangshipinPid;
    public final String yangshipinStreamId;
    public final String yangshipinMaxDefinition;
    public final String epgId;
    /** Never null; "" when the channel has no logo. */
    public final String logoUrl;
    /** Never null. */
    public final String[] subtitleUrls;
    public final boolean radio;
    /**
     * The catch-up settings as playlist attribute text (catchup, catchup-source, catchup-days,
     * catchup-correction), one line per source; a single line applies to every source. Null when
     * the channel has none.
     */
    public final String catchupUrl;
    /** The catalog type that plays this channel; -1 means the type of its group. */
    public final int catalogSource;
    /**
     * Set on copies in the favorites group: the key of the channel the favorite was made from,
     * "group name\u001fchannel name\u001furl".
     */
    public final String favoriteKey;
    /**
     * Player flags the playback paths read: forceSupported skips the support probe, directPlay
     * lets a resolved http URL bypass the local proxy, requiresSoftwareDecode keeps the item off
     * the system player, forceIjk keeps it on the IJK player, lowLatencyProfile (non-null) allows
     * fast start. No playlist attribute sets them yet, so they keep their defaults; not carried
     * over by the with... copies.
     */
    public boolean forceSupported, directPlay, requiresSoftwareDecode, forceIjk;
    public String lowLatencyProfile;
    /** The group name the entry was listed under (sourceKey); null when not known. */
    public String group;

    public ChannelInfo2(String number, String name, String streamId, String url, String yangshipinPid,
                        String yangshipinStreamId) {
        this(number, name, streamId, url, yangshipinPid, yangshipinStreamId, (String) null, (String) null);
    }

    public ChannelInfo2(String number, String name, String streamId, String url, String yangshipinPid,
                        String yangshipinStreamId, String yangshipinMaxDefinition, String epgId) {
        this(number, name, streamId, url == null ? new String[0] : new String[]{url}, yangshipinPid,
                yangshipinStreamId, yangshipinMaxDefinition, epgId);
    }

    public ChannelInfo2(String number, String name, String streamId, String[] urls, String yangshipinPid,
                        String yangshipinStreamId, String yangshipinMaxDefinition, String epgId) {
        this(number, name, streamId, urls, yangshipinPid, yangshipinStreamId, yangshipinMaxDefinition, epgId,
                "", new String[0], false, null, -1, null);
    }

    private ChannelInfo2(String number, String name, String streamId, String[] urls, String yangshipinPid,
                         String yangshipinStreamId, String yangshipinMaxDefinition, String epgId,
                         String logoUrl, String[] subtitleUrls, boolean radio, String catchupUrl,
                         int catalogSource, String favoriteKey) {
        this.number = number == null ? "" : number;
        this.name = name == null ? "" : name;
        this.streamId = streamId;
        this.urls = urls == null ? new String[0] : urls;
        this.url = this.urls.length > 0 ? this.urls[0] : null;
        this.yangshipinPid = yangshipinPid;
        this.yangshipinStreamId = yangshipinStreamId;
        this.yangshipinMaxDefinition = yangshipinMaxDefinition;
        this.epgId = epgId;
        this.logoUrl = logoUrl == null ? "" : logoUrl;
        this.subtitleUrls = subtitleUrls == null ? new String[0] : subtitleUrls;
        this.radio = radio;
        this.catchupUrl = catchupUrl;
        this.catalogSource = catalogSource;
        this.favoriteKey = favoriteKey;
    }

    public final ChannelInfo2 withLogo(String logoUrl) {
        return new ChannelInfo2(number, name, streamId, urls, yangshipinPid, yangshipinStreamId,
                yangshipinMaxDefinition, epgId, logoUrl == null ? "" : logoUrl.trim(), subtitleUrls, radio,
                catchupUrl, catalogSource, favoriteKey);
    }

    /** Takes the URLs separated by '|' or line breaks, as subtitleUrls() gives them. */
    public final ChannelInfo2 withSubtitles(String subtitles) {
        ArrayList list = new ArrayList();
        if (subtitles != null) {
            for (String item : subtitles.split("[|\\r\\n]")) {
                if (item.trim().length() > 0) {
                    list.add(item.trim());
                }
            }
        }
        return new ChannelInfo2(number, name, streamId, urls, yangshipinPid, yangshipinStreamId,
                yangshipinMaxDefinition, epgId, logoUrl, (String[]) list.toArray(new String[list.size()]), radio,
                catchupUrl, catalogSource, favoriteKey);
    }

    public final ChannelInfo2 withRadio(boolean radio) {
        return new ChannelInfo2(number, name, streamId, urls, yangshipinPid, yangshipinStreamId,
                yangshipinMaxDefinition, epgId, logoUrl, subtitleUrls, radio, catchupUrl, catalogSource, favoriteKey);
    }

    /** An empty text clears the catch-up settings. */
    public final ChannelInfo2 withCatchup(String catchup) {
        return new ChannelInfo2(number, name, streamId, urls, yangshipinPid, yangshipinStreamId,
                yangshipinMaxDefinition, epgId, logoUrl, subtitleUrls, radio,
                catchup == null || catchup.trim().length() == 0 ? null : catchup.trim(), catalogSource, favoriteKey);
    }

    public final ChannelInfo2 withCatalogSource(int catalogSource) {
        return new ChannelInfo2(number, name, streamId, urls, yangshipinPid, yangshipinStreamId,
                yangshipinMaxDefinition, epgId, logoUrl, subtitleUrls, radio, catchupUrl, catalogSource, favoriteKey);
    }

    /** The copy placed in the favorites group: resolved catalog type and the key it came from. */
    public final ChannelInfo2 copyWith(int catalogSource, String favoriteKey) {
        return new ChannelInfo2(number, name, streamId, urls, yangshipinPid, yangshipinStreamId,
                yangshipinMaxDefinition, epgId, logoUrl, subtitleUrls, radio, catchupUrl, catalogSource, favoriteKey);
    }

    /** The URL of source index, or null when there is no such source. */
    public final String sourceUrl(int index) {
        if (index < 0 || index >= urls.length) {
            return null;
        }
        return urls[index];
    }

    /**
     * The catch-up settings of source index, or null when the channel has none or there is no such
     * source. A single settings line serves every source.
     */
    public final CatchupSource source(int index) {
        if (catchupUrl == null || index < 0 || index >= Math.max(1, urls.length)) {
            return null;
        }
        String[] lines = catchupUrl.split("\n");
        HashMap attributes = CatchupSource.parseAttributes(lines[Math.min(index, lines.length - 1)]);
        String days = (String) attributes.get("catchup-days");
        // catchup-correction is given in hours, as in other IPTV players
        double correction = CatchupSource.parseDoubleOrDefault(0d, (String) attributes.get("catchup-correction"));
        return new CatchupSource((String) attributes.get("catchup"), (String) attributes.get("catchup-source"),
                CatchupSource.parseDoubleOrDefault(7d, days), (long) (correction * 3600d));
    }

    /** One entry per source, null where a source has no catch-up settings. */
    public final CatchupSource[] catchupSources() {
        CatchupSource[] sources = new CatchupSource[urls.length];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = source(i);
        }
        return sources;
    }

    /** The longest catch-up window among the sources that can replay, 0 when none can. */
    public final double catchupDays() {
        double days = 0d;
        for (CatchupSource source : catchupSources()) {
            if (source != null && source.isEnabled()) {
                days = Math.max(days, source.days);
            }
        }
        return days;
    }

    /** The catch-up settings text that withCatchup takes back; "" when none. */
    public final String catchup() {
        return catchupUrl == null ? "" : catchupUrl;
    }

    /** The subtitle URLs joined with '|', the form withSubtitles takes back. */
    public final String subtitleUrls() {
        StringBuilder builder = new StringBuilder();
        for (String item : subtitleUrls) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Compares as the same stream two URLs that differ only in surrounding blanks, a fragment, the
     * case of scheme and host, or a trailing slash.
     */
    public static String normalizeUrl(String url) {
        String value = url.trim();
        int fragmentAt = value.indexOf('#');
        if (fragmentAt >= 0) {
            value = value.substring(0, fragmentAt);
        }
        int schemeEnd = value.indexOf("://");
        if (schemeEnd > 0) {
            int pathStart = value.indexOf('/', schemeEnd + 3);
            int queryStart = value.indexOf('?', schemeEnd + 3);
            if (pathStart < 0 || (queryStart >= 0 && queryStart < pathStart)) {
                pathStart = queryStart;
            }
            if (pathStart < 0) {
                pathStart = value.length();
            }
            value = value.substring(0, pathStart).toLowerCase(Locale.US) + value.substring(pathStart);
        }
        while (value.endsWith("/") && !value.endsWith("://")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
