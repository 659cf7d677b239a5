/*
 * Handles a system media-player error for one playback session, then passes it to recoverPlayback.
 * Stale runs, whose player or session no longer matches, are dropped first. When wasPlaying is set
 * and the stats player reports stats running, retryWithDecoder is called instead. On SDK 19 or
 * lower, a playing stream of at least 1280x720 that reports error 1 with extra Integer.MIN_VALUE
 * while memory is low triggers relief. The system is asked to kill up to two background non-system
 * packages, at most once every ten minutes, across runs via LegacyMemoryRelief.lastReliefTime.
 */
package app.tv;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class LegacyMemoryReliefTask implements Runnable {
    public final MainActivity activity;
    public final IMediaPlayer player;
    public final int sessionId;
    public final boolean wasPlaying;
    public final ChannelInfo2 source;
    public final int what;
    public final int extra;

    public LegacyMemoryReliefTask(MainActivity activity, IMediaPlayer player, int sessionId, boolean wasPlaying, ChannelInfo2 source, int what, int extra) {
        this.activity = activity;
        this.player = player;
        this.sessionId = sessionId;
        this.wasPlaying = wasPlaying;
        this.source = source;
        this.what = what;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int versionCode;
        // A later session or a replaced player means this error belongs to playback that has
        // already moved on.
        if (this.activity.mediaPlayer != this.player || this.sessionId != this.activity.currentSession) {
            return;
        }
        boolean statsActive = this.wasPlaying && this.activity.activeStatsPlayer != null && this.activity.activeStatsPlayer.isStatsRunning();
        if (statsActive) {
            this.activity.retryWithDecoder(this.source);
            return;
        }
        if (!this.wasPlaying) {
            // This is set before recoverPlayback runs below, so it already holds this session when
            // recovery starts.
            this.activity.forcedSoftwareSession = this.sessionId;
        }
        boolean showingCachedActivity = this.what == 100;
        // what 100 gets a long toast built from lastErrorText and a different log message below.
        if (showingCachedActivity) {
            Toast.makeText(this.activity, this.activity.lastErrorText + "，正在恢复", Toast.LENGTH_LONG).show();
        }
        boolean is4kSystemVideo = this.wasPlaying && this.what == 1 && this.extra == Integer.MIN_VALUE && this.activity.activeStatsPlayer != null;
        if (is4kSystemVideo) {
            int width = this.activity.activeStatsPlayer.videoWidth;
            int height = this.activity.activeStatsPlayer.videoHeight;
            // Both sides must reach the limits: a 1920x1080 stream on SDK 19 qualifies, while a
            // 1280x536 one does not.
            if (Build.VERSION.SDK_INT <= 19 && width >= 1280 && height >= 720) {
                long currentTime = SystemClock.elapsedRealtime();
                long lastCheckTime = LegacyMemoryRelief.lastReliefTime;
                // A zero or negative lastReliefTime means relief has not run yet; otherwise 600000
                // ms must have passed. The time is stamped only once memory is found low, so a
                // check that finds enough memory does not start the wait.
                if (lastCheckTime <= 0 || currentTime - lastCheckTime >= 600000) {
                    ActivityManager activityManager = (ActivityManager) this.activity.getSystemService("activity");
                    if (activityManager != null) {
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        try {
                            activityManager.getMemoryInfo(memoryInfo);
                            // 134217728 bytes is 128 MiB.
                            if (memoryInfo.lowMemory || memoryInfo.availMem < 134217728) {
                                LegacyMemoryRelief.lastReliefTime = currentTime;
                                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                                if (processes != null) {
                                    PackageManager packageManager = this.activity.getPackageManager();
                                    HashSet<String> handledPackages = new HashSet<>();
                                    int killed = 0;
                                    Iterator<ActivityManager.RunningAppProcessInfo> it = processes.iterator();
                                    while (it.hasNext()) {
                                        ActivityManager.RunningAppProcessInfo process = it.next();
                                        // The cap is checked before each process, so at most two
                                        // packages are killed per run.
                                        if (killed >= 2) {
                                            break;
                                        }
                                        // This own process, processes with importance below 400,
                                        // and processes listing more than one package are all
                                        // skipped.
                                        if (process != null && process.pid != android.os.Process.myPid() && process.importance >= 400 && process.pkgList != null && process.pkgList.length == 1) {
                                            String packageName = process.pkgList[0];
                                            // handledPackages keeps a package with several
                                            // processes from being counted twice. The app's own
                                            // package is excluded by name as well as by pid.
                                            if (packageName != null && !packageName.equals(this.activity.getPackageName()) && handledPackages.add(packageName)) {
                                                try {
                                                    // versionCode holds ApplicationInfo.flags here, and
                                                    // a package that can no longer be found is skipped.
                                                    versionCode = packageManager.getApplicationInfo(packageName, 0).flags;
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    continue;
                                                }
                                                // Leaves system and updated system apps alone
                                                if ((versionCode & 129) == 0) {
                                                    activityManager.killBackgroundProcesses(packageName);
                                                    killed++;
                                                }
                                            }
                                        }
                                    }
                                    // availMb is availMem divided by 1048576, so 200 MiB free is
                                    // logged as 200.
                                    Log.i("LegacyMemoryRelief", "Legacy video memory relief candidates=" + killed + " availMb=" + (memoryInfo.availMem / 1048576) + " lowMemory=" + memoryInfo.lowMemory);
                                }
                            }
                        } catch (RuntimeException error) {
                            Log.w("LegacyMemoryRelief", "Unable to reclaim legacy cached processes", error);
                        }
                    }
                }
            }
        }
        // For what 100 the text names a decoder death. Otherwise it says HLS or MP3 according to
        // wasPlaying, followed by what/extra, for example "system HLS error 1/-2147483648".
        String errorMessage = showingCachedActivity
            ? "system decoder died " + this.what + "/" + this.extra
            : "system " + (this.wasPlaying ? "HLS" : "MP3") + " error " + this.what + "/" + this.extra;
        this.activity.recoverPlayback(this.sessionId, this.player, errorMessage, false);
    }
}
