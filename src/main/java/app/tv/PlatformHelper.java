/*
 * Static one-line wrappers around Android platform calls: WebView mixed-content modes, network
 * transport checks, non-blocking AudioTrack writes, a 200 OK status on web resource responses, and
 * turning off a SeekBar's split track.
 */
package app.tv;

import android.media.AudioTrack;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.SeekBar;

import java.nio.ByteBuffer;

public abstract class PlatformHelper {
    public static void setCompatibleMixedContent(WebSettings settings) {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    public static void allowMixedContent(WebSettings settings) {
        // 0 is MIXED_CONTENT_ALWAYS_ALLOW, which lets a secure page load insecure content. This is
        // looser than the compatibility mode above.
        settings.setMixedContentMode(0);
    }

    public static boolean hasWifiTransport(NetworkCapabilities caps) {
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean hasEthernetTransport(NetworkCapabilities caps) {
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public static boolean hasCellularTransport(NetworkCapabilities caps) {
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public static int writeAudio(AudioTrack track, ByteBuffer audioData, int size) {
        // A non-blocking write returns at once with the number of bytes written, which may be
        // fewer than size, or a negative error code. Callers must handle partial writes.
        return track.write(audioData, size, AudioTrack.WRITE_NON_BLOCKING);
    }

    public static void setOkStatus(WebResourceResponse response) {
        // Sets the status code and reason phrase of the response to 200 OK.
        response.setStatusCodeAndReasonPhrase(200, "OK");
    }

    public static void disableSplitTrack(SeekBar bar) {
        bar.setSplitTrack(false);
    }
}
