/*
 * Downloads each playlist through the HlsPlayer held in the wrapper's target, unpacking compressed
 * bodies and storing their unpacked form with a timestamp. Variant and segment URIs are mapped
 * back through restoreOriginalUrl. The result pairs the requested URL with the final media
 * playlist URL and its segment list. The interrupt flag is checked before each fetch, so
 * cancellation surfaces as InterruptedIOException.
 */
package app.tv;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 解析 HLS 播放列表。主列表逐层取首个变体（最多 6 层）；仅当结果为不含点播、分段映射、加密等标记的简单直播列表时返回，否则返回 null。
 * 每个 #EXTINF 时长须在 (0, 60] 秒内，否则抛错。
 */
public abstract class PlaylistParser2 {
    /**
     * Multiline match for a discontinuity tag standing alone on its line, allowing trailing tabs,
     * spaces or carriage returns.
     */
    public static final Pattern discontinuityPattern = Pattern.compile("(?m)^\\s*#EXT-X-DISCONTINUITY[\\t \\r]*$");

    public static SitePluginBridge parse(MediaFormatWrapper tiny, String playlistUrl) throws IOException {
        String currentUrl = playlistUrl;
        String playlist = "";
        boolean liveCandidate = true;
        for (int depth = 0; depth < 6; depth++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Manifest preparation cancelled");
            HlsPlayer ht = (HlsPlayer) tiny.target;
            CachedResource cr = ht.fetch(currentUrl);
            boolean isGz = HlsPlayer.isCompressed(cr.data);
            byte[] body = ht.unpacked(cr.data);
            if (isGz) ht.storeManifest(currentUrl, body, SystemClock.elapsedRealtime());
            playlist = new String(body, HlsPlayer.CHARSET);
            if (!playlist.trim().startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist");
            // No variant tag means a media playlist was reached, which leaves it in playlist for
            // the checks below.
            if (!playlist.contains("#EXT-X-STREAM-INF:")) break;
            // Alternate renditions at any master level disqualify the result, though the chain is
            // still followed down to a media playlist.
            liveCandidate &= !playlist.contains("#EXT-X-MEDIA:");
            String nextUrl = null;
            for (String line : playlist.split("\\r?\\n")) {
                if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                    nextUrl = tiny.restoreOriginalUrl(line.trim());
                    break;
                }
            }
            if (nextUrl == null || nextUrl.equals(currentUrl)) throw new IOException("HLS master has no usable variant");
            // With six iterations, a master playlist still found at depth 5 would have no fetch
            // left, so it fails here.
            if (depth == 5) throw new IOException("HLS master nesting limit");
            currentUrl = nextUrl;
        }
        boolean liveWindow = !playlist.contains("#EXT-X-ENDLIST")
                && !playlist.contains("#EXT-X-PLAYLIST-TYPE:")
                && !playlist.contains("#EXT-X-MAP:")
                && !playlist.contains("#EXT-X-BYTERANGE:")
                && !discontinuityPattern.matcher(playlist).find()
                && !playlist.contains("#EXT-X-KEY:")
                && !playlist.contains("#EXT-X-I-FRAMES-ONLY");
        if (!(liveCandidate & liveWindow)) return null;

        List<String> segments = new ArrayList<String>();
        // A value of -1 marks that no #EXTINF preceded the next URI, so a bare URI fails the
        // duration check.
        double pending = -1;
        for (String rawLine : playlist.split("\\r?\\n")) {
            String line = rawLine.trim();
            try {
                if (line.startsWith("#EXTINF:")) {
                    pending = Double.parseDouble(line.substring(8).split(",", 2)[0]);
                    continue;
                }
                if (line.length() > 0 && !line.startsWith("#")) {
                    // The negated comparisons also reject NaN: '#EXTINF:NaN,' parses but fails,
                    // while '#EXTINF:6.006,' gives 6.006 and passes.
                    if (!(pending > 0) || !(pending <= 60)) throw new IOException("Invalid HLS segment duration");
                    segments.add(tiny.restoreOriginalUrl(line));
                    pending = -1;
                }
            } catch (NumberFormatException e) { throw new IOException("Invalid HLS playlist number", e); }
        }
        if (segments.isEmpty()) throw new IOException("HLS playlist has no media segments");
        return new SitePluginBridge(playlistUrl, currentUrl, segments);
    }
}
