package app.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import e.TrackInfoWrapper;
import events.GestureRunnable;
import events.IKeyHandler;
import events.OnPlaybackListener;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, IKeyHandler {

    public View overlayView;
    public long lastKeyTime;
    public RemoteLink remoteLink;
    public View overlayView2;
    public JarLoader channelPage;
    public long firstBackPressTime;
    public PlaylistStore playlistStore;
    public LoadingSpinnerView channelProgress;
    public DirectVideoView videoView;
    public WebSourceView webSourceView;
    public FlyMouseCursorView cursorView;
    public TextView statusView;
    public Thread preloadThread;
    public volatile AbstractMediaPlayer mediaPlayer;
    public TextView bitrateView;
    public HttpHelper mediaSessionHelper;
    public long firstExitTime;
    public PlaybackSession backHandler;
    public long lastNetworkTime;
    public Channel currentChannel;
    public TextView subtitleView;
    public volatile int currentSession;
    public TextView infoView2;
    public ListView channelList;
    public boolean debugOverlayVisible;
    public ListView channelList2;
    public ListView epgList;
    public int viewportWidth;
    public int viewportHeight;
    public boolean destroyed;
    public DirectVideoView swipeVideoView;
    public UiHost uiHost;
    public TextView favoriteButton;
    public int castSequence;
    public Toast hintToast;
    public FrameLayout overlayContainer;
    public int refreshCount;
    public AudioArtworkView audioArtworkView;
    public String currentTitle;
    public int groupIndexHint;
    public volatile boolean showNetworkSpeed;
    public boolean userSeeking;
    public AlertDialog confirmDialog;
    public ChannelListAdapter categoryAdapter;
    public volatile boolean showLoadTiming;
    public boolean subListVisible;
    public ChannelListAdapter channelAdapter;
    public boolean mouseButtonHeld;
    public long lastBytesSample;
    public AppUpdater appUpdater;
    public volatile boolean showDate;
    public EpgProgramAdapter channelAdapter2;
    public int lastChannel;
    public View channelPanelView;
    public View backNavigationPrompt;
    public int groupIndex;
    public boolean hasFocusMode;
    public long lastPositionSample;
    public volatile HlsPlayer activeStatsPlayer;
    public OverlayHelper overlayHelper;
    public long playerStartMs;
    public PlaylistSource playlistSource;
    public volatile int autoSwitchSourceSeconds;
    public DecodeHintCache decodeHintWorker;
    public int backPressCount;
    public IjkMediaPlayer ijkPlayer;
    public Toast toast;
    public HlsPlayer channelController;
    public RemoteHelper remoteHelper;
    public ServerSession seekController;
    public ScanController epgInfo;
    public boolean permissionRequested;
    public DeviceInfoRefresher networkStats;
    public WebSourceResolver webSourceResolver;
    public long lastCpuMeasurement;
    public boolean alternateLineFlag;
    public int cursorIndex;
    public boolean pendingManagementOpen;
    public View rootView;
    public GestureRunnable gestureListener;
    public int selectedIndex = -1;
    public float lastRate = -1.0F;
    public final GestureRouter displayState = new GestureRouter();
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EEEE", Locale.getDefault());
    public final ActivityTaskRunner hideMenuRunnable = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);
    public final ActivityTaskRunner updateRunnable = new ActivityTaskRunner(this, 26);
    public final SimpleDateFormat timeFormat;
    public final ActivityTask deferredTask;
    public String currentChannelName;
    public int lastIndex;
    public int bufferPercent;
    public int lastSourceIndex2;
    public final Object catalogLock;
    public final ActivityTask channelHandler;
    public final ActivityTaskRunner refreshRunnable;
    public final ActivityTaskRunner configChangeRunner;
    public final CpuStatsPoller channelStore;
    public String cacheKey;
    public int loadTimeout;
    public String castRtspTransport;
    public int audioChannelRange;
    public String lastError;
    public int retryBudget;
    public long bufferAutoStopAtMs;
    public long bufferSwitchedAtMs;
    public final BufferMonitor bufferMonitor;
    public long lastNetworkPreloadRefreshAtMs;
    public final long[] retryTimes;
    public volatile String uiScaleMode;
    public volatile String webViewUserScripts;
    public String lastManifestKey;
    public volatile float playbackSpeed;
    public float subtitleSizeFactor;
    public float screenDiagonal;
    public final TrackInfoWrapper scaleHelper;
    public String compatibilityHwdecBackend;
    public final HintTaskQueue hintQueue;
    public final PipController pipController;
    public final ActivityTaskRunner restoreRunnable;

    @Override
    public final void onDestroy() {
        // These two steps also run in onStop. Repeating them is harmless: releaseCatchupProxy
        // returns early once channelController is null.
        cancelPendingTask();
        releaseCatchupProxy();
        JarLoader cp = channelPage;
        if (cp != null) {
            cp.released = true;
            cp.close();
            cp.executor.shutdownNow();
        }
        GestureRunnable cl = gestureListener;
        if (cl != null) {
            rootView.removeCallbacks(cl);
            gestureListener = null;
        }
        lastSourceIndex2 = -1;
        if (hintToast != null) hintToast.cancel();
        if (toast != null) toast.cancel();
        if (overlayView != null) {
            overlayView.removeCallbacks(restoreRunnable);
        }
        displayState.reset();
        // Release the last cached host pointer when it belongs to this Activity.
        if (UiSkinManager.lastContext.get() == this) UiSkinManager.lastContext.clear();
        DecodeHintCache worker = decodeHintWorker;
        // The released flag makes this teardown run at most once per worker.
        if (worker != null && !worker.released) {
            worker.released = true;
            worker.invalidate();
            HintTaskQueue q = worker.hintQueue;
            q.clear();
            q.executor.shutdownNow();
            // The last step goes through the worker's handler because the queue executor was just
            // shut down.
            worker.handler.post(new DatabaseTask(worker, 0));
        }
        releasePlayer();
        DeviceInfoRefresher ns = networkStats;
        if (ns != null) ns.release();
        destroyed = true;
        cancelTimers();
        // The field is cleared before interrupt, so it never refers to a thread that has already
        // been told to stop. interrupt() does not wait for that thread to finish.
        Thread st = preloadThread;
        preloadThread = null;
        if (st != null) st.interrupt();
        // The counter is incremented rather than reset, so a value captured before destroy no
        // longer matches it.
        refreshCount++;
        removeOverlayView();
        cancelTimeout();
        CpuStatsPoller cs = channelStore;
        cs.released = true;
        cs.stopPolling();
        cs.clearStats();
        // A null token removes every pending callback and message on that handler.
        cs.handler.removeCallbacksAndMessages(null);
        cs.pollExecutor.shutdownNow();
        cs.statsExecutor.shutdownNow();
        cs.sampleExecutor.shutdownNow();
        HintTaskQueue q = hintQueue;
        q.clear();
        q.executor.shutdownNow();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        HttpHelper msh = mediaSessionHelper;
        // In this class the helper only exists on API 21 and above, so MediaSession is present
        // whenever this cast runs.
        if (msh != null) {
            ((MediaSession) msh.session).release();
        }
        currentChannel = null;
        if (backHandler != null) backHandler.close();
        if (rootView != null) rootView.removeCallbacks(deferredTask);
        if (ActivityHolder.current.get() == this) ActivityHolder.current.clear();
        resetMouseCursor(true);
        // Bumped so any session number captured earlier differs from the current one.
        currentSession = currentSession + 1;
        clearChannelInput();
        // Passes whether the Activity is finishing for good or only being recreated.
        disarmCrashRecovery(isFinishing());

        if (rootView != null) {
            rootView.removeCallbacks(channelHandler);
            rootView.removeCallbacks(updateRunnable);
            rootView.removeCallbacks(configChangeRunner);
        }

        if (backNavigationPrompt != null) {
            backNavigationPrompt.removeCallbacks(hideMenuRunnable);
        }

        scheduleHideOverlay();

        if (appUpdater != null) {
            // The updater is stopped and its callback cut before its dialogs are dismissed and
            // dropped.
            appUpdater.stopped = true;
            appUpdater.callback = null;
            if (appUpdater.promptDialog != null) {
                appUpdater.promptDialog.dismiss();
                appUpdater.promptDialog = null;
            }
            if (appUpdater.progressDialog != null) {
                appUpdater.progressDialog.dismiss();
                appUpdater.progressDialog = null;
            }
        }

        if (remoteHelper != null) {
            remoteHelper.close();
            remoteHelper = null;
        }

        if (seekController != null) {
            seekController.close();
            seekController = null;
        }

        if (epgInfo != null) {
            epgInfo.close();
            epgInfo = null;
        }

        if (webSourceView != null) webSourceView.release();

        stopPlayback2();
        stopPlayback(false);

        if (webSourceResolver != null) webSourceResolver.release();
        if (remoteLink != null) remoteLink.stop();
        if (playlistStore != null) playlistStore.release();

        if (activeStatsPlayer != null)
            activeStatsPlayer.close();

        if (videoView != null) {
            videoView.callback = null;
            videoView.videoSizeListener = null;
            // Removing the view as SurfaceHolder callback stops surface events from reaching it
            // after teardown.
            videoView.surfaceView.getHolder().removeCallback(videoView);
        }

        if (swipeVideoView != null) {
            swipeVideoView.callback = null;
            swipeVideoView.videoSizeListener = null;
            swipeVideoView.surfaceView.getHolder().removeCallback(swipeVideoView);
        }
        // The framework callback runs last, after all of this Activity's resources are released.
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        channelStore.clearStats();
        if (audioArtworkView != null && audioArtworkView.ui != null) {
            audioArtworkView.ui.trimMemory();
        }
        if (webSourceView != null) webSourceView.releaseCaches();
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window the orientation is left free so the split can size the window;
            // otherwise landscape is forced.
            int expected = isInMultiWindowMode ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // Skips the call when the value already matches, so no redundant orientation request
            // is made.
            if (getRequestedOrientation() != expected) setRequestedOrientation(expected);
        }
        applyFullscreenFlags();
        // Entering multi-window reactivates playback; leaving it does not deactivate anything
        // here.
        if (isInMultiWindowMode) setActive2(true);
        View root = rootView;
        if (root != null) {
            root.post(new ActivityTaskRunner(this, 6));
        }
        Log.i("MainActivity", "Multi-window mode changed active=" + isInMultiWindowMode);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only this action is handled. setIntent is not called, so getIntent() keeps returning the
        // launch intent.
        if (intent != null && "xiao.bu.tv.OPEN_MANAGEMENT".equals(intent.getAction())) {
            updateLayoutMode();
        }
    }

    @Override
    public final void onPause() {
        pausePlayer();
        if (networkStats != null) networkStats.release();
        resetMouseCursor(true);
        // A paused window that is still visible, as in split screen, stays active.
        if (!WindowVisibility.isVisible(this)) setActive2(false);
        super.onPause();
    }

    /**
     * Handles permission callbacks for nearby-device discovery, LAN access and channel loading.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4206) {
            permissionRequested = false;
            // grantResults is empty when the request is interrupted, and this treats that as
            // denied. Only the first result is examined.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Same-network access remains usable without this permission.
            ScanController epg = epgInfo;
            if (epg != null) epg.onPermissionResult(granted);
            if (!granted) {
                Toast.makeText(this, "未允许附近设备发现，将继续使用局域网连接", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 4205) {
            alternateLineFlag = false;
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The pending open is read and cleared before the grant check, so a denial drops it
            // instead of replaying it on a later grant.
            boolean pending = pendingManagementOpen;
            pendingManagementOpen = false;
            if (!granted) {
                Toast.makeText(this, "未允许局域网设备访问权限", Toast.LENGTH_LONG).show();
                return;
            }
            if (pending) {
                openHomeOrMenu();
            }
        } else if (requestCode == 4201) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
            ChannelGuide.setChannels(playlistSource.loadChannels());
            rebuildChannelGroups();
            if (overlayView2.getVisibility() == View.VISIBLE) {
                int hint0 = findCurrentChannelIndexes()[0];
                // A negative index means the current channel is not in the reloaded list, so the
                // default channel is selected instead.
                selectChannel2(hint0 < 0 ? ChannelGuide.defaultChannelIndex() : hint0);
            }
            channelAdapter2.notifyDataSetChanged();
            refreshChannelInfo();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        String[] uiIds = UiSkinManager.uiIds;
        // Held weakly so this static does not keep a destroyed Activity alive; onDestroy clears it
        // only if it still points here.
        UiSkinManager.lastContext = new WeakReference<>(this);
        Context ctx = getApplicationContext();
        String selectedUi = ctx.getSharedPreferences("tv_ui", MODE_PRIVATE)
                .getString("selected", "builtin");
        // An unknown stored skin id is replaced by "builtin" and written back, so the bad value is
        // not read again on the next resume.
        if (!UiSkinManager.isKnownUi(selectedUi)) {
            ctx.getSharedPreferences("tv_ui", MODE_PRIVATE)
                    .edit().putString("selected", "builtin").apply();
            selectedUi = "builtin";
        }
        // With "builtin" selected and no skin loaded, nothing is scheduled. If the loaded skin
        // already matches, only a refresh is posted; otherwise the skin is loaded on the
        // background executor.
        if (!"builtin".equals(selectedUi) || UiSkinManager.currentUi != null) {
            if (UiSkinManager.currentUi != null && UiSkinManager.currentUi.name.equals(selectedUi)) {
                UiSkinManager.mainHandler.post(new UiRefreshTask(2));
            } else {
                Context appCtx = ctx.getApplicationContext();
                DispatchTask2 r = new DispatchTask2(appCtx, selectedUi, 9);
                UiSkinManager.executor.execute(r);
            }
        }
        // Create the media session once it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Created at most once and kept across resumes; onDestroy releases the session. In
            // this class it is only created on API 21 and above.
            if (mediaSessionHelper == null) {
                mediaSessionHelper = new HttpHelper(this, new ActivityTaskRunner(this, 3), new ActivityTaskRunner(this, 4));
            }
        }
        if (mediaPlayer != null) {
            requestAudioFocus();
            reattachPlayer();
        }
        setActive2(true);
        refreshDisplay();
        applyFullscreenFlags();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Only activates when the window is actually visible.
        if (WindowVisibility.isVisible(this)) setActive2(true);
    }

    @Override
    public final void onStop() {
        cancelPendingTask();
        releaseCatchupProxy();
        setActive2(false);
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_MODERATE (5) is ignored. Level 10 and every higher level,
        // including the background levels, trims the same caches as onLowMemory.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            channelStore.clearStats();
            if (audioArtworkView != null && audioArtworkView.ui != null) {
                audioArtworkView.ui.trimMemory();
            }
            if (webSourceView != null) webSourceView.releaseCaches();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullscreenFlags();
    }

    public final void hideWebPanel() {
        channelPanelView.setVisibility(View.GONE);
        // Focus goes back to the root so key input does not target the hidden panel.
        rootView.requestFocus();
    }

    public final void applyUiScale(int viewportW, int viewportH, boolean forceLayout) {
        if (rootView == null || overlayView == null || overlayView2 == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The passed viewport is used only when both sides are positive; otherwise the whole
        // display size is used.
        int sourceW = viewportW > 0 && viewportH > 0 ? viewportW : dm.widthPixels;
        int sourceH = viewportW > 0 && viewportH > 0 ? viewportH : dm.heightPixels;
        // Estimate the physical screen diagonal from the display's real metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        // xdpi/ydpi 不可信（<20 或 >400）视为未知（-1.0f）。
        int metricsW = metrics.widthPixels;
        int metricsH = metrics.heightPixels;
        if (metricsW <= 0 || metricsH <= 0 || metrics.xdpi < 20f || metrics.ydpi < 20f
                || metrics.xdpi > 400f || metrics.ydpi > 400f) {
            screenDiagonal = -1.0f;
        } else {
            // Worked example: 1920x1080 pixels at xdpi = ydpi = 40 gives 48 x 27 inches, a
            // diagonal of about 55.07, which is kept because it lies inside the accepted range.
            double widthInches = metricsW / metrics.xdpi;
            double heightInches = metricsH / metrics.ydpi;
            float diagInches = (float) Math.sqrt(heightInches * heightInches + widthInches * widthInches);
            // 超出 32~100 寸当未知（-1.0f）
            screenDiagonal = (diagInches >= 32f && diagInches <= 100f) ? diagInches : -1.0f;
        }
        float scale = MediaUtils.computeScale(sourceW, sourceH, uiScaleMode, dm.density);
        boolean sizeChanged = sourceW != viewportWidth || sourceH != viewportHeight;
        // Scales within 0.001 count as unchanged, so float noise from computeScale does not
        // trigger a full relayout.
        boolean scaleChanged = !(Math.abs(scale - subtitleSizeFactor) < 0.001f);
        // screenDiagonal has already been refreshed at this point, so it is recomputed on every
        // call even when no relayout follows.
        if (!forceLayout && !sizeChanged && !scaleChanged) return;
        // The new scale and viewport are stored before the layout calls below, so those calls see
        // the new values.
        subtitleSizeFactor = scale;
        viewportWidth = sourceW;
        viewportHeight = sourceH;
        if (UiSkinManager.currentUi != null && uiHost != null
                && Math.abs(lastRate - computeDiagonal()) > 0.001f) {
            refreshLayout();
        }
        // With a skin loaded, the two overlays and bitrateView keep their size here; only the
        // shared panels and subtitles are rescaled.
        if (UiSkinManager.currentUi == null) {
            scaleHelper.applyScaleToView(overlayView, scale);
            scaleHelper.applyScaleToView(overlayView2, scale);
        }
        scaleHelper.applyScaleToView(channelPanelView, scale);
        scaleHelper.applyScaleToView(backNavigationPrompt, scale);
        scaleHelper.applyScaleToView(subtitleView, scale);
        if (UiSkinManager.currentUi == null)
            scaleHelper.applyScaleToView(bitrateView, scale);
        if (!(Math.abs(categoryAdapter.scale - scale) < 0.001f)) {
            categoryAdapter.scale = scale;
            categoryAdapter.notifyDataSetChanged();
        }
        if (!(Math.abs(channelAdapter.scale - scale) < 0.001f)) {
            channelAdapter.scale = scale;
            channelAdapter.notifyDataSetChanged();
        }
        if (!(Math.abs(channelAdapter2.scale - scale) < 0.001f)) {
            channelAdapter2.scale = scale;
            channelAdapter2.measuredWidth = 0;
            channelAdapter2.notifyDataSetChanged();
        }
        if (webSourceView != null) webSourceView.setInterfaceScale(scale);
        layoutColumns();
        updateOverlayLayout();
        layoutClockView(sourceW, sourceH);
        Log.i("MainActivity", "Native UI scale mode=" + uiScaleMode + " factor=" + scale + " viewport=" + sourceW + "x" + sourceH + " densityDpi=" + dm.densityDpi + " diagonal=" + screenDiagonal);
    }

    public final void setSubListVisible(boolean visible) {
        subListVisible = visible;
        updateChannelHighlight();
        // Showing the sub-list, or hiding it while favoriteButton or epgList has focus, moves
        // focus to channelList2.
        if (visible || favoriteButton.hasFocus() || epgList.hasFocus()) channelList2.requestFocus();
    }

    public final boolean isDolbyAudio(String url) {
        if (isCachedSource(url)) return false;
        if (!AudioSupport.supportsAtmos()) return false;
        // Cached sources are never reported as Dolby, and neither are devices without Atmos
        // support. Lowercasing with Locale.US keeps the "ddp_joc" match independent of the device
        // language.
        return (activeStatsPlayer != null && activeStatsPlayer.atmos)
                || (url != null && url.toLowerCase(Locale.US).contains("ddp_joc"));
    }

    public final void adjustVolume(int keyCode) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Any key other than VOLUME_UP lowers the volume.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    public final void releaseCatchupProxy() {
        HlsPlayer proxy = channelController;
        channelController = null;
        lastIndex = -1;
        if (proxy == null) return;
        // The release runs on its own thread so the caller does not wait for it. The field and
        // lastIndex are reset first, so a second call is a no-op.
        Thread releaseThread = new Thread(new DelayedRestart(proxy, 1), "catchup-proxy-release");
        releaseThread.start();
    }

    public final boolean isListUnderCursor(ListView list) {
        if (list == null || !list.isShown() || cursorView == null || rootView == null) return false;
        Rect listRect = new Rect();
        // false means the list is fully clipped, so the cursor cannot be over it.
        if (!list.getLocalVisibleRect(listRect)) return false;
        ((ViewGroup) rootView).offsetDescendantRectToMyCoords(list, listRect);
        cursorView.syncPosition();
        int cursorX = (int) cursorView.cursorX;
        cursorView.syncPosition();
        return listRect.contains(cursorX, (int) cursorView.cursorY);
    }

}
