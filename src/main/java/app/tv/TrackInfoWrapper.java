package app.tv;

import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.WeakHashMap;

import app.channel.ProgramListener;

/**
 * One small helper object with several roles, picked by kind:
 * 3 holds the page's pending file-chooser callback (target, releaseCallback);
 * 5 is the listener of the key guide popup shown from the phone (any key or tap closes it);
 * 6 reads the frame to capture for a phone screenshot (captureFrame, on the UI thread);
 * 7 rescales views by the UI scale (applyScaleToView).
 * The six-argument form is the record of an APK received from the phone (kind -1), handed to
 * TaskDispatcher kind 13 to open the installer.
 */
public final class TrackInfoWrapper implements ProgramListener {
    public final int kind;
    public final Object owner;

    // kind 3: the callback a page is waiting on.
    public ValueCallback<Uri[]> target;

    // kind 7: each view's unscaled size, margins, padding and text size, kept on first use.
    public final WeakHashMap<View, float[]> baseValues;

    // The received APK.
    public final File file;
    public final String name;
    public final String packageName;
    public final String label;
    public final String versionName;
    public final int versionCode;

    public TrackInfoWrapper(int kind) {
        this(null, kind);
    }

    public TrackInfoWrapper(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.baseValues = kind == 7 ? new WeakHashMap<View, float[]>() : null;
        this.file = null;
        this.name = null;
        this.packageName = null;
        this.label = null;
        this.versionName = null;
        this.versionCode = 0;
    }

    public TrackInfoWrapper(File file, String name, String packageName, String label,
            String versionName, int versionCode) {
        this.kind = -1;
        this.owner = null;
        this.baseValues = null;
        this.file = file;
        this.name = name;
        this.packageName = packageName;
        this.label = label;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    /** Kind 3: answers the waiting page with no files and forgets the callback. */
    public final void releaseCallback() {
        ValueCallback<Uri[]> callback = target;
        target = null;
        if (callback != null) callback.onReceiveValue(null);
    }

    /**
     * Kind 6, on the UI thread: the video view and frame size of what plays now, with the
     * session it belongs to, so a copy finishing after a channel switch can be refused.
     */
    public final ScreenshotRequest captureFrame() throws IOException {
        MainActivity activity = ((RemoteControlApi) owner).activity;
        DirectVideoView host = activity.videoView;
        if (host == null || !activity.prepared || !host.hasSurface()) {
            throw new IOException("当前没有可截取的视频画面");
        }
        int width = host.videoWidth;
        int height = host.videoHeight;
        if (width <= 0 || height <= 0) throw new IOException("视频尺寸未知，请出画后重试");
        return new ScreenshotRequest(host, width, height, host.surfaceView.getWidth(),
                host.surfaceView.getHeight(), activity.currentSession);
    }

    /**
     * Kind 7: sets view and all its children to their unscaled layout size, margins, padding and
     * text size times scale. The unscaled values are read the first time a view is seen, so
     * calling again with another scale does not compound.
     */
    public final void applyScaleToView(View view, float scale) {
        if (view == null) return;
        float[] base = baseValues.get(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (base == null) {
            base = new float[11];
            base[0] = params == null ? -1 : params.width;
            base[1] = params == null ? -1 : params.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                base[2] = margins.leftMargin;
                base[3] = margins.topMargin;
                base[4] = margins.rightMargin;
                base[5] = margins.bottomMargin;
            }
            base[6] = view.getPaddingLeft();
            base[7] = view.getPaddingTop();
            base[8] = view.getPaddingRight();
            base[9] = view.getPaddingBottom();
            base[10] = view instanceof TextView ? ((TextView) view).getTextSize() : 0f;
            baseValues.put(view, base);
        }
        if (params != null) {
            // MATCH_PARENT and WRAP_CONTENT (negative) stay as they are.
            if (base[0] > 0) params.width = Math.max(1, Math.round(base[0] * scale));
            if (base[1] > 0) params.height = Math.max(1, Math.round(base[1] * scale));
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(Math.round(base[2] * scale),
                        Math.round(base[3] * scale), Math.round(base[4] * scale), Math.round(base[5] * scale));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(Math.round(base[6] * scale), Math.round(base[7] * scale),
                Math.round(base[8] * scale), Math.round(base[9] * scale));
        if (base[10] > 0f) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, base[10] * scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyScaleToView(group.getChildAt(i), scale);
            }
        }
    }

    // ---- kind 5: the key guide popup ----------------------------------------------------------

    @Override
    public Bundle getProgramData(int position) {
        return new Bundle();
    }

    @Override
    public void onSelectionChanged(int previousPos, int selectedPos) {
        close();
    }

    /** Any key or tap on the guide closes it and gives the focus back to the player. */
    @Override
    public void onRefresh() {
        close();
    }

    private void close() {
        MainActivity activity = ((RemoteControlApi) owner).activity;
        activity.displayState.refresh();
        activity.rootView.requestFocus();
    }
}
