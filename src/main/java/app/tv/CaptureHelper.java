package app.tv;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Video screenshots: captureJpeg copies the playing frame with PixelCopy (ScreenshotTask on the
 * UI thread, ScreenshotCopyListener with the result) and encodes it as JPEG; only one capture runs
 * at a time (inProgress). decodeBase64 fetches a finished screenshot from the management server.
 */
public final class CaptureHelper {
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Blocks the calling (server) thread until the frame is copied, at most 20 s. request is the
     * kind-6 TrackInfoWrapper that reads the frame; cropToView sizes the picture as the view shows
     * it (ScreenshotRequest.crop).
     */
    public byte[] captureJpeg(TrackInfoWrapper request, boolean cropToView) throws IOException {
        // PixelCopy of a SurfaceView exists from API 24.
        if (Build.VERSION.SDK_INT < 24) throw new IOException("当前系统版本不支持视频截屏");
        if (!inProgress.compareAndSet(false, true)) throw new IOException("正在截屏，请稍后重试");
        BitmapFuture state = new BitmapFuture();
        if (!handler.post(new ScreenshotTask(this, state, request, cropToView, handler))) {
            inProgress.set(false);
            throw new IOException("截屏任务无法启动");
        }
        // On failure or timeout the task or the copy listener clears inProgress; after a success
        // it is cleared here, once the bitmap has been encoded.
        Bitmap bitmap = state.awaitBitmap();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new IOException("截屏编码失败");
            return output.toByteArray();
        } finally {
            bitmap.recycle();
            inProgress.set(false);
        }
    }

    /**
     * Downloads the screenshot at url (the server's /api/recording/screenshot) and returns its
     * bytes. A refusal from the server is thrown with the server's message.
     */
    public static byte[] decodeBase64(String url) throws IOException {
        HttpURLConnection connection = HttpClientHolder.open(new URL(url));
        try {
            connection.setConnectTimeout(10000);
            // The server waits up to 20 s for the copy.
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = input == null ? new byte[0] : readAll(input);
            if (status < 200 || status >= 300) {
                String message = "截屏失败：HTTP " + status;
                try {
                    message = new JSONObject(new String(body, "UTF-8")).optString("message", message);
                } catch (Exception ignored) {
                }
                throw new IOException(message);
            }
            if (body.length == 0) throw new IOException("未获取到视频画面");
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int length; (length = input.read(buffer)) != -1;) output.write(buffer, 0, length);
            return output.toByteArray();
        } finally {
            input.close();
        }
    }
}
