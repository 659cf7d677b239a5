/*
 * Runs one of several deferred jobs chosen by kind, reusing the same four constructor slots with a
 * different meaning per case. In every case arg0 is the object whose state is read or changed, and
 * index is a counter compared with that object's current value so stale work is dropped. Case 2
 * verifies, installs and loads a plugin JAR, then posts either BackgroundTask2 or a kind 3
 * ChannelPluginTask to the host's main handler, so the failure report runs later through case 3
 * with the same epoch.
 */
package app.tv;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import xiao.bu.tv.jar.ChannelPlugin;

// 按 kind 分派的 Runnable:
//   case 0: 截图结果回调 (序号仍有效时).
//   case 1: EpgManager 的后台加载.
//   case 2: 频道 JAR 插件的下载、SHA-256 校验、安装与 DexClassLoader 加载.
//   case 3: 插件加载失败时向当前监听者报告.
//   case 4: HLS 缓冲超时检查.
//   其余: 视频就绪检查.
public final class ChannelPluginTask implements Runnable {
    /**
     * arg2 and arg3 carry the listener, payload or identity that each case checks; index holds the
     * sequence, generation, epoch or session.
     */
    public final int kind; public final Object arg0; public final int index; public final Object arg2; public final Object arg3;

    public ChannelPluginTask(Object arg0, int index, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg0 = arg0; this.index = index; this.arg2 = arg2; this.arg3 = arg3;
    }

