/*
 * Builds an overlay in code: a title at the top and a dark bottom panel with a time line, a
 * progress bar, a row holding the speed and back-to-live buttons, and a hidden row of speed
 * choices. start shows the controls and arms the five-second hide task, and each user action
 * re-arms it through scheduleHide; hide cancels both pending tasks. Title, playhead and playing
 * state come from one PlaybackBridge, while duration, speed and catch-up state are read from the
 * activity. onTouch turns drags into seeks, previewing the target on the time line before seeking
 * on release.
 */
package app.tv;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The playback overlay over the video: title, time line and progress, a speed picker and a
 * "back to live" button for catch-up. While visible it refreshes every 500 ms
 * ({@link ViewRefreshTask} variant 1); after a few seconds without input it hides itself once the
 * player is no longer buffering (variant 0).
 */
public final class PlaybackOverlayView extends FrameLayout {
    /**
     * The speed row's choices in order. updateControls matches the row's buttons to this array by
     * index, so the two must keep the same length and order.
     */
    public static final float[] SPEEDS = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F};

    public final MainActivity activity;
    public final PlaybackBridge playback;
    /**
     * playback, controls and textProvider all hold the same bridge, each named for the one use it
     * serves.
     */
    public final PlaybackBridge controls;
    public final PlaybackBridge textProvider;
    /**
     * Multiplies every dp size; the constructor replaces zero or a negative value with 1, so sizes
     * never collapse.
     */
    public final float uiScale;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ProgressBar progressView;
    public final LinearLayout controlBar;
    public final Button speedButton;
    public final Button liveButton;
    public final LinearLayout speedMenu;
    /**
     * Variant 1 is the periodic refresh and variant 0 the auto-hide; both are posted on this view,
     * so its removeCallbacks cancels them.
     */
    public final ViewRefreshTask tickRunnable;
    public final ViewRefreshTask hideRunnable;
    /** A drag-to-seek in progress (onTouch): where it went down, the playhead then, and the position it points at. */
    public boolean dragging;
    public float dragDownX;
    public long dragStart;
    public long dragTarget;

    public PlaybackOverlayView(MainActivity activity, PlaybackBridge playback, float uiScale) {
        super(activity);
        this.activity = activity;
        this.playback = playback;
        this.controls = playback;
        this.textProvider = playback;
        this.uiScale = uiScale > 0.0F ? uiScale : 1.0F;
        this.tickRunnable = new ViewRefreshTask(this, 1);
        this.hideRunnable = new ViewRefreshTask(this, 0);
        // Starts hidden, so isShowing is false until the overlay is made visible.
        setVisibility(View.GONE);

        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(26));
        titleView.setSingleLine(true);
        titleView.setShadowLayer(4.0F, 0.0F, 2.0F, Color.BLACK);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        titleParams.leftMargin = dp(32);
        titleParams.topMargin = dp(28);
        titleParams.rightMargin = dp(32);
        addView(titleView, titleParams);

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0xB3000000);
        bottom.setPadding(dp(32), dp(16), dp(32), dp(20));
        addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        subtitleView = new TextView(activity);
        subtitleView.setTextColor(0xFFD8D8D8);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18));
        bottom.addView(subtitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The range is 0 to 1000, so refreshProgress reports the position in tenths of a percent.
        progressView = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressView.setMax(1000);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6));
        progressParams.topMargin = dp(8);
        bottom.addView(progressView, progressParams);

        controlBar = new LinearLayout(activity);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = dp(12);
        bottom.addView(controlBar, barParams);

        speedButton = new Button(activity);
        // The listener reads the speedMenu field only when clicked, after the constructor below
        // has assigned it.
        speedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the speed list; opening it focuses the current speed.
                boolean open = speedMenu.getVisibility() != View.VISIBLE;
                speedMenu.setVisibility(open ? View.VISIBLE : View.GONE);
                updateControls();
                restoreFocus();
                scheduleHide();
            }
        });
        controlBar.addView(speedButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        liveButton = new Button(activity);
        liveButton.setText("返回直播");
        liveButton.setOnClickListener(new ClickRouter(this, 1));
        LinearLayout.LayoutParams liveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        liveParams.leftMargin = dp(12);
        controlBar.addView(liveButton, liveParams);

        speedMenu = new LinearLayout(activity);
        speedMenu.setOrientation(LinearLayout.HORIZONTAL);
        speedMenu.setVisibility(View.GONE);
        // One button per SPEEDS entry, added in array order so that child i stands for SPEEDS[i].
        for (float speed : SPEEDS) {
            Button item = new Button(activity);
            item.setText(formatSpeed(speed));
            item.setOnClickListener(new SpeedClickListener(this, speed));
            speedMenu.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuParams.topMargin = dp(8);
        bottom.addView(speedMenu, menuParams);
    }

    /**
     * Scales a density-independent size by screen density and uiScale, then rounds; with density 2
     * and scale 1.5, dp(26) gives 78 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density * uiScale);
    }

    public final boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public final boolean isControlsVisible() {
        return isShowing() && controlBar.getVisibility() == View.VISIBLE;
    }

    /** Shows the controls, focuses them and starts the hide countdown. */
    public final void start() {
        controlBar.setVisibility(View.VISIBLE);
        updateControls();
        restoreFocus();
        scheduleHide();
    }

    public final void scheduleHide() {
        // Removing first keeps only one hide pending, so each call restarts the full five-second
        // countdown.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 5000L);
    }

    public final void hide() {
        // Both tasks are cancelled so no refresh or hide runs on the hidden overlay, and the speed
        // list is closed so it is not open when the overlay next appears.
        removeCallbacks(hideRunnable);
        removeCallbacks(tickRunnable);
        speedMenu.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    public final void dismiss() {
        hide();
    }

    public final void refresh() {
        updateControls();
        updateUi();
    }

    /** The title and time line, as they are now. */
    public final void updateUi() {
        titleView.setText(textProvider.getTitle());
        refreshProgress();
    }

    public final void refreshProgress() {
        // While dragging, the time line shows the drag target instead of the playhead.
        long position = dragging ? dragTarget : Math.max(0L, playback.getPlayheadMs());
        // A duration of zero or below, as with a live stream, hides the bar and shows the position
        // alone.
        long duration = activity.getDuration();
        if (duration > 0L) {
            progressView.setVisibility(View.VISIBLE);
            // Example: 30 000 ms into a 120 000 ms programme gives 250 of 1000; min keeps the bar
            // full if the position passes the duration.
            progressView.setProgress((int) Math.min(1000L, position * 1000L / duration));
            subtitleView.setText(formatTime(position) + " / " + formatTime(duration));
        } else {
            progressView.setVisibility(View.GONE);
            subtitleView.setText(formatTime(position));
        }
    }

    /**
     * Drag-to-seek (MainActivity.handleDrag feeds it a swipe): a horizontal drag across the whole
     * width moves the target over the whole duration from the playhead at the down event; the
     * time line previews the target, the seek happens on release, and a cancel keeps the position.
     */
    public final void onTouch(MotionEvent event) {
        long duration = activity.getDuration();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragDownX = event.getX();
                dragStart = Math.max(0L, playback.getPlayheadMs());
                dragTarget = dragStart;
                // Only a stream with a known duration can be dragged; otherwise the later moves
                // and the release are ignored.
                dragging = duration > 0L;
                // The overlay stays up while the finger is down.
                removeCallbacks(hideRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    break;
                }
                if (duration > 0L && getWidth() > 0) {
                    // The offset is the drag's share of the view width times the duration. On a
                    // 1920 px view, a 480 px drag to the right over a one-hour stream moves 900
                    // 000 ms, and the target is then clamped to 0..duration.
                    long offset = (long) ((event.getX() - dragDownX) / getWidth() * duration);
                    dragTarget = Math.max(0L, Math.min(duration, dragStart + offset));
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Cleared before seeking, so the refresh below reads the playhead again
                    // instead of the drag target.
                    dragging = false;
                    activity.seekTo(dragTarget);
                    scheduleHide();
                }
                refreshProgress();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag seeks nowhere, and the time line returns to the playhead.
                    dragging = false;
                    refreshProgress();
                    scheduleHide();
                }
                break;
        }
    }

    public final void updateControls() {
        // A speed of zero or less reads as 1.0, so the button and the selection still show a
        // value.
        float current = activity.playbackSpeed > 0.0F ? activity.playbackSpeed : 1.0F;
        speedButton.setText("倍速 " + formatSpeed(current));
        // The speed can be changed only while the bridge reports playing.
        speedButton.setEnabled(controls.isPlaying());
        // The back-to-live button appears only during catch-up playback.
        liveButton.setVisibility(activity.activeCatchup != null ? View.VISIBLE : View.GONE);
        for (int i = 0; i < speedMenu.getChildCount(); i++) {
            // An exact float comparison against the list; a current speed not in SPEEDS leaves no
            // entry selected, and restoreFocus then falls back to the buttons.
            speedMenu.getChildAt(i).setSelected(SPEEDS[i] == current);
        }
    }

    /** Focus goes to the selected speed while the list is open, else to the first usable control. */
    public final void restoreFocus() {
        if (speedMenu.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < speedMenu.getChildCount(); i++) {
                if (speedMenu.getChildAt(i).isSelected()) {
                    speedMenu.getChildAt(i).requestFocus();
                    return;
                }
            }
        }
        // When neither button is usable (not playing and not in catch-up), focus stays where it
        // was.
        if (speedButton.isEnabled()) {
            speedButton.requestFocus();
        } else if (liveButton.getVisibility() == View.VISIBLE) {
            liveButton.requestFocus();
        }
    }

    public static String formatSpeed(float speed) {
        // Whole values get ".0" appended, so 1 becomes "1.0x" and 2 becomes "2.0x", while 0.75
        // prints as "0.75x".
        return (speed == (int) speed ? String.valueOf((int) speed) + ".0" : String.valueOf(speed)) + "x";
    }

    public static String formatTime(long ms) {
        // Truncates to whole seconds, and hours appear only when nonzero: 3 725 000 ms shows
        // "1:02:05" and 65 000 ms shows "01:05".
        long seconds = ms / 1000L;
        long hours = seconds / 3600L;
        return hours > 0L
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L)
                : String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
