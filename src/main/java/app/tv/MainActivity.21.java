package app.tv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import channel.ErrorListener;
import app.channel.OnTouchListener;
import app.channel.ProgramListener;
import xiao.bu.tv.jar.ChannelPlugin;

/**
 * Back presses unwind layers: each press closes only the topmost open layer and returns, so the
 * order of the checks below is the order in which layers close.
 */
public final class MainActivity extends Activity implements PlaybackHost, OnTouchListener, ErrorListener {

    public FrameLayout overlayContainer;

    public View controlsView;
    public long firstExitTime = 0;
    public long lastBackTime = 0;
    public int backPressCount = 0;
    public long lastResumeTime = 0;

    public final GestureRouter displayState = new GestureRouter();

    public PlaybackOverlayView adBlockTask;

    public volatile String webViewUserScripts;
    public boolean adBlockUpdater;

    public CatchupPreloader catchupSession;

    public ByteCounter channelController;

    public String cacheKey;

    public boolean isExiting;

    public final ActivityTaskRunner actionRunnable = new ActivityTaskRunner(this, 17);

    public View rootView;

    public View channelPanelView;

    public ChannelPluginHost channelPage;
    public TimeSpan activeRadio;

    public WebSourceView webSourceView;

    public LoadingSpinnerView loadingSpinner;

    public ChannelListAdapter channelAdapter;
    public PlaybackController playbackController;
    public String lastManifestKey;
    public final ActivityTaskRunner configChangeRunner;
    public String downloadMessage;

    public String currentChannelName;
    public String currentLabel;
    public PlaybackSession backHandler;
    public long castLastSeekMs;

    public boolean inputLocked;

    public int selectedIndex;
    public int channelIndex;
    public long lastInputTime;
    public final long[] keyTimes;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreenFlags();
        View rootView = this.rootView;
        if (rootView != null) {
            // Posted rather than run inline, so it runs on a later turn of the message loop, after
            // this configuration change has been dispatched.
            rootView.post(new ActivityTaskRunner(this, 5));
        }
    }

    public long lastSwitchTime = 0;

    public long firstBackPressTime = 0;
    public int channelStepDirection = 0;

    public long lastWebBackTime = 0;

    @Override
    public final void onBackPressed() {
        if (displayState.hasOverlay()) {
            ProgramListener __v = (ProgramListener) displayState.target;
            if (__v != null) {
                __v.onSelectionChanged(-1, 1);
                return;
            }
        }
        if (adBlockTask != null && adBlockTask.isControlsVisible()) {
            adBlockTask.hide();
            return;
        }
        if (overlayContainer != null) { refreshAfterToggle(true); return; }
        cancelPendingSwitch();
        clearChannelInput();
        if (channelPanelView.getVisibility() == View.VISIBLE) {
            hideWebPanel();
            return;
        }
        if (controlsView.getVisibility() == View.VISIBLE) {
            setChannelPanelVisible(true);
            return;
        } else {
            if (channelPage != null && channelPage.isVisible()) {
                // 频道页：先交给插件，再让 WebView 回退，否则 5 秒内再按一次关闭频道页
                final ChannelPluginHost cp = channelPage;
                boolean consumed = false;
                if (cp.isVisible()) {
                    ChannelPlugin plugin = cp.channelPlugin;
                    if (plugin instanceof ChannelPlugin.NativePage) {
                        try {
                            // A plugin that returns true keeps the press, and nothing else runs
                            // for it.
                            consumed = ((ChannelPlugin.NativePage) plugin).onBack();
                        } catch (RuntimeException | LinkageError e) {
                            cp.onPluginError("back", e);
                            consumed = true;
                        }
                    }
                }
                if (!consumed) {
                    WebView webView;
                    if (cp.isVisible() && (webView = cp.webView) != null && webView.canGoBack()) {
                        cp.webView.goBack();
                    } else {
                        long now = SystemClock.elapsedRealtime();
                        // Times come from elapsedRealtime, so wall-clock changes don't move the
                        // window. A first press at 10000 ms and a second at 14500 ms gives 4500 ≤
                        // 5000 and closes the page; at 15001 ms it re-arms instead.
                        if (firstBackPressTime > 0 && now - firstBackPressTime <= 5000) {
                            firstBackPressTime = 0;
                            resetState();
                            channelPage.release();
                            clearErrorOnUi();
                            resetPlaybackUi(true);
                            return;
                        }
                        firstBackPressTime = now;
                        // Clears the app-exit arming so an earlier exit press can't combine with
                        // this prompt.
                        firstExitTime = 0;
                        showBackPrompt(true);
                        return;
                    }
                }
                // The plugin or the WebView used the press, so the pending close is dropped.
                firstBackPressTime = 0;
                firstExitTime = 0;
                resetState();
                return;
            }
            // Reached only when no channel page is visible, so its close arming no longer applies.
            firstBackPressTime = 0;
            if (activeRadio != null) {
                exitLiveTvMode();
                return;
            }
            if (webSourceView != null && webSourceView.isActive()) {
                if (webSourceView.handleBack()) return;
            }
            if (backHandler != null && backHandler.hasUrl()) {
                backHandler.stop();
                return;
            }
            if (stopPlayback()) return;
            long now = SystemClock.elapsedRealtime();
            if (webSourceView != null && webSourceView.isActive()) {
                // 2 秒内连按三次返回：强制退出网页源
                if (lastBackTime != 0 && now - lastBackTime <= 2000) {
                    // Counted before goBack, so three quick presses exit even while the page still
                    // has history.
                    backPressCount++;
                } else {
                    lastBackTime = now;
                    backPressCount = 1;
                }
                if (backPressCount >= 3) {
                    resetSession();
                    clearErrorOnUi();
                    resetPlaybackUi(true);
                    return;
                }
                if (webSourceView.goBack()) {
                    // 网页已自行回退，不积累退出提示
                    lastWebBackTime = 0;
                    return;
                }
                // 5 秒内再按一次返回：退出网页源
                if (lastWebBackTime > 0 && now - lastWebBackTime <= 5000) {
                    resetSession();
                    clearErrorOnUi();
                    resetPlaybackUi(true);
                    return;
                }
                firstExitTime = 0;
                lastWebBackTime = now;
                showBackPrompt(true);
                return;
            }
            resetState();
            // With a skin UI active, the app exits without the double-press prompt.
            if (UiSkinManager.currentUi != null) {
                hideAndExit();
                return;
            }
            long nowBack = SystemClock.elapsedRealtime();
            // Zero means unarmed, and a press older than 5 s re-arms instead of exiting.
            if (firstExitTime <= 0 || nowBack - firstExitTime > 5000) {
                // 第一次返回：显示提示，5 秒内再次返回才退出
                firstExitTime = nowBack;
                showBackPrompt(false);
            } else {
                // 5 秒内再次返回：退出
                finish();
            }
        }
    }
}
