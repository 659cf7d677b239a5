package app.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the app's host here. It does the device's part and no more: builds
 * MainActivity on a TV-sized screen, takes it to resumed, runs the main looper on real time,
 * prints the toasts the app shows and reads commands on standard input, one a line: a key name
 * (UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, 0-9, or any KeyEvent name), "shot FILE.png",
 * "wait MS", "quit". It ends at "quit" or when the app finishes its activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = Start.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    static final String SCREEN = "w960dp-h540dp-land-television-xhdpi";

    /** The device's part for a SurfaceView: once it is laid out, a valid Surface of its size, announced to its callbacks. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        @RealObject SurfaceView view;
        private Surface surface;
        private boolean listening;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };

        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

        @Implementation @Override protected void onAttachedToWindow() {
            if (listening) return;
            listening = true;
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (r <= l || b <= t || (surface != null && r - l == or - ol && b - t == ob - ot)) return;
                if (surface == null) {
                    surface = ImageReader.newInstance(r - l, b - t, PixelFormat.RGBA_8888, 2).getSurface();
                    holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, r - l, b - t);
            });
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Builds MainActivity as the device would and takes it to resumed. */
    public static ActivityController<MainActivity> launch() {
        // A remote, not a touch screen.
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Stops the activity as leaving the app does (not destroyed: Robolectric's Wi-Fi Direct channel
     * can't be closed) and closes its LAN servers, so their ports are free for the next start.
     */
    public static void close(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.pause().stop().get();
        if (activity.managementServer != null) activity.managementServer.close();
        if (activity.seekController != null) activity.seekController.close();
    }

    private static long lastTick;
    private static int toastsSeen;

    /** Runs the main looper up to real time and prints the toasts shown meanwhile. */
    public static void tick() {
        long now = System.nanoTime() / 1000000L;
        long elapsed = Math.max(1, now - lastTick);
        lastTick = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(elapsed, 1000)));
        focusTopWindow();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs on real time for ms milliseconds. */
    public static void runFor(long ms) throws InterruptedException {
        long end = System.nanoTime() / 1000000L + ms;
        while (System.nanoTime() / 1000000L < end) {
            tick();
            Thread.sleep(10);
        }
    }

    /** The app's shown windows (activity, popups, dialogs), bottom first. */
    static List<View> windows() {
        List<View> views = new java.util.ArrayList<>();
        android.view.WindowManagerGlobal global = android.view.WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View view = global.getRootView(name);
            if (view != null && view.isShown()) views.add(view);
        }
        return views;
    }

    /** As the window manager does: the focusable window shown last has the focus, the others lose it. */
    static void focusTopWindow() {
        View focused = null;
        for (View window : windows()) {
            android.view.ViewGroup.LayoutParams params = window.getLayoutParams();
            if (!(params instanceof android.view.WindowManager.LayoutParams)
                    || (((android.view.WindowManager.LayoutParams) params).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                focused = window;
            }
        }
        for (View window : windows()) {
            if (window.hasWindowFocus() != (window == focused)) window.getViewRootImpl().windowFocusChanged(window == focused);
        }
    }

    /**
     * Presses a key on the focused window, as on a device (a popup while one is shown), through its
     * input stages; the key-up goes to the window that got the key-down, unless that closed it.
     */
    public static void press(MainActivity activity, int code) {
        tick();
        View top = activity.getWindow().getDecorView();
        for (View window : windows()) if (window.hasWindowFocus()) top = window;
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // A key-down that closed its window: the device drops the key-up.
            if (top.getViewRootImpl() == null) break;
            long now = SystemClock.uptimeMillis();
            top.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, code, 0));
            tick();
        }
    }

    static int keyCode(String name) {
        switch (name) {
            case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "UP": case "DOWN": case "LEFT": case "RIGHT": return KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
            default: return KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        }
    }

    @Test
    public void run() throws Exception {
        lastTick = System.nanoTime() / 1000000L;
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        System.out.println("started: " + activity.getClass().getName() + " resumed");
        LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.put(line.trim());
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // As the system takes a finishing activity away, the app's own exit ends the start.
        while (!activity.isFinishing()) {
            tick();
            String command = commands.poll(10, TimeUnit.MILLISECONDS);
            if (command == null || command.isEmpty()) continue;
            String[] parts = command.split("\\s+", 2);
            if (parts[0].equals("quit")) break;
            if (parts[0].equals("wait") && parts.length == 2) {
                runFor(Long.parseLong(parts[1]));
            } else if (parts[0].equals("shot") && parts.length == 2) {
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Every window in the order it was added, so popups and dialogs show over the activity.
                for (View window : windows()) {
                    int[] at = new int[2];
                    window.getLocationOnScreen(at);
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    window.draw(canvas);
                    canvas.restore();
                }
                try (OutputStream out = new FileOutputStream(parts[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("shot: " + parts[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
            } else {
                int code = keyCode(parts[0].toUpperCase());
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("unknown command: " + command);
                    continue;
                }
                press(activity, code);
                System.out.println("key: " + parts[0]);
            }
        }
        close(controller);
    }
}
