/*
 * Serves a channel plugin's calls back into the app for one host generation and one ChannelHost.
 * Every entry except httpClient first checks that the generation still equals the host's epoch and
 * that the player is current, so calls from a superseded plugin are dropped. The file pickers
 * answer a dropped call with a null result. Both pickers park the plugin's callback in the host's
 * taskLimiter before launching a system activity, and release it again when none can be launched.
 */
package app.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import okhttp3.OkHttpClient;

import xiao.bu.tv.jar.ChannelPlugin;

public final class ChannelHostBridge implements ChannelPlugin.NativeHost {
	public final ChannelPluginHost host;
	public final int generation;
	public final ChannelHost player;

	public ChannelHostBridge(ChannelPluginHost host, int generation, ChannelHost player) {
		this.host = host;
		this.generation = generation;
		this.player = player;
	}

	@Override
	public void configureBrowser(WebView webView) {
		ChannelPluginHost active = host;
		if (generation != active.epoch || !player.current()) return;

		// Only a newly seen WebView is captured: its default user agent is kept, a ScrollHelper is
		// attached when it is tagged as the media view, and one layout listener is added, so
		// repeated calls for the same view don't stack listeners. The viewport is reapplied either
		// way.
		if (active.webView != webView) {
			active.webView = webView;
			active.defaultUserAgent = webView.getSettings().getUserAgentString();
			if ("ntv-channel-media".equals(webView.getTag())) {
				active.webBridge = new ScrollHelper(webView);
			}
			webView.addOnLayoutChangeListener(new WebLayoutListener(this, webView));
		}
		active.applyViewport();
	}

	@Override
	public void play(String url) {
		ChannelPluginHost active = host;
		if (generation != active.epoch || !player.current()) return;
		player.play(url);
	}

	@Override
	public void status(String status) {
		ChannelPluginHost active = host;
		if (generation != active.epoch || !player.current()) return;
		player.status(status);
	}

	@Override
	public void chooseFiles(ValueCallback<Uri[]> callback, String type,
		boolean multiple) {
		ChannelPluginHost active = host;
		if (generation != active.epoch || !player.current()) {
			callback.onReceiveValue(null);
			return;
		}
		Activity activity = active.activity;
		if (!com.tencent.bugly.crashreport.AppHelpers.canShowUi(activity)) {
			callback.onReceiveValue(null);
			return;
		}
		TrackInfoWrapper limiter = active.taskLimiter;
		// Any earlier pending callback is released before the new one is stored, so at most one
		// picker callback is outstanding.
		limiter.releaseCallback();
		limiter.target = callback;
		int sdk = Build.VERSION.SDK_INT;
		Intent intent = new Intent(sdk >= 19
			? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType(type == null || type.isEmpty() ? "*/*" : type)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (sdk >= 18) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		try {
			activity.startActivityForResult(Intent.createChooser(intent,
				"选择音乐或歌词文件"), 39671);
		} catch (ActivityNotFoundException error) {
			limiter.releaseCallback();
		}
	}

	@Override
	public void chooseDirectory(ValueCallback<Uri[]> callback) {
		ChannelPluginHost active = host;
		if (generation != active.epoch || !player.current()) {
			callback.onReceiveValue(null);
			return;
		}
		Activity activity = active.activity;
		if (!com.tencent.bugly.crashreport.AppHelpers.canShowUi(activity)) {
			callback.onReceiveValue(null);
			return;
		}
		TrackInfoWrapper limiter = active.taskLimiter;
		limiter.releaseCallback();
		limiter.target = callback;
		// Below API 21 the tree picker is unavailable, so the callback just stored is released
		// straight away.
		if (Build.VERSION.SDK_INT < 21) {
			limiter.releaseCallback();
			return;
		}
		Intent intent =
			new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= 26) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
				Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic"));
		}
		try {
			// Uses the same request code as chooseFiles.
			activity.startActivityForResult(intent,
				39671);
		} catch (ActivityNotFoundException error) {
			limiter.releaseCallback();
		}
	}

	@Override
	public OkHttpClient httpClient() {
		return HttpClientHolder.sharedClient();
	}
}
