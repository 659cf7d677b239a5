package app.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 飞鼠光标 — 铺满播放区的透明层, 在 (cursorX, cursorY) 画一个箭头.
 * 手机飞鼠的位移 (scroll) 和投屏端的绝对位置 (moveTo) 都落到这里; 自己的光标 5 秒不动即隐藏
 * (CursorHideTask mode 1), 点击时画一个短暂的圆环 (CursorHideTask mode 0 收起).
 */
public class FlyMouseCursorView extends View {
    /** Cursor tip in this view's coordinates. */
    public float cursorX;
    public float cursorY;
    /** True while the cursor is drawn; the idle timeout clears it. */
    public boolean enabled;
    /** True while an idle check is posted. */
    public boolean timeoutScheduled;
    /** Uptime of the last move or wake-up. */
    public long lastMoveTime;
    /** Uptime at which the click ring started; 0 when no ring is shown. */
    public long lastKeyTime;
    /** True once the cursor has a position inside a laid-out view. */
    public boolean positioned;
    /** Set while the cursor follows a cast sender: no idle timeout of its own. */
    public boolean castMode;
    public boolean drawSuppressed;
    public float cursorScale = 1f;
    public float castVisualScale = 1f;
    public final float density;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path arrow = new Path();
    public final CursorHideTask idleTask = new CursorHideTask(this, 1);
    public final CursorHideTask clickEndTask = new CursorHideTask(this, 0);

    public FlyMouseCursorView(Context context) {
        this(context, null);
    }

    public FlyMouseCursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xE0000000);
        strokePaint.setStrokeWidth(1.5f * density);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        setWillNotDraw(false);
        setFocusable(false);
        setClickable(false);
    }

    /** Gives the cursor a position (the centre) the first time the view has a size, and keeps it inside. */
    public final void syncPosition() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (!positioned) {
            cursorX = w / 2f;
            cursorY = h / 2f;
            positioned = true;
        }
        cursorX = Math.max(0f, Math.min(cursorX, w - 1));
        cursorY = Math.max(0f, Math.min(cursorY, h - 1));
    }

    /** Shows the cursor and restarts its 5 s idle timer. */
    public final void show() {
        castMode = false;
        wake();
        invalidate();
    }

    /** Hides the cursor until it is moved or shown again. */
    public final void hide() {
        enabled = false;
        timeoutScheduled = false;
        removeCallbacks(idleTask);
        removeCallbacks(clickEndTask);
        lastKeyTime = 0L;
        invalidate();
    }

    /** Centres the cursor and shows it. */
    public final void recenter() {
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            cursorX = w / 2f;
            cursorY = h / 2f;
            positioned = true;
        } else {
            positioned = false;
        }
        show();
    }

    /** Moves the cursor by a relative step (fly-mouse touch pad). */
    public final void scroll(float dx, float dy) {
        syncPosition();
        cursorX += dx;
        cursorY += dy;
        castMode = false;
        syncPosition();
        wake();
        invalidate();
    }

    /**
     * Puts the cursor at (x, y) in this view's coordinates, drawn at the given scale. With cast set it
     * is shown at once and follows the sender (who hides it); without, the position is only reset
     * and the cursor stays hidden until the next move.
     */
    public final void moveTo(float x, float y, float scale, boolean cast) {
        cursorX = x;
        cursorY = y;
        positioned = true;
        cursorScale = scale;
        castMode = cast;
        if (cast) {
            enabled = true;
            lastMoveTime = SystemClock.uptimeMillis();
        } else {
            enabled = false;
            timeoutScheduled = false;
            removeCallbacks(idleTask);
        }
        invalidate();
    }

    public final void setCastVisualScale(float scale) {
        castVisualScale = scale;
        invalidate();
    }

    public final void setDrawSuppressed(boolean suppressed) {
        drawSuppressed = suppressed;
        invalidate();
    }

    /** Click feedback: a ring around the tip for 250 ms. */
    public final void click() {
        lastKeyTime = SystemClock.uptimeMillis();
        removeCallbacks(clickEndTask);
        postDelayed(clickEndTask, 250L);
        invalidate();
    }

    /** Feedback after a mouse button was released: the cursor wakes and shows the click ring. */
    public final void onButtonReleased() {
        if (!castMode) {
            wake();
        }
        click();
    }

    public final void refresh() {
        invalidate();
    }

    /** Idle timeout (or hidden view): the own cursor stops being drawn. A cast cursor is left to its sender. */
    public static void onIdleTimeout(FlyMouseCursorView view) {
        if (view.castMode && view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.enabled = false;
        view.invalidate();
    }

    private void wake() {
        enabled = true;
        lastMoveTime = SystemClock.uptimeMillis();
        if (!timeoutScheduled && !castMode) {
            timeoutScheduled = true;
            postDelayed(idleTask, 5000L);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (positioned && oldw > 0 && oldh > 0) {
            // Keeps the same relative place when the player area changes size.
            cursorX = cursorX * w / oldw;
            cursorY = cursorY * h / oldh;
        }
        syncPosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled || drawSuppressed) {
            return;
        }
        syncPosition();
        float unit = density * cursorScale * (castMode ? castVisualScale : 1f);
        float x = cursorX;
        float y = cursorY;
        if (lastKeyTime != 0L) {
            strokePaint.setColor(0xC0FFFFFF);
            canvas.drawCircle(x, y, 14f * unit, strokePaint);
            strokePaint.setColor(0xE0000000);
        }
        // Arrow with its tip on the cursor position.
        arrow.reset();
        arrow.moveTo(x, y);
        arrow.lineTo(x, y + 20f * unit);
        arrow.lineTo(x + 5f * unit, y + 15.5f * unit);
        arrow.lineTo(x + 9f * unit, y + 24f * unit);
        arrow.lineTo(x + 12f * unit, y + 22.5f * unit);
        arrow.lineTo(x + 8.5f * unit, y + 14.5f * unit);
        arrow.lineTo(x + 14.5f * unit, y + 14.5f * unit);
        arrow.close();
        canvas.drawPath(arrow, fillPaint);
        canvas.drawPath(arrow, strokePaint);
    }
}
