/*
 * Runs one of many MainActivity operations, picked by the integer action id given at construction,
 * so one Runnable class can be posted for many deferred UI steps. Most actions check isFinishing
 * first, and one also checks destroyed, so that a late run does not touch a closing activity. Ids
 * 2 and 9 do the same display refresh. Ids 11 and 12 do the same playback, rendering and
 * card-margin update. Any id outside 0 to 15 falls to the default, which stops playback.
 */
package app.tv;

import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.IOException;

import app.channel.AnimationTicker;
import xiao.bu.tv.radio.RadioUi;

public final class ActivityActionTask implements Runnable {
    public final MainActivity activity;
    /**
     * Set once at construction, so a given instance always performs the same action.
     */
    public final int actionId;

    public ActivityActionTask(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                // Id 0 rebuilds the lists without the isFinishing check that most other ids make.
                mainActivity.setupLists();
                break;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                // Id 1 does nothing unless the channel card exists and the activity is not
                // finishing.
                if (mainActivity.channelCard != null && !mainActivity.isFinishing()) {
                    AudioArtworkView audioArtworkView = mainActivity.audioArtworkView;
                    boolean visible;
                    if (audioArtworkView != null) {
                        RadioUi radioUi = audioArtworkView.ui;
                        // The card is blocked while the radio UI is mid-transition, or while
                        // artwork is presenting and an episode index of 0 or above is set. A null
                        // ui leaves only the second test.
                        visible = (radioUi != null && radioUi.isTransitionRunning())
                                || (mainActivity.isArtworkPresenting()
                                && mainActivity.episodePlayingIndex >= 0);
                    } else {
                        visible = false;
                    }
                    Runnable runnable = mainActivity.hideOverlayTask;
                    // While the artwork shows, or a radio transition runs, the overlay is hidden
                    // and its pending hide is dropped. fastStartMode records whether the overlay
                    // was visible, and the next branch uses it.
                    if (visible) {
                        // The OR keeps an earlier true value, so a later call that finds the card
                        // already hidden does not clear the flag.
                        mainActivity.fastStartMode = mainActivity.fastStartMode
                                || mainActivity.channelCard.getVisibility() == View.VISIBLE;
                        mainActivity.channelCard.removeCallbacks(runnable);
                        mainActivity.channelCard.setVisibility(View.GONE);
                    } else if (mainActivity.fastStartMode) {
                        mainActivity.showInfoPanel();
                        mainActivity.channelCard.removeCallbacks(runnable);
                        // A new hide is posted 3000 ms ahead only when none is scheduled, the card
                        // is visible, and either there is no default status text or playback is
                        // ready. For example, with status text present and playback not ready, the
                        // card stays up with no timer.
                        if (!mainActivity.overlayScheduled
                                && mainActivity.channelCard.getVisibility() == View.VISIBLE
                                && (mainActivity.defaultStatusText.length() == 0
                                || !mainActivity.isPlaybackNotReady())) {
                            mainActivity.channelCard.postDelayed(runnable, 3000L);
                        }
                    }
                }
                break;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                if (!mainActivity.isFinishing()) {
                    mainActivity.displayState.refresh();
                    break;
                }
                break;
            }
            case 3: {
                AppUpdater updater = this.activity.appUpdater;
                // Id 3 starts the check only once. checking is set before the thread starts, so a
                // second run while it is in flight, or after checked is set, does nothing.
                if (!updater.checking && !updater.checked) {
                    updater.checking = true;
                    new Thread(new AnimationTicker(updater, 3), "update-check").start();
                }
                break;
            }
            case 4: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                if (!mainActivity.isFinishing()) {
                    // The playback session is built before the server, so it exists even when the
                    // server fails to start below.
                    mainActivity.playbackSession = new PlaybackSession(mainActivity);
                    try {
                        mainActivity.managementServer = new ManagementServer(
                                new RemoteControlApi(mainActivity)
                        );
                        // If start throws IOException, the seek controller and IP label steps are
                        // skipped and control goes to the catch.
                        mainActivity.managementServer.start();
                        if (mainActivity.isTvDevice()) {
                            // On TV devices the previous seek controller is closed before a new
                            // one is made for the management server's port, so the old one is not
                            // left running.
                            ServerSession seekController = mainActivity.seekController;
                            if (seekController != null) {
                                seekController.close();
                            }
                            mainActivity.seekController = new ServerSession(mainActivity.managementServer.getPort());
                            mainActivity.seekController.start();
                        }
                        mainActivity.updateLocalIpLabel();
                    } catch (IOException exception) {
                        // On failure the error is logged, an error message is shown in infoView2,
                        // and qrCodeView's text is cleared.
                        Log.e("MainActivity", "Unable to start management server", exception);
                        mainActivity.infoView2.setText(
                                "局域网管理服务启动失败：端口 9966-9975 均不可用"
                        );
                        mainActivity.qrCodeView.setText(null);
                    }
                }
                break;
            }
            case 5: {
                MainActivity mainActivity = this.activity;
                // Id 5 reloads the catalog only when automatic channel list updates are on.
                if (mainActivity.autoUpdateChannelList) {
                    mainActivity.startCatalogLoad(true);
                }
                break;
            }
            case 6: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                mainActivity.scheduleHideOverlay();
                break;
            }
            case 7: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                mainActivity.hideMouseCursor();
                break;
            }
            case 8: {
                MainActivity mainActivity = this.activity;
                // Id 8 clears the passthrough flag even while finishing. Only sending the card
                // info is skipped in that case.
                mainActivity.dolbyVisionPassthrough = false;
                if (!mainActivity.isFinishing()) {
                    mainActivity.sendChannelCardInfo();
                    break;
                }
                break;
            }
            case 9: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                if (!mainActivity.isFinishing()) {
                    mainActivity.displayState.refresh();
                    break;
                }
                break;
            }
            case 10: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                // Id 10 also skips when destroyed is set, not only when finishing.
                if (!mainActivity.isFinishing() && !mainActivity.destroyed) {
                    mainActivity.refreshSelection();
                    break;
                }
                break;
            }
            case 11: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                // These three steps run in a fixed order: playback info, then rendering, then the
                // card margin.
                mainActivity.updatePlaybackInfo();
                mainActivity.updateRendering();
                mainActivity.layoutChannelCardMargin();
                break;
            }
            case 12: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                mainActivity.updatePlaybackInfo();
                mainActivity.updateRendering();
                mainActivity.layoutChannelCardMargin();
                break;
            }
            case 13: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                mainActivity.refreshOverlays();
                break;
            }
            case 14: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                mainActivity.applyExtraGroupState();
                // With EPG enabled the overlay hide is rescheduled; otherwise any pending
                // overlayTimeoutTask is cancelled.
                if (mainActivity.epgEnabled2) {
                    mainActivity.scheduleHideOverlay();
                } else {
                    mainActivity.rootView.removeCallbacks(mainActivity.overlayTimeoutTask);
                }
                // The card is rebuilt from whatever title channelName shows at this moment.
                String channelTitle = mainActivity.channelName.getText().toString();
                mainActivity.updateChannelCard(channelTitle);
                break;
            }
            case 15: {
                MainActivity mainActivity = this.activity;
                DecelerateInterpolator decelerateinterpolator = MainActivity.DECELERATE_FAST;
                // Id 15 restarts the current channel with the current session.
                mainActivity.playChannel(
                        mainActivity.getCurrentChannel(), mainActivity.currentSession
                );
                break;
            }
            default: {
                MainActivity mainActivity = this.activity;
                PlaybackSession playbackSession = mainActivity.playbackSession;
                // Any other id stops playback, but only when a session exists and has a URL.
                if (playbackSession != null && playbackSession.hasUrl()) {
                    mainActivity.playbackSession.stop();
                }
                break;
            }
        }
    }
}