    /**
     * Fills the same fields as the first constructor; only the position of the int differs, so
     * callers can pass it second or third.
     */
    public ChannelPluginTask(Object arg0, Object arg2, int index, Object arg3, int kind) {
        this.kind = kind;
        this.arg0 = arg0; this.arg2 = arg2; this.index = index; this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CpuStatsPoller p = (CpuStatsPoller) arg0;
                int idx = index;
                BitmapCallback listener = (BitmapCallback) arg2;
                Bitmap frame = (Bitmap) arg3;
                // Dropped if the poller stopped or sequence changed after this task was made; e.g.
                // a task built with 4 while sequence is now 5 delivers nothing.
                boolean cancelled = p.stopped || idx != p.sequence;
                if (!cancelled) {
                    listener.accept(frame);
                }
                return;
            }
            case 1: { // EpgManager 的后台线程本体
            EpgManager loader = (EpgManager) arg0;
            ArrayList cached = (ArrayList) arg2;
            int gen = index;
            RemoteControlApi listener = (RemoteControlApi) arg3;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean updated = false;
            try {
                EpgData tempStore = new EpgData();
                ArrayList rawSources = new ArrayList<>();
                // Sources are addressed by position; a null result skips that source, so
                // rawSources names only the sources actually merged.
                for (int i = 0; i < cached.size(); i++) {
                    EpgSource result = loader.readFreshCache(i, (String) cached.get(i));
                    if (result == null) continue;
                    EpgManager.merge(tempStore, result.data);
                    rawSources.add(result.name);
                }
                synchronized (loader) {
                    // 仅当代次未变、现有数据为空且新数据非空时提交
                    boolean generationStale = gen != loader.generation
                            || !((HashMap) loader.store.schedules).isEmpty()
                            || ((HashMap) tempStore.schedules).isEmpty();
                    if (!generationStale) {
                        loader.publish(tempStore, rawSources);
                        updated = true;
                    }
                }
            } finally {
                // Cleared in finally so an exception while reading still resets loading; that
                // exception then propagates out of run.
                synchronized (loader) { loader.loading = false; }
            }
            if (updated) {
                RemoteControlApi cb = listener;
                DecelerateInterpolator interpolator = MainActivity.DECELERATE_FAST;
                cb.activity.runOnUiThread(new ActivityActionTask(cb.activity, 10));
            }
            return;
            }
            case 2: {
                ChannelPluginHost host = (ChannelPluginHost) arg0;
                String url = (String) arg2;
                int epoch = index;
                ChannelHost listener = (ChannelHost) arg3;
                Handler mainHandler = host.mainHandler;
                Throwable error;
                try {
                    SitePluginBridge source = new SitePluginBridge(url);
                    // The bridge's name is used both as the expected SHA-256 hex digest and as the
                    // file name, so each JAR is stored under its own digest and can be reused
                    // later.
                    String expectedSha256 = source.name;
                    File channelJarsDir = new File(host.activity.getFilesDir(), "channel-jars");
                    if (!channelJarsDir.isDirectory() && !channelJarsDir.mkdirs()) {
                        throw new IOException("无法创建插件目录");
                    }
                    String jarName = expectedSha256 + ".jar";
                    File jarFile = new File(channelJarsDir, jarName);

                    // 已存在的插件校验不通过则删除, 之后重新下载.
                    if (jarFile.exists()) {
                        try (InputStream stream = new FileInputStream(jarFile)) {
                            // An existing file is re-hashed before reuse; on a mismatch it is
                            // deleted so the download branch runs, and a failed delete aborts
                            // rather than keeping the mismatched file.
                            String hash = ChannelPluginHost.sha256Hex(RadioCatalog.readLimited(stream, 33554432));
                            if (!expectedSha256.equals(hash) && !jarFile.delete()) {
                                throw new IOException("无法清理损坏插件");
                            }
                        }
                    }
                    if (!jarFile.exists()) {
                        byte[] downloaded = RadioCatalog.fetchBytes(source.url, 33554432, 25000);
                        if (!expectedSha256.equals(ChannelPluginHost.sha256Hex(downloaded))) {
                            throw new IOException("JAR 插件校验失败");
                        }
                        // Written to a temp file in the same directory, synced and made read-only,
                        // then renamed, so the final name appears only once the full content is on
                        // disk.
                        File tempJarFile = File.createTempFile("install-", ".tmp", channelJarsDir);
                        try {
                            try (FileOutputStream out = new FileOutputStream(tempJarFile)) {
                                out.write(downloaded);
                                out.getFD().sync();
                            }
                            if (!tempJarFile.setReadOnly() || !tempJarFile.renameTo(jarFile)) {
                                throw new IOException("无法保存插件");
                            }
                        } finally {
                            // After a successful rename the temp path no longer exists, so this
                            // only removes leftovers from a failed write or rename.
                            tempJarFile.delete();
                        }
                    }
                    JSONObject manifest;
                    try (ZipFile zipFile = new ZipFile(jarFile)) {
                        ZipEntry manifestEntry = zipFile.getEntry("channel-plugin.json");
                        if (manifestEntry == null || zipFile.getEntry("classes.dex") == null) {
                            throw new IOException("不是频道插件");
                        }
                        try (InputStream stream = zipFile.getInputStream(manifestEntry)) {
                            // A missing entry or api/minSdk key makes getString or getInt throw
                            // JSONException, which the catch below turns into a kind 3 report.
                            byte[] manifestBytes = RadioCatalog.readLimited(stream, 4096);
                            manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
                        }
                    }
                    String entry = manifest.getString("entry");
                    // Accepts only api 1, minSdk from 14 up to the device's SDK level, and an
                    // entry under the xiao.bu.channel. prefix; e.g. minSdk 21 on an SDK 19 device
                    // is rejected.
                    if (manifest.getInt("api") != 1
                            || manifest.getInt("minSdk") < 14
                            || manifest.getInt("minSdk") > Build.VERSION.SDK_INT
                            || !entry.startsWith("xiao.bu.channel.")) {
                        throw new IOException("频道插件版本不兼容");
                    }
                    // Needed again because a cached JAR reused from disk skips the install branch,
                    // where read-only was set.
                    if (!jarFile.setReadOnly()) {
                        throw new IOException("插件必须只读");
                    }
                    File dexDir = new File(channelJarsDir, "dex");
                    if (!dexDir.isDirectory() && !dexDir.mkdirs()) {
                        throw new IOException("无法创建 DEX 目录");
                    }
                    // The parent is ChannelPlugin's own loader, so the plugin resolves that type
                    // to the host's copy and asSubclass can succeed; an entry class of another
                    // type throws ClassCastException.
                    DexClassLoader loader = new DexClassLoader(jarFile.getAbsolutePath(),
                            dexDir.getAbsolutePath(), null, ChannelPlugin.class.getClassLoader());
                    Class<? extends ChannelPlugin> pluginClass = loader.loadClass(entry)
                            .asSubclass(ChannelPlugin.class);
                    mainHandler.post(new BackgroundTask2(host, epoch, listener, pluginClass,
                            loader, source));
                    return;
                } catch (Exception e) {
                    error = e;
                } catch (LinkageError e) {
                    error = e;
                }
                mainHandler.post(new ChannelPluginTask(host, epoch, listener, error, 3));
                return;
            }
            case 3: {
                ChannelPluginHost host = (ChannelPluginHost) arg0;
                // Ignored once the host is active or its epoch has moved past this load, and again
                // if the listener is no longer current.
                if (host.active || index != host.epoch) return;
                ChannelHost listener = (ChannelHost) arg2;
                if (!listener.current()) return;
                Throwable error = (Throwable) arg3;
                listener.status("频道插件加载失败: " + error.getMessage());
                return;
            }
            case 4: { // HLS 缓冲超时检查
            MainActivity activity = (MainActivity) arg0;
            int session = index;
            Thread opener = (Thread) arg2;
            HlsPlayer stats = (HlsPlayer) arg3;
            // All three identities must still match; a new session, manifest thread or stats
            // player turns this timeout into a no-op.
            if (session != activity.currentSession || activity.manifestThread != opener || activity.activeStatsPlayer != stats) {
                return;
            }
            activity.interruptWorker();
            activity.handlePlaybackError("频道缓冲超时", "HLS preparation timeout");
            return;
            }
            default: { // 视频就绪检测
            MainActivity activity = (MainActivity) arg0;
            tv.danmaku.ijk.media.player.AndroidMediaPlayer player = (tv.danmaku.ijk.media.player.AndroidMediaPlayer) arg2;
            int session = index;
            ChannelInfo2 request = (ChannelInfo2) arg3;
            // Skipped if the player or session changed, a first frame was rendered or there is no
            // video. It also requires a positive video size, a prior play, no error state and
            // active playback.
            if (activity.mediaPlayer != player || session != activity.currentSession || activity.firstFrameRendered || !activity.prepared) return;
            // A zero video dimension means no frame size is known yet, so this run reports
            // nothing.
            if (player.getInternalMediaPlayer().getVideoWidth() <= 0 || player.getInternalMediaPlayer().getVideoHeight() <= 0
                    || !activity.hasPlayedOnce || activity.buffering || !player.isPlaying()) return;
            activity.onVideoReady(player, request, session, false);
            return;
            }
        }
    }
}
