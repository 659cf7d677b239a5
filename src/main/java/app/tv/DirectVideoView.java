package app.tv;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The video output: a SurfaceView that the player draws into, laid out inside this frame by the
 * video size, sample aspect ratio and scale mode, with a black cover that can hide the last frame
 * while a channel switches.
 */
public final class DirectVideoView extends FrameLayout implements SurfaceHolder.Callback {
    public static final int SCALE_FIT = 0;
    public static final int SCALE_STRETCH = 1;
    public static final int SCALE_FILL = 2;
    public static final int SCALE_RATIO = 3;

    public final SurfaceView surfaceView;
    // The view the frames are shown in.
    public final View surface;
    public final View frameCover;
    // Gets the surface events after this view has recorded them.
    public SurfaceHolder.Callback callback;
    // Runs when the displayed video rectangle changes.
    public Runnable videoSizeListener;

    public int videoWidth;
    public int videoHeight;
    public int sarNum = 1;
    public int sarDen = 1;
    public int scaleMode = SCALE_FIT;
    public int appliedScaleMode = SCALE_FIT;

    private boolean stretchVideo;
    private boolean fillVideo;
    private float aspectRatio;
    private boolean legacySurfaceMode;
    private boolean viewportBufferMode;
    private volatile boolean surfaceCreated;
    private volatile boolean surfaceReady;
    // Display aspect of the frame as it is laid out; 0 while the video size is unknown.
    private float displayAspect;
    private int surfaceLeft;
    private int surfaceTop;
    private int surfaceRight;
    private int surfaceBottom;

    public DirectVideoView(Context context) {
        this(context, null);
    }

    public DirectVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surface = surfaceView;
        addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameCover = new View(context);
        frameCover.setBackgroundColor(Color.BLACK);
        frameCover.setVisibility(View.GONE);
        addView(frameCover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
    }

    public final void setSurfaceCallback(SurfaceHolder.Callback callback) {
        this.callback = callback;
    }

    public final boolean hasSurface() {
        return surfaceCreated && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid();
    }

    // Ready once the surface exists and has been given a size.
    public final boolean isSurfaceReady() {
        return surfaceReady && hasSurface();
    }

    // In legacy mode the player is handed the holder; otherwise it is handed the Surface.
    public final SurfaceHolder getVideoSurfaceHolder() {
        return legacySurfaceMode ? surfaceView.getHolder() : null;
    }

    public final Surface getVideoSurface() {
        return surfaceView.getHolder().getSurface();
    }

    @SuppressWarnings("deprecation")
    public final void setLegacySurfaceMode(boolean legacy) {
        legacySurfaceMode = legacy;
        surfaceView.getHolder().setType(legacy ? SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS
                : SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    public final void setStretchVideo(boolean stretch) {
        stretchVideo = stretch;
        applyScaleMode();
    }

    public final void setFillVideo(boolean fill) {
        fillVideo = fill;
        applyScaleMode();
    }

    // A ratio of 0 or less means the video's own aspect.
    public final void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        applyScaleMode();
    }

    private void applyScaleMode() {
        scaleMode = stretchVideo ? SCALE_STRETCH : fillVideo ? SCALE_FILL : aspectRatio > 0.0F ? SCALE_RATIO : SCALE_FIT;
        appliedScaleMode = scaleMode;
        updateTransform();
        requestLayout();
    }

    // Covers the shown frame with black, e.g. so the old channel's last frame is not seen.
    public final void setFrameCovered(boolean covered) {
        frameCover.setVisibility(covered ? View.VISIBLE : View.GONE);
    }

    // When on, the surface buffer takes the size of the part of the frame that is on screen
    // rather than the size of the laid-out frame.
    public final void setViewportBufferMode(boolean viewport) {
        if (viewportBufferMode != viewport) {
            viewportBufferMode = viewport;
            applyBufferSize();
        }
    }

    /** Works out the display aspect of the frame from the video size, SAR and scale mode. */
    public final void updateTransform() {
        float aspect;
        if (scaleMode == SCALE_STRETCH) {
            aspect = 0.0F;
        } else if (scaleMode == SCALE_RATIO) {
            aspect = aspectRatio;
        } else if (videoWidth > 0 && videoHeight > 0) {
            aspect = videoWidth * (float) Math.max(1, sarNum) / (videoHeight * (float) Math.max(1, sarDen));
        } else {
            aspect = 0.0F;
        }
        displayAspect = aspect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int w = width;
        int h = height;
        float aspect = displayAspect;
        if (aspect > 0.0F && width > 0 && height > 0) {
            boolean wider = aspect > width / (float) height;
            // Fit keeps the whole frame inside the view; fill covers the view and crops the rest.
            if (wider == (scaleMode == SCALE_FILL)) {
                h = height;
                w = Math.round(height * aspect);
            } else {
                w = width;
                h = Math.round(width / aspect);
            }
        }
        int l = (width - w) / 2;
        int t = (height - h) / 2;
        boolean moved = l != surfaceLeft || t != surfaceTop || l + w != surfaceRight || t + h != surfaceBottom;
        surfaceLeft = l;
        surfaceTop = t;
        surfaceRight = l + w;
        surfaceBottom = t + h;
        int exactW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int exactH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        if (surfaceView.getMeasuredWidth() != w || surfaceView.getMeasuredHeight() != h) {
            surfaceView.measure(exactW, exactH);
        }
        surfaceView.layout(l, t, l + w, t + h);
        frameCover.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        frameCover.layout(0, 0, width, height);
        if (moved) {
            applyBufferSize();
            Runnable listener = videoSizeListener;
            if (listener != null) {
                listener.run();
            }
        }
    }

    private void applyBufferSize() {
        SurfaceHolder holder = surfaceView.getHolder();
        if (viewportBufferMode) {
            int w = Math.min(surfaceRight, getWidth()) - Math.max(surfaceLeft, 0);
            int h = Math.min(surfaceBottom, getHeight()) - Math.max(surfaceTop, 0);
            if (w > 0 && h > 0) {
                holder.setFixedSize(w, h);
                return;
            }
        }
        holder.setSizeFromLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
        SurfaceHolder.Callback cb = callback;
        if (cb != null) {
            cb.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = width > 0 && height > 0;
        SurfaceHolder.Callback cb = callback;
        if (cb != null) {
            cb.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceCreated = false;
        surfaceReady = false;
        SurfaceHolder.Callback cb = callback;
        if (cb != null) {
            cb.surfaceDestroyed(holder);
        }
    }
}
