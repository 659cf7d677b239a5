/*
 * Bundles many small MainActivity jobs into one Runnable so each can be posted to a view's queue,
 * with the constructor's kind choosing the branch in run. Most branches read and write
 * MainActivity fields directly and call its methods. Kinds 1, 7, 10, 12 and 26, and the first pass
 * of kind 2, re-post themselves to form polling loops. Each loop stops once its guard condition no
 * longer holds. Kinds 0 and 11 share the overlayScheduled flag: kind 0 clears it, and kind 11
 * hides the channel card only while it is clear.
 */
package app.tv;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import xiao.bu.tv.radio.RadioUi;

/**
 * Kinds 0 to 28 each have their own branch. Any other value falls to the default branch.
 */
public final class ActivityTaskRunner implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityTaskRunner(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Ends a channel switch. It clears the flag that blocks kind 11, lets the radio
            // artwork finish its switch animation, hides the progress view and re-arms the
            // auto-hide timer.
            case 0: {
                MainActivity a = activity;
                a.overlayScheduled = false;
                if (a.audioArtworkView != null) {
                    RadioUi ui = a.audioArtworkView.ui;
                    if (ui != null) {
                        ui.finishChannelSwitch();
                    }
                }
                // Any pending hide is removed before a new one is posted, so only one hide is ever
                // queued.
                a.channelProgress.setVisibility(View.INVISIBLE);
                a.channelCard.removeCallbacks(a.hideOverlayTask);
                // A visible overlay is hidden after 3 s only when there is no default status text or
                // playback is not idle. Otherwise it stays up.
                if (a.channelCard.getVisibility() == View.VISIBLE && (a.defaultStatusText.length() == 0 || !a.isPlaybackNotReady())) {
                    a.channelCard.postDelayed(a.hideOverlayTask, 3000L);
                }
                break;
            }
            // Watchdog for a held mouse button, where cursorLastActivity is an uptimeMillis stamp.
            // If the cursor was active less than 15 s ago, it re-posts for the rest of the window:
            // 4000 ms stale waits 11000 ms. After 15 s of no activity it releases the button. The
            // loop ends once the button is no longer held or rootView is null.
            case 1: {
                MainActivity a = activity;
                if (a.mouseButtonHeld && a.rootView != null) {
                    long staleMs = SystemClock.uptimeMillis() - a.cursorLastActivity;
                    if (staleMs < 15000L) {
                        a.rootView.postDelayed(this, 15000L - staleMs);
                    } else {
                        a.releaseMouseButton(true);
                    }
                }
                break;
            }
            case 2: {
                MainActivity a = activity;
                // Nothing happens unless gestureLocked is set, and that also ends the two-pass
                // sequence.
                if (a.gestureLocked) {
                    // Runs in two passes. The first pass slides the views back to zero over 200 ms
                    // and re-posts itself 210 ms later. The second pass, with edgeTouchActive
                    // already set, ends the swipe preview after the animation has ended.
                    if (!a.edgeTouchActive) {
                        a.edgeTouchActive = true;
                        // The frame is covered only while the active source still belongs to the
                        // current session. surfaceSession records which session it belongs to.
                        if (a.offsetSession == a.currentSession) {
                            MainActivity a2 = activity;
                            if (!a2.firstFrameRendered && !a2.audioOnly
                                    && a2.videoView.getVisibility() == View.VISIBLE
                                    && (a2.webSourceView == null || !a2.webSourceView.isPageOpen())) {
                                a2.videoView.setFrameCovered(true);
                                a2.surfaceSession = a2.currentSession;
                            }
                        }
                        MainActivity a2 = activity;
                        // swipeStartX and swipeStartY are fractions of the root view's size. With
                        // 0.5 on a 1920 px wide root, the video starts at -960 px and then
                        // animates back to 0.
                        a2.setVideoTranslation(-a2.swipeStartX * a2.rootView.getWidth(),
                                -a2.swipeStartY * a2.rootView.getHeight());
                        DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                        MainActivity.animateTranslation(a2.videoView, 0f, 0f, 200L, DECELERATE_FAST);
                        MainActivity.animateTranslation(a2.webSourceView, 0f, 0f, 200L, DECELERATE_FAST);
                        // 210 ms is just past the 200 ms animation, so the second pass runs after
                        // the views have settled.
                        a2.channelCard.postDelayed(this, 210L);
                    } else {
                        a.endSwipePreview();
                    }
                }
                break;
            }
            case 3: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                // Kind 3 scrolls the wheel by -1 and kind 4 by +1.
                activity.onWheelScroll(-1);
                break;
            }
            case 4: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.onWheelScroll(1);
                break;
            }
            case 5: {
                MainActivity a = activity;
                // Re-applies UI scale for the current root size, then re-lays the channel card and
                // subtitle offset. Kinds 6 and 18 do only the scaling step.
                a.applyUiScale(a.rootView.getWidth(), a.rootView.getHeight(), true);
                a.layoutChannelCard();
                a.applySubtitleOffset();
                break;
            }
            case 6: {
                MainActivity a = activity;
                a.applyUiScale(a.rootView.getWidth(), a.rootView.getHeight(), true);
                break;
            }
            case 7: {
                MainActivity a = activity;
                // When the activity is finishing, rootView is null or no cast host URL is set, the
                // poll stops without re-posting.
                if (a.rootView != null && !a.isFinishing() && activity.castHostUrl.length() > 0) {
                    // sessionAnchorTime holds an elapsedRealtime stamp. The message is shown once the stamp
                    // is at least 3000 ms old. Otherwise this re-polls for the remaining time, but
                    // never sooner than 250 ms: a stamp 2900 ms old waits 250 ms, not 100. A stamp
                    // of 0 or less keeps polling every 3000 ms.
                    long ageMs = SystemClock.elapsedRealtime() - activity.sessionAnchorTime;
                    if (activity.sessionAnchorTime > 0L && ageMs >= 3000L) {
                        // Once the stamp is 3 s old, the remote catalog is abandoned with a fixed
                        // status message.
                        MainActivity.abandonRemoteCatalog(activity, "接管端已断开，已恢复本机频道");
                    } else {
                        long targetPause = activity.sessionAnchorTime > 0L ? 3000L - ageMs : 3000L;
                        activity.rootView.postDelayed(this, Math.max(250L, targetPause));
                    }
                }
                break;
            }
            case 8: {
                MainActivity a = activity;
                // End of the slide-back posted by restoreSlidePosition: clears its in-progress flag.
                a.autoHidePending = false;
                if (a.isArtworkPresenting()) {
                    RadioUi ui = a.audioArtworkView.ui;
                    // The artwork slide is reset only when no RadioUi transition is running, so a
                    // running transition is not cut short.
                    if (ui == null || !ui.isTransitionRunning()) {
                        RadioUi ui2 = a.audioArtworkView.ui;
                        if (ui2 != null) {
                            ui2.resetSlide();
                        }
                    }
                }
                if (a.videoView != null) {
                    // Cancelling first stops a running animator from overwriting the reset
                    // translation and alpha on later frames.
                    a.videoView.animate().cancel();
                    a.videoView.setTranslationX(0f);
                    a.videoView.setTranslationY(0f);
                    a.videoView.setAlpha(1f);
                }
                if (a.webSourceView != null) {
                    a.webSourceView.animate().cancel();
                    a.webSourceView.setTranslationX(0f);
                    a.webSourceView.setTranslationY(0f);
                    a.webSourceView.setAlpha(1f);
                    break;
                }
                break;
            }
            case 9: {
                MainActivity a = activity;
                // Consumes a pending group and channel pair held in cursorIndex and
                // episodePlayingIndex. Both are reset to -1 before validation, so a request is
                // handled at most once, even when it is rejected.
                int pendingGroup = a.cursorIndex;
                int pendingChannel = a.episodePlayingIndex;
                a.cursorIndex = -1;
                a.episodePlayingIndex = -1;
                // Requires a group index inside groupList and a non-negative channel. wrapChannelIndex
                // maps the channel onto an entry that exists in streams.
                if (pendingGroup >= 0 && pendingGroup < ChannelGuide.groupList.length && pendingChannel >= 0) {
                    ChannelInfo2[] streams = ChannelGuide.groupList[pendingGroup].channels;
                    if (streams == null || streams.length == 0) {
                        Log.w("MainActivity", "Ignoring channel switch because group is empty index=" + pendingGroup);
                    } else {
                        int nearestChannelIndex = ChannelGuide.wrapChannelIndex(streams, pendingChannel);
                        // A switch happens when either the group or the resolved channel differs.
                        // For example, pending group 2, channel 5 while group 2, channel 5 already
                        // plays takes the else branch.
                        if (pendingGroup != activity.channelGroupIndex
                                || nearestChannelIndex != activity.channelIndex) {
                            activity.channelGroupIndex = pendingGroup;
                            activity.switchDirection = activity.switchDirection;
                            // As the phone's and the bar's play (RemoteControlApi.onProgress): an open
                            // page or its sniffed stream is left first.
                            activity.resetSession();
                            // The resolved channel always starts on source 0.
                            activity.selectSource(nearestChannelIndex, 0);
                        } else {
                            // The resolved channel is already playing, so no new source is
                            // selected. The slide is restored and the name is shown with a status
                            // that depends on prepared.
                            a.endSwipePreview();
                            if (activity.isArtworkPresenting()) {
                                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                                RadioUi ui = activity.audioArtworkView.ui;
                                if (ui != null) {
                                    // The artwork slides back over 180 ms with a fresh default
                                    // decelerate curve.
                                    ui.restoreSlide(180L, interpolator);
                                }
                            }
                            activity.showMessage(streams[nearestChannelIndex].name,
                                    activity.prepared ? "直播播放中" : "正在准备直播");
                        }
                    }
                }
                break;
            }
            case 10: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                // Refreshes playback info once a second while a mediaPlayer exists. A null player
                // ends the loop after one last update.
                activity.updatePlaybackInfo();
                if (activity.mediaPlayer != null) {
                    activity.rootView.postDelayed(this, 1000L);
                }
                break;
            }
            case 11: {
                MainActivity a = activity;
                if (!a.overlayScheduled) {
                    // Nothing is hidden while overlayScheduled is set, and kind 0 clears that flag.
                    a.channelCard.setVisibility(View.GONE);
                }
                break;
            }
            case 12: {
                MainActivity a = activity;
                // Skipped entirely while the channel menu is open. While the pointer hovers or the
                // mouse button is held, the call is pushed back 5 s at a time.
                if (!a.channelMenuOpen) {
                    if (a.hovering || a.mouseButtonHeld) {
                        a.listPanel.postDelayed(this, 5000L);
                    } else {
                        a.setChannelPanelVisible(true);
                    }
                }
                break;
            }
            case 13: {
                MainActivity a = activity;
                // Dismisses the back-navigation prompt and zeroes every back-press stamp and
                // counter, so the next back press starts a fresh sequence. The prompt labels go
                // back to their default strings and focus returns to the root view.
                a.backNavigationPrompt.setVisibility(View.GONE);
                a.firstExitTime = 0L;
                a.lastWebBackTime = 0L;
                a.lastBackTime = 0L;
                a.backPressCount = 0;
                a.closeWebPrompt = false;
                if (a.backPromptText != null) {
                    a.backPromptText.setText(R.string.back_navigation_prompt);
                }
                if (a.backPromptOk != null) {
                    a.backPromptOk.setText(R.string.confirm);
                }
                a.rootView.requestFocus();
                break;
            }
            case 14: {
                MainActivity a = activity;
                // Only when syncControllerChannel returns true are the current channel and source
                // re-selected and the panel call made.
                if (MainActivity.syncControllerChannel(a)) {
                    a.selectSource(a.channelIndex, a.sourceIndex);
                    a.setChannelPanelVisible(true);
                    break;
                }
                break;
            }
            case 15: {
                MainActivity a = activity;
                // Runs cursorUpdateTask now and removes its queued copy, so it does not run twice.
                a.rootView.removeCallbacks(a.cursorUpdateTask);
                a.cursorUpdateTask.run();
                int[] onScreenLocation = new int[2];
                a.rootView.getLocationOnScreen(onScreenLocation);
                // The cursor position is relative to rootView, so the root's screen location is
                // added to it. A root at (0, 40) with the cursor at (100, 200) gives raw (100,
                // 240).
                a.cursorView.syncPosition();
                float rawX = onScreenLocation[0] + a.cursorView.cursorX;
                a.cursorView.syncPosition();
                float rawY = onScreenLocation[1] + a.cursorView.cursorY;
                // Chooses between a native click through activateCursor and a synthetic clickAt at
                // the same screen point.
                if (a.webSourceView.shouldClickNatively(rawX, rawY)) {
                    a.releaseMouseButton(true);
                    // pageSize is 2 only during the native click. The finally block sets it
                    // back to 1 even if performClick throws. The click is skipped while the mouse
                    // button is held.
                    a.pageSize = 2;
                    try {
                        if (!a.mouseButtonHeld) {
                            a.activateCursor();
                            a.releaseMouseButton(false);
                        }
                    } finally {
                        a.pageSize = 1;
                    }
                } else {
                    a.webSourceView.clickAt(rawX, rawY);
                }
                a.raiseFlyMouseCursor();
                break;
            }
            case 16: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                // Video settings go to the main view and, when present, to the swipe preview view.
                // Subtitles are restyled and overlays rebuilt after that.
                activity.applyVideoSettings(activity.videoView);
                if (activity.swipeVideoView != null) {
                    activity.applyVideoSettings(activity.swipeVideoView);
                }
                activity.applySubtitleStyle();
                activity.refreshOverlays();
                activity.rebuildOverlayLayout();
                break;
            }
            case 17: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.jumpToChannelNumber();
                break;
            }
            case 18: {
                MainActivity a = activity;
                a.applyUiScale(a.rootView.getWidth(), a.rootView.getHeight(), true);
                break;
            }
            case 19: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.refreshOverlays();
                break;
            }
            case 20: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.updateRendering();
                break;
            }
            case 21: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.rebuildOverlayLayout();
                break;
            }
            case 22: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.refreshOverlays();
                break;
            }
            case 23: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.refreshOverlays();
                break;
            }
            case 24: {
                DecelerateInterpolator DECELERATE_FAST = MainActivity.DECELERATE_FAST;
                activity.toggleCursorVisibility();
                break;
            }
            case 25: {
                MainActivity a = activity;
                // A target is built only when none is stored yet, so one left by an earlier claim
                // is kept.
                if (a.pendingTarget == null) {
                    PlaybackTarget pending = null;
                    ChannelGroup[] groups = ChannelGuide.groupList;
                    if (groups != null && a.channelGroupIndex >= 0 && a.channelGroupIndex < groups.length) {
                        ChannelGroup grp = groups[a.channelGroupIndex];
                        if (grp != null && grp.channels != null && grp.channels.length != 0) {
                            // The channel index is wrapped into range. The target then holds just
                            // that channel in a single-entry group, together with the current
                            // source index.
                            int playIdx = ChannelGuide.wrapChannelIndex(grp.channels, a.channelIndex);
                            ChannelInfo2 channel = grp.channels[playIdx];
                            String source = grp.name;
                            int sourceIdx = MainActivity.resolveSourceIndex(grp, channel);
                            // Type 4 groups carry their display name before the unit separator
                            if (grp.type == 4 && channel.favoriteKey != null) {
                                int iIdx = channel.favoriteKey.indexOf('\u001f');
                                // iIdx > 0 requires a non-empty name before the separator. A key
                                // that starts with the separator, or has none, keeps the group
                                // name.
                                if (iIdx > 0) {
                                    source = channel.favoriteKey.substring(0, iIdx);
                                }
                            }
                            ChannelGroup single = new ChannelGroup(sourceIdx, source, new ChannelInfo2[] { channel });
                            pending = new PlaybackTarget(single, a.sourceIndex);
                        }
                    }
                    a.pendingTarget = pending;
                }
                // Incrementing currentSession makes the session comparisons in kind 2 fail for
                // anything recorded before this claim.
                a.currentSession++;
                // Then every playback path is torn down in turn: pending switch, catch-up,
                // selection, player, stats player, remote helper, site loader, session, web page
                // and playlist.
                a.cancelPendingSwitch();
                a.catchupChannel = -1;
                a.resetPendingSelection();
                a.stopPlayback(false);
                if (a.activeStatsPlayer != null) {
                    a.activeStatsPlayer.close();
                    a.activeStatsPlayer = null;
                }
                if (a.remoteHelper != null) {
                    a.remoteHelper.stop();
                }
                if (a.siteLoader != null) {
                    a.siteLoader.invalidate();
                }
                if (a.playbackSession != null) {
                    a.playbackSession.stop();
                }
                if (a.webSourceView != null) {
                    a.webSourceView.close();
                }
                a.clearPlaylist();
                a.releasePlayer();
                a.clearErrorOnUi();
                a.setChannelPanelVisible(true);
                Log.i("MainActivity", "Receiver claim: stopped previous playback and web page");
                a.hideWebPanel();
                // ManagementActivity is notified only after the local teardown above has run.
                ManagementActivity.onReceiverClaimed();
                break;
            }
            case 26: {
                MainActivity a = activity;
                // The clock loop runs only while the date or the playback position display is on.
                // Turning both off ends it after this pass. Each pass re-posts for the rest of the
                // current second: at x.350 s the delay is 650 ms.
                if (a.showDate || a.showPlaybackPosition) {
                    Date now = new Date();
                    if (a.showDate) {
                        TextView clockLabel = a.clockView;
                        String pattern;
                        // Any dateTimeFormat value other than these four, null included, uses the
                        // date-first pattern. Locale.CHINA sets the weekday names.
                        if ("time_only".equals(a.dateTimeFormat)) {
                            pattern = "HH:mm:ss";
                        } else if ("time_week".equals(a.dateTimeFormat)) {
                            pattern = "HH:mm:ss EEEE";
                        } else if ("time_date_week".equals(a.dateTimeFormat)) {
                            pattern = "HH:mm:ss yyyy年MM月dd日 EEEE";
                        } else if ("week_date_time".equals(a.dateTimeFormat)) {
                            pattern = "EEEE yyyy年MM月dd日 HH:mm:ss";
                        } else {
                            pattern = "yyyy年MM月dd日 HH:mm:ss EEEE";
                        }
                        clockLabel.setText(new SimpleDateFormat(pattern, Locale.CHINA).format(now));
                    }
                    a.updateSeekLabel();
                    if (UiSkinManager.currentUi != null && "ui4".equals(UiSkinManager.currentUi.name) && a.channelCard.getVisibility() == View.VISIBLE) {
                        a.sendChannelCardInfo();
                    }
                    // Re-post aligned to the next full second
                    a.rootView.postDelayed(this, 1000L - System.currentTimeMillis() % 1000L);
                }
                break;
            }
            case 27: {
                // Defers a SurfaceReplayTask built from this runner with code 17 by 500 ms.
                activity.rootView.postDelayed(new SurfaceReplayTask(this, 17), 500L);
                break;
            }
            case 28: {
                MainActivity a = activity;
                // Restarts the current channel from source 0.
                a.selectSource(a.channelIndex, 0);
                break;
            }
            default: {
                // Any kind without its own case asks PermissionHelper for storage read permission.
                PermissionHelper.requestNetworkPermissions(activity,
                        new String[] { "android.permission.READ_EXTERNAL_STORAGE" });
                break;
            }
        }
    }
}
