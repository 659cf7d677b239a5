/*
 * Turns a WebView value callback into one of three actions picked by kind: 0 runs a OnceRunnable,
 * 1 a DelayedRestart, anything else calls GestureState.handle; the result value is ignored.
 */
package app.tv;

import android.webkit.ValueCallback;

import java.util.regex.Pattern;

public final class CallbackRouter implements ValueCallback {
	public final int kind;
	public final Object target;

	public CallbackRouter(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onReceiveValue(Object result) {
		Object receiver = target;
		switch (kind) {
		case 0:
			((OnceRunnable) receiver).run();
			return;
		case 1:
			Pattern pattern = WebSourceView.URL_PATTERN;
			((DelayedRestart) receiver).run();
			return;
		default:
			((GestureState) receiver).handle();
			return;
		}
	}
}
