package app.tv;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

/**
 * The page side of mouse drags on one unscaled SourceWebView: installs the page's touch helper,
 * which turns the 'ntv-touch' events that WebSourceView.sendTouch sends into touch events on the
 * element under the pointer. The helper is offered again every few seconds, since each new
 * document loses it. A page that never answers is given up after TIMEOUT_MS; a renderer that is
 * gone ends the state (ViewListenerAdapter tag 6).
 */
public final class GestureState {
    /** Installs the helper once per document; answers 1 either way. */
    public static final String SCRIPT = "(function(){if(window.__ntvTouch)return 1;window.__ntvTouch=1;"
            + "var t=null;window.addEventListener('ntv-touch',function(e){var d=e.detail||{};"
            + "var n=d.phase==='start'?'touchstart':d.phase==='move'?'touchmove':'touchend';"
            + "if(n==='touchstart')t=document.elementFromPoint(d.x,d.y)||document.body;if(!t)return;"
            + "var p={identifier:1,target:t,clientX:d.x,clientY:d.y,pageX:d.x+window.scrollX,pageY:d.y+window.scrollY,"
            + "screenX:d.x,screenY:d.y};var ev;try{var o=new Touch(p);"
            + "ev=new TouchEvent(n,{bubbles:true,cancelable:true,touches:n==='touchend'?[]:[o],"
            + "targetTouches:n==='touchend'?[]:[o],changedTouches:[o]});}catch(x){"
            + "ev=document.createEvent('Event');ev.initEvent(n,true,true);ev.touches=n==='touchend'?[]:[p];"
            + "ev.targetTouches=ev.touches;ev.changedTouches=[p];}t.dispatchEvent(ev);if(n==='touchend')t=null;});"
            + "return 1;})()";
    /** Time a page gets to answer before the helper is given up. */
    public static final long TIMEOUT_MS = 15000L;
    /** An unanswered offer is repeated after this delay. */
    public static final long RETRY_MS = 1000L;
    /** An answered offer is repeated after this delay, for the next document. */
    public static final long POLL_MS = 3000L;

    public final SourceWebView view;
    public final Runnable onReady;
    public final Runnable onGone;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask = new Step(this, 0);
    public final Runnable pollTask = new Step(this, 1);
    public final Runnable retryTask = new Step(this, 2);
    public boolean finished;
    public boolean ready;

    public GestureState(SourceWebView view, Runnable onReady, Runnable onGone) {
        this.view = view;
        this.onReady = onReady;
        this.onGone = onGone;
        handler.post(pollTask);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    /** Offers the helper to the page; handle() runs when the page answers. */
    public final void poll() {
        if (finished) return;
        if (Build.VERSION.SDK_INT < 19) {
            complete(false);
            return;
        }
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, RETRY_MS);
        try {
            view.evaluateJavascript(SCRIPT, new Step(this, 3));
        } catch (RuntimeException e) {
            // A destroyed WebView throws; the state ends as for a gone renderer.
            onGone.run();
            complete(true);
        }
    }

    /** The page answered: the helper stands in this document. */
    public final void handle() {
        if (finished) return;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        if (!ready) {
            ready = true;
            onReady.run();
        }
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, POLL_MS);
        handler.postDelayed(timeoutTask, POLL_MS + TIMEOUT_MS);
    }

    /**
     * Ends the state: no task fires any more and the view builds a new state on its next
     * WebViewTask(1). A gone renderer also leaves its WebView taking no more input.
     */
    public final void complete(boolean gone) {
        finished = true;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(retryTask);
        if (view.inputState == this) view.inputState = null;
        if (gone) view.disabled = true;
    }

    /**
     * kind 0: the page never answered; 1: offer the helper; 2: the offer went unanswered; 3 (as the
     * offer's ValueCallback): the page answered. Kind 3 stands for CallbackRouter's GestureState
     * case, so that the page's chain does not compile through CallbackRouter's other targets.
     */
    public static final class Step implements Runnable, ValueCallback<String> {
        public final GestureState state;
        public final int kind;

        public Step(GestureState state, int kind) {
            this.state = state;
            this.kind = kind;
        }

        @Override
        public final void run() {
            if (state.finished) return;
            switch (kind) {
                case 0:
                    state.onGone.run();
                    state.complete(false);
                    return;
                default:
                    state.poll();
            }
        }

        @Override
        public final void onReceiveValue(String value) {
            state.handle();
        }
    }
}
