/*
 * Runs one of three background jobs, picked by which constructor built the task: each constructor
 * fixes mode and stores its arguments in the generic Object fields, and run dispatches on mode so
 * the matching method casts those fields back to the types that constructor took. Mode 0 downloads
 * up to two cover bitmaps and posts each to the tracker's handler, mode 1 creates a channel plugin
 * and adds its view to the host container, and mode 2 reports a failed HLS manifest load to the
 * activity. Each job compares the stored index with a counter on its owner and does nothing once
 * they differ, so work from a stale request is dropped.
 */
package app.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.io.IOException;

import xiao.bu.tv.jar.ChannelPlugin;

public final class BackgroundTask2 implements Runnable {
	/**
	 * Set to 0, 1 or 2 by the constructors; run treats any other value like 2.
	 */
	public final int mode;
	public final Object target;
	public final Object extra;
	/**
	 * Owner's counter captured at creation: generation for mode 0, epoch for mode 1, session for
	 * mode 2.
	 */
	public final int index;
	public final Object extra2;
	public final Object extra3;
	public final Object extra4;

	@Override
	public void run() {
		switch (this.mode) {
			case 0:
				run0();
				break;
			case 1:
				run1();
				break;
			default:
				run2();
				break;
		}
	}

	// Loads the two cover images in turn and posts each one that is still current.
	private void run0() {
		CpuStatsPoller playbackTracker = (CpuStatsPoller) this.target;
		String url = (String) this.extra;
		String a2 = (String) this.extra2;
		Context context = (Context) this.extra3;
		int index = this.index;
		RemoteControlApi cb = (RemoteControlApi) this.extra4;
		// Holds the last URL tried, so the second URL is skipped when it equals the first.
		String last = "";
		String[] arr = new String[]{url, a2};
		for (int i = 0; i < arr.length; i++) {
			String url2 = arr[i];
			// Interruption is checked before each download, and an interrupted task returns
			// without loading the rest.
			if (!Thread.currentThread().isInterrupted()) {
				// Null and non-HTTP(S) URLs are skipped without updating last.
				if (url2 != null && !url2.equals(last) && (url2.startsWith("http://") || url2.startsWith("https://"))) {
					final Bitmap decoded = CpuStatsPoller.loadBitmap(context, url2, (String) null, true);
					// Checked after the download, which can take a while, so the bitmap is dropped
					// if the tracker was released or a newer generation began meanwhile.
					if (decoded != null && !playbackTracker.released && index == playbackTracker.generation) {
						playbackTracker.handler.post(new NeighborCoverUpdater(playbackTracker, index, cb, url2, decoded));
					}
					// Updated even when decoding failed, so an identical second URL is not
					// retried.
					last = url2;
				}
			} else {
				return;
			}
		}
	}

	// Instantiates the channel plugin and attaches its view if the request is still current.
	private void run1() {
		Class<?> pluginClass = (Class<?>) this.extra2;
		DexClassLoader classLoader = (DexClassLoader) this.extra3;
		SitePluginBridge pluginInfo = (SitePluginBridge) this.extra4;
		ChannelPluginHost pluginHost = (ChannelPluginHost) this.target;
		// Returns at once when the host's active flag is set, before the epoch check.
		if (pluginHost.active) {
			return;
		}
		int index = this.index;
		if (index != pluginHost.epoch) {
			return;
		}
		ChannelHost rootLayout = (ChannelHost) this.extra;
		if (!rootLayout.current()) {
			return;
		}
		ChannelPlugin plugin = null;
		try {
			plugin = (ChannelPlugin) pluginClass.getConstructor().newInstance();
			View v = plugin.create(pluginHost.activity, classLoader, pluginInfo.config, new ChannelHostBridge(pluginHost, index, rootLayout));
			// A view that already has a parent would make addView throw; raising IOException here
			// sends both bad cases to the catch block, which disposes the plugin and reports the
			// message.
			if (v == null || v.getParent() != null) {
				throw new IOException("插件界面无效");
			}
			pluginHost.channelPlugin = plugin;
			pluginHost.pluginView = v;
			// Inserts at child position 3, or at the end when fewer children exist: with 2
			// children the index is 2, with 5 it is 3.
			pluginHost.container.addView(v, Math.min(3, pluginHost.container.getChildCount()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} catch (Exception | LinkageError ex) {
			if (plugin != null) {
				try {
					// Errors from dispose are swallowed so the failure status is still shown.
					plugin.dispose();
				} catch (Throwable exc) {
					/* ignore */
				}
			}
			rootLayout.status("频道插件启动失败: " + ex.getMessage());
		}
	}

	// Reports a failed HLS manifest preparation if it belongs to the current session.
	private void run2() {
		MainActivity mainActivity = (MainActivity) this.target;
		Thread thread = (Thread) this.extra;
		int session = this.index;
		HlsPlayer player = (HlsPlayer) this.extra2;
		Exception exc = (Exception) this.extra3;
		ChannelInfo2 channel = (ChannelInfo2) this.extra4;
		// All four must hold: the failing thread is still the manifest thread, session and player
		// are unchanged, and the activity is not finishing.
		if (mainActivity.manifestThread == thread && session == mainActivity.currentSession
				&& mainActivity.activeStatsPlayer == player && !mainActivity.isFinishing()) {
			// Cleared before the channel-name check, so the thread reference is dropped even when
			// no error is reported.
			mainActivity.manifestThread = null;
			// A non-empty current channel name suppresses both the error report and the log.
			if (!mainActivity.currentChannelName.isEmpty()) {
				return;
			}
			mainActivity.handlePlaybackError("清单加载失败", exc.toString());
			Log.w("MainActivity", "HLS manifest preparation failed: " + channel.url, exc);
		}
	}

	public BackgroundTask2(CpuStatsPoller playbackTracker, String str, String str2, Context context, int i, RemoteControlApi resultCallback3) {
		this.mode = 0;
		this.target = playbackTracker;
		this.extra = str;
		this.extra2 = str2;
		this.extra3 = context;
		this.index = i;
		this.extra4 = resultCallback3;
	}

	public BackgroundTask2(ChannelPluginHost channelPluginHost, int i, ChannelHost channelHost, Class<?> cls, DexClassLoader dexClassLoader, SitePluginBridge sitePluginBridge) {
		this.mode = 1;
		this.target = channelPluginHost;
		this.index = i;
		this.extra = channelHost;
		this.extra2 = cls;
		this.extra3 = dexClassLoader;
		this.extra4 = sitePluginBridge;
	}

	public BackgroundTask2(MainActivity mainActivity, Thread thread, int i, HlsPlayer hlsPlayer, Exception exc, ChannelInfo2 channelInfo) {
		this.mode = 2;
		this.target = mainActivity;
		this.extra = thread;
		this.index = i;
		this.extra2 = hlsPlayer;
		this.extra3 = exc;
		this.extra4 = channelInfo;
	}
}
