/*
 * Shares lastKeyTime, lastMoveTime and timeoutScheduled with FlyMouseCursorView; in timeout mode
 * timeoutScheduled is true exactly while a repost of this task is pending.
 */
package app.tv;

import android.os.SystemClock;
import android.view.View;

/**
 * 飞鼠光标定时任务 — mode=0 复位计时并刷新光标;
 * 其他 mode 在距上次移动满 5 秒后执行超时处理, 未满则按剩余时间重新延时.
 */
public final class CursorHideTask implements Runnable {
    public final FlyMouseCursorView cursor;
    public final int mode;

    public CursorHideTask(FlyMouseCursorView cursor, int mode) {
        this.cursor = cursor;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
            FlyMouseCursorView cv = cursor;
            cv.lastKeyTime = 0L;
            cv.refresh();
            return;
            }
            default: {
            FlyMouseCursorView cv = cursor;
            cv.timeoutScheduled = false;
            // E.g. a move 3200 ms ago leaves 1800 ms, so the task reposts itself with that delay;
            // a newer move pushes the deadline further.
            long remaining = 5000L - (SystemClock.uptimeMillis() - cv.lastMoveTime);
            if (!cv.enabled || cv.getVisibility() != View.VISIBLE || remaining <= 0L) {
                FlyMouseCursorView.onIdleTimeout(cv);
                return;
            }
            cv.timeoutScheduled = true;
            cv.postDelayed(this, remaining);
            return;
            }
        }
    }
}
