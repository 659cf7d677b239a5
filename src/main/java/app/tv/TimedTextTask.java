package app.tv;

import android.net.Uri;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Short UI-thread jobs picked by kind:
 * 2 (activity, sourceKey, String[3]): the phone asks to download what plays; when sourceKey is
 *   still the playing one and the stream has a length (not live), fills in the media URL, the
 *   request headers the player uses and a file name, else leaves them null;
 * 3 (activity, IMediaPlayer[1], latch): pauses the playing player for a heavy import on a weak
 *   device and hands it back in the holder (notifyPlayerPrepared resumes it), then releases the
 *   latch;
 * 7 (SourceResolveTask, worker thread, IOException): a source could not be resolved; if the
 *   resolve is still the current one, it reports the failure like any playback error.
 */
public final class TimedTextTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public TimedTextTask(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                MainActivity activity = (MainActivity) owner;
                String[] result = (String[]) second;
                IMediaPlayer player = activity.mediaPlayer;
                String url = activity.playingUrl;
                if (player == null || !activity.prepared || url == null || first == null
                        || !first.equals(activity.playbackKey())) {
                    break;
                }
                String lowerUrl = url.toLowerCase(Locale.US);
                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) break;
                // A live stream reports no duration: there is no file to download.
                if (player.getDuration() <= 0L) break;
                ChannelInfo2 channel = activity.getCurrentChannel();
                String name = channel == null || channel.name == null || channel.name.trim().length() == 0
                        ? "video" : channel.name.trim().replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
                String path = Uri.parse(url).getLastPathSegment();
                int dot = path == null ? -1 : path.lastIndexOf('.');
                String extension = dot >= 0 && path.length() - dot <= 6 ? path.substring(dot) : ".mp4";
                result[0] = url;
                result[1] = activity.requestHeaders;
                result[2] = name + extension;
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) owner;
                try {
                    IMediaPlayer player = activity.mediaPlayer;
                    if (player != null && activity.prepared && player.isPlaying()) {
                        player.pause();
                        ((IMediaPlayer[]) first)[0] = player;
                    }
                } finally {
                    ((CountDownLatch) second).countDown();
                }
                break;
            }
            case 7: {
                SourceResolveTask task = (SourceResolveTask) owner;
                MainActivity activity = task.activity;
                // The same staleness test as PlaybackStartTask: only the preload thread still
                // registered for the current session reports.
                if (activity.preloadThread != first || task.index != activity.currentSession) break;
                activity.preloadThread = null;
                activity.handlePlaybackError(task.sourceUrl, ((IOException) second).toString());
                break;
            }
            default:
                throw new IllegalArgumentException("TimedTextTask kind " + kind);
        }
    }
}
