package app.tv;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import support.Controller;
import support.LayoutUtils;
import support.OnKeyListener;
import support.OnPlaybackListener;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

// 主播放界面，负责屏显、手势和播放控制。
public final class MainActivity extends Activity implements PlaybackHost, OnPlaybackListener, OnKeyListener {
    public View switchHintView;
    public SiteCallback siteCallback;
    public boolean inputLocked;
    public PlayerStats playerStats;
    public ChannelGroup[] channelGroups;
    public int groupIndex;
    public View loadingView;
    public EpgStore epgStore;
    public long lastEpgUpdate;
    public int decoderIndex;
    public volatile String playerName;
    public CastReceiver castReceiver;
    public long lastKeyTime;
    public boolean showSpeed;
    public RecordSession recordSession;
    public NetworkMonitor networkMonitor;
    public SiteLoader siteLoader;
    public boolean autoRetry;
    public TextView clockView;
    public long lastSwitchTime;
    public TextView infoView;
    public volatile boolean stopRequested;
    public TextView tipView;
    public volatile AbstractMediaPlayer mediaPlayer;
    public volatile float volumeLevel;
    public TextView bitrateView;
    public long bufferStartTime;
    public long lastFrameTime;
    public long lastLoadTime;
    public boolean hasVideo;
    public TextView subtitleText;
    public boolean firstFrame;
    public ListView channelList;
    public boolean isPreparing;
    public int viewportWidth;
    public ListView channelList2;
    public int viewportHeight;
    public ListView epgList;
    public int sourceIndex;
    public volatile boolean fileMode;
    public long startTime;
    public volatile String clockLocation;
    public int pendingSwitchCount;
    public AudioArtworkView audioArtworkView;
    public String currentTitle;
    public int channelCount;
    public int pendingSwitchStep;
    public volatile boolean mediaSessionActive;
    public boolean showDate;
    public long pendingSwitchTime;
    public ChannelStore channelStore;
    public boolean paused;
    public long firstExitTime;
    public volatile boolean muted;
    public ChannelSourceAdapter epgAdapter;
    public boolean verticalSwipe;
    public volatile String hdrMode;
    public boolean horizontalSwipe;
    public volatile String technicalInfo;
    public boolean levelAdjust;
    public boolean overlayVisible;
    public View backNavigationPrompt;
    public boolean seekEnabled;
    public boolean pendingResume;
    public boolean audioOnly;
    public boolean seekDragging;
    public long lastTouchTime;
    public float downX;
    public float downY;
    public int touchSlop;
    public SeekGesture seekGesture;
    public boolean multiTouch;
    public boolean gestureStarted;
    public View rootView;
    public Controller controller;
    public volatile boolean reverseChannelKeys;
    public final GestureRouter gestureRouter = new GestureRouter();
    public final ActivityTaskRunner refreshTask = new ActivityTaskRunner(this, 11);
    public final ActivityTaskRunner hidePromptTask = new ActivityTaskRunner(this, 13);
    public final ActivityTaskRunner watchdogTask = new ActivityTaskRunner(this, 17);
    public long lastClockUpdate;
    public final ActivityTaskRunner osdTask;
    public int[] groupOffsets;
    public int selectedGroup;
    public final LinkedHashMap channelCache;
    public String lastGroupName;
    public int retryLimit;
    public long lastRetryTime;
    public int pendingSwitchIndex;
    public String pendingSwitchKey;
    public final LinkedHashMap sourceCache;
    public CountDownLatch initLatch;
    public String lastError;
    public volatile String castHostUrl;
    public volatile int subtitleSizePercent;
    public volatile String subtitlePosition;
    public volatile int subtitleOffsetPercent;
    public volatile String subtitleShadow;
    public float clockScale;
    public String epgUrl;
    public final ActivityTaskRunner switchHintTask;
    public final PlaybackHandler playbackHandler;

    // 在主线程更新频道分组，最多等待 5 秒。
    public final void applyChannelGroups(ChannelGroup[] groups, boolean select, boolean refresh) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(new ChannelGroupsUpdate(this, groups, refresh, select, latch));
        latch.await(5L, TimeUnit.SECONDS);
    }

    /**
     * This only runs with a skin active. Gravity 85 is BOTTOM|RIGHT, -2 is WRAP_CONTENT, and the
     * margins are 12 × viewportScale, so scale 1.5 gives 18 px.
     */
    public final void layoutBitrateView() {
        if (bitrateView != null && UiSkinManager.currentUi != null) {
            float scale = viewportScale();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bitrateView.getLayoutParams();
            layoutParams.width = -2;
            layoutParams.height = -2;
            layoutParams.gravity = 85;
            float margin = scale * 12.0F;
            layoutParams.rightMargin = Math.round(margin);
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = Math.round(margin);
            bitrateView.setLayoutParams(layoutParams);
        }
    }

    public final void onWheelScroll(int step) {
        if (isFinishing()) {
            return;
        }
        if (castHostUrl.length() > 0) {
            // While castHostUrl is non-empty, wheel steps become D-pad keys sent to the receiver:
            // DOWN (20) for positive steps and UP (19) otherwise, swapped when reverseChannelKeys
            // is set. castHostUrl must not be null here.
            forwardKeyToReceiver(step > 0 != reverseChannelKeys ? 20 : 19);
            return;
        }
        stepChannel(step);
    }

    public final int measureListItemHeight(ListView view) {
        if (view == epgList) {
            ChannelSourceAdapter adapter = this.epgAdapter;
            if (UiSkinManager.currentUi == null) {
                int cached = adapter.rowHeight;
                if (cached > 0) {
                    return cached;
                }
            }
            if (UiSkinManager.currentUi != null) {
                return adapter.measureRowHeight(view);
            }
            // Without a skin, the row height is rebuilt from item 0: vertical padding, one title
            // line, two subtitle lines and the subtitle's top margin. For example, padding 8 + 8,
            // title 30, subtitle 24 × 2 and margin 4 give 98.
            View itemView = adapter.getView(0, null, view);
            int height = itemView.getLayoutParams().height;
            if (UiSkinManager.currentUi == null) {
                CaptureQueue holder = (CaptureQueue) itemView.getTag();
                int topMargin = ((ViewGroup.MarginLayoutParams) holder.subtitle.getLayoutParams()).topMargin;
                int paddingTop = itemView.getPaddingTop();
                int padding = itemView.getPaddingBottom() + paddingTop;
                int titleHeight = holder.title.getLineHeight() + padding;
                int contentHeight = holder.subtitle.getLineHeight() * 2 + titleHeight + topMargin;
                height = com.tencent.bugly.crashreport.a_2.a(adapter.scaleFactor * 52.0F, adapter.textScale, contentHeight);
                // A changed height is cached and the adapter refreshed so rows re-lay out. Later
                // calls without a skin return the cache directly.
                if (adapter.rowHeight != height) {
                    adapter.rowHeight = height;
                    adapter.notifyDataSetChanged();
                }
            }
            return Math.max(1, height);
        }
        // For the two channel lists with a skin active, this returns the value
        // LayoutUtils.safeDivide gives for list height and row height, not a pixel height.
        if (view != channelList2 && view != channelList || UiSkinManager.currentUi == null) {
            if (view != channelList2 && view != channelList || view.getHeight() <= 0) {
                // Fallback order: first child's measured height, then the skin's item height
                // scaled, then 46 × baseScale.
                View childAt = view.getChildAt(0);
                if (childAt != null && childAt.getHeight() > 0) {
                    return childAt.getHeight();
                }
                if (UiSkinManager.currentUi != null) {
                    float itemHeight = LayoutUtils.heightForUiName(UiSkinManager.currentUi.uiName);
                    return Math.max(1, Math.round(viewportScale() * itemHeight));
                }
                return Math.max(1, Math.round(baseScale() * 46.0F));
            }
            int dividerHeight = view.getDividerHeight();
            int minHeight = Math.max(1, Math.round(baseScale() * 46.0F));
            return Math.max(1,
                    LayoutUtils.safeDivide(Math.max(1, view.getHeight() - view.getPaddingTop() * 2) + dividerHeight, minHeight + dividerHeight)
                    - dividerHeight);
        }
        float itemHeight = LayoutUtils.heightForUiName(UiSkinManager.currentUi.uiName);
        int rowHeight = Math.max(1, Math.round(viewportScale() * itemHeight));
        return LayoutUtils.safeDivide(view.getHeight(), rowHeight);
    }

    public final void resetPendingSwitch() {
        pendingSwitchCount = 0;
        pendingSwitchStep = 0;
        pendingSwitchTime = 0L;
        pendingSwitchKey = "";
        // -1 and "" mark that no switch is pending.
        pendingSwitchIndex = -1;
    }

    /**
     * Returns true only when the cover layer took over. Nothing changes when the view or channel
     * is null.
     */
    public final boolean showAudioCover(ChannelInfo2 channel) {
        if (audioArtworkView != null && channel != null && (audioOnly || isCurrentSource(channel, sourceIndex))) {
            // 纯音频时由黑胶封面层显示频道名。
            audioArtworkView.setPlaying(false);
            audioArtworkView.setCover(null);
            audioArtworkView.showLabel(resolveLabel(channel.label), true, null);
            return true;
        }
        return false;
    }

    // 手动位置时按百分比把字幕平移到父容器内的对应高度。
    public final void applySubtitleOffset() {
        if (subtitleText == null) {
            return;
        }
        float offset;
        if ("manual".equals(subtitlePosition)) {
            int parentHeight = ((View) subtitleText.getParent()).getHeight();
            int textHeight = subtitleText.getHeight();
            int percent = subtitleOffsetPercent;
            float range = Math.max(0, parentHeight - Math.max(0, textHeight));
            offset = Math.round(Math.max(0, Math.min(100, percent)) / 100.0F * range) - subtitleText.getTop();
        } else {
            offset = 0.0F;
        }
        subtitleText.setTranslationY(offset);
    }

    public final void layoutClockView(int width, int height) {
        if (clockView == null) {
            return;
        }
        // A non-positive size falls back to the display's pixel size.
        if (width <= 0 || height <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }
        Math.min(width, height);
        // Unit 2 is SP, so the clock follows the system font scale, which is 11 sp at clockScale
        // 1. The result is then applied in pixels (unit 0), and the bitrate view copies it.
        float textPx = TypedValue.applyDimension(2, clockScale * 11.0F, getResources().getDisplayMetrics());
        clockView.setMaxWidth(Integer.MAX_VALUE);
        TextView clock = clockView;
        int noMargin = 0;
        clock.setTextSize(0, textPx);
        TextView bitrate = bitrateView;
        if (bitrate != null) {
            bitrate.setTextSize(0, textPx);
            bitrateView.setTypeface(clockView.getTypeface());
            bitrateView.setTextScaleX(1.0F);
        }
        if (UiSkinManager.currentUi != null) {
            float scale = viewportScale();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) clockView.getLayoutParams();
            layoutParams.width = -2;
            layoutParams.height = -2;
            // In skin mode, any location other than "left" anchors top-right with a right margin.
            // In the other branch, a right margin is set only for exactly "right".
            layoutParams.gravity = ("left".equals(clockLocation) ? 3 : 5) | 0x30;
            float margin = scale * 12.0F;
            layoutParams.topMargin = Math.round(margin);
            layoutParams.leftMargin = "left".equals(clockLocation) ? Math.round(margin) : 0;
            layoutParams.rightMargin = !"left".equals(clockLocation) ? Math.round(margin) : noMargin;
            clockView.setLayoutParams(layoutParams);
            layoutOverlays(width, height);
            layoutBitrateView();
            updateClock();
            viewportWidth = width;
            viewportHeight = height;
            return;
        }
        // The shadow grows with the text and is added as padding. For example, textPx 40 gives
        // radius 3.6 and offset 1.8, and ceil(7.2) = 8 px is added to both width and height.
        float shadowRadius = Math.max(2.0F, textPx * 0.09F);
        float shadowOffset = Math.max(1.0F, textPx * 0.045F);
        clockView.setTextSize(0, textPx);
        // 0xE6000000 is black at alpha 230.
        clockView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, -436207616);
        Paint.FontMetrics fontMetrics = clockView.getPaint().getFontMetrics();
        // 按最长的日期时间文本预留宽度，避免走时引起抖动。
        int textWidth = (int) Math.ceil(clockView.getPaint().measureText("8888\u5e7488\u670888\u65e5 88:88:88 \u661f\u671f\u4e09"));
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) clockView.getLayoutParams();
        double shadowPadding = shadowRadius * 2.0F;
        layoutParams.width = textWidth + (int) Math.ceil(shadowPadding);
        layoutParams.height = textHeight + (int) Math.ceil(shadowPadding);
        layoutParams.gravity = ("left".equals(clockLocation) ? 3 : 5) | 0x30;
        float heightF = height;
        layoutParams.topMargin = com.tencent.bugly.crashreport.a_2.a(heightF, 0.01F, 4);
        layoutParams.leftMargin = "left".equals(clockLocation) ? com.tencent.bugly.crashreport.a_2.a(width, 0.01F, 6) : 0;
        layoutParams.rightMargin = "right".equals(clockLocation) ? com.tencent.bugly.crashreport.a_2.a(width, 0.01F, 6) : 0;
        // 19 and 21 are CENTER_VERTICAL with LEFT or RIGHT.
        clockView.setGravity("left".equals(clockLocation) ? 19 : 21);
        clockView.setLayoutParams(layoutParams);
        updateClock();
        if (infoView != null) {
            // The info text is 3% of the shorter side, clamped to 18..54 px and then scaled. For
            // example, 1920×1080 gives 32.4 px at scale 1.
            float infoPx = Math.max(18.0F, Math.min(54.0F, Math.min(width, height) * 0.03F)) * clockScale;
            float infoShadowRadius = Math.max(1.5F, infoPx * 0.09F);
            float infoShadowOffset = Math.max(1.0F, infoPx * 0.045F);
            infoView.setTextSize(0, infoPx);
            infoView.setShadowLayer(infoShadowRadius, infoShadowOffset, infoShadowOffset, -436207616);
            FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams) infoView.getLayoutParams();
            infoParams.width = -2;
            infoParams.height = -2;
            infoParams.leftMargin = com.tencent.bugly.crashreport.a_2.a(width, 0.01F, 8);
            infoParams.topMargin = com.tencent.bugly.crashreport.a_2.a(heightF, 0.0125F, 6);
            infoView.setLayoutParams(infoParams);
        }
        layoutOverlays(width, height);
        viewportWidth = width;
        viewportHeight = height;
        Log.i("MainActivity",
                "Video clock layout viewport=" + width + "x" + height + " textPx=" + Math.round(textPx) + " size="
                + layoutParams.width + "x" + layoutParams.height + " margins=" + layoutParams.rightMargin + ","
                + layoutParams.topMargin);
    }

    /**
     * While castHostUrl is non-empty, this throws instead of answering. A finishing activity gets
     * ok:false. A missing action counts as "move", and missing dx or dy count as 0.
     */
    public final String handleMouseCommand(JSONObject object) throws IOException, JSONException {
        if (castHostUrl.length() > 0) {
            throw new JSONException("\u5f53\u524d\u8bbe\u5907\u88ab\u63a5\u7ba1\uff0c\u8bf7\u52ff\u4f7f\u7528\u98de\u9f20");
        }
        if (isFinishing()) {
            return new JSONObject().put("ok", false).put("message", "\u7535\u89c6\u7aef\u5df2\u5173\u95ed").toString();
        }
        if ("move".equals(object.optString("action", "move"))) {
            moveCursor(mouseDelta((float) object.optDouble("dx", 0.0)), mouseDelta((float) object.optDouble("dy", 0.0)));
            return new JSONObject().put("ok", true).toString();
        }
        return handleMouseButton(object);
    }

    public final void loadSitePlugin(ChannelInfo2 channel, String script, int attempt) {
        showStatus("\u6b63\u5728\u6267\u884c\u5728\u7ebf\u7ad9\u70b9\u63d2\u4ef6");
        showMessageOnUi(channel.label, decorateStatus("\u6b63\u5728\u89e3\u6790\u7ad9\u70b9\u89c6\u9891\u6e90"));
        SiteLoader loader = siteLoader;
        String label = channel.label;
        String source = currentPlaySource();
        SiteCallback previous = siteCallback;
        String previousResult = previous == null ? "" : (String) previous.result;
        SiteCallback callback = new SiteCallback(this, channel, script);
        loader.invalidate();
        // The generation is read only after invalidate(), so the new task carries the value
        // invalidate left. The previous callback's result is passed along, or "" when there was
        // none.
        int generation = loader.generation;
        new Thread(new SiteLoadTask(loader, script, generation, attempt, label, source, previousResult, callback), "cjs-site-load").start();
    }

    public final void hideAndExit() {
        // The pending hide task is removed before hiding, so it cannot fire after exit. Visibility
        // 8 is GONE.
        backNavigationPrompt.removeCallbacks(hidePromptTask);
        backNavigationPrompt.setVisibility(8);
        View root = this.rootView;
        Bundle bundle = new Bundle();
        RemoteControlApi api = new RemoteControlApi(this);
        gestureRouter.dispatch(root, "exit", bundle, api);
    }

    public final void applySubtitleStyle() {
        if (subtitleText == null) {
            return;
        }
        // Size is a percentage of 28 sp, so 100 gives 28 sp and 150 gives 42 sp.
        float textSize = subtitleSizePercent * 28.0F / 100.0F;
        subtitleText.setTextSize(2, textSize);
        if ("none".equals(subtitleShadow)) {
            subtitleText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        } else if ("strong".equals(subtitleShadow)) {
            subtitleText.setShadowLayer(7.0F, 2.5F, 2.5F, -16777216);
        } else {
            subtitleText.setShadowLayer(4.0F, 2.0F, 2.0F, -16777216);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subtitleText.getLayoutParams();
        layoutParams.gravity = 1;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        int margin = Math.round(getResources().getDisplayMetrics().density * 52.0F);
        // The margin is 52 dp. "center" and "manual" are both centred vertically before the manual
        // offset applies. Any other value, null included, goes to the bottom.
        if ("top".equals(subtitlePosition)) {
            layoutParams.gravity |= 0x30;
            layoutParams.topMargin = margin;
        } else if (!"center".equals(subtitlePosition) && !"manual".equals(subtitlePosition)) {
            layoutParams.gravity |= 0x50;
            layoutParams.bottomMargin = margin;
        } else {
            layoutParams.gravity |= 0x10;
        }
        subtitleText.setLayoutParams(layoutParams);
        applySubtitleOffset();
    }

    /**
     * An open overlay is closed first. Otherwise the back prompt is hidden, firstExitTime is
     * cleared, and the home or menu opens.
     */
    public final void handleBack() {
        if (overlayVisible) {
            lastKeyTime = 0L;
            resetState();
            rootView.requestFocus();
            return;
        }
        backNavigationPrompt.removeCallbacks(hidePromptTask);
        backNavigationPrompt.setVisibility(8);
        firstExitTime = 0L;
        openHomeOrMenu();
    }

    // 触摸手势：纵向滑动换台或调节，横向滑动换源，点击切换控制层；开启拖动进度时交给进度手势。
    public final void handleDrag(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            if (seekDragging) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(3);
                this.seekGesture.onTouch(cancel);
                cancel.recycle();
            } else if (!seekEnabled && (horizontalSwipe || this.verticalSwipe && !levelAdjust)) {
                resetSwipePreview();
            }
            endGesture();
            multiTouch = true;
            return;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        float absDx = Math.abs(dx);
        float absDy = Math.abs(dy);
        boolean vertical = this.verticalSwipe;
        if (!vertical && !horizontalSwipe && absDy > touchSlop && absDy > absDx * 1.25F) {
            this.verticalSwipe = true;
        } else if (!vertical && !horizontalSwipe && absDx > touchSlop && absDx > 1.25F * absDy) {
            horizontalSwipe = true;
        }
        if (seekEnabled && (this.verticalSwipe || horizontalSwipe)) {
            if (!seekDragging) {
                showSeekBar();
                SeekGesture gesture = this.seekGesture;
                if (gesture == null || !gesture.isActive()) {
                    endGesture();
                    return;
                }
                // Synthesizes an ACTION_DOWN (0) at the original touch point, so the seek gesture
                // starts from where the finger landed and not from mid-drag.
                MotionEvent down = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), 0, downX, downY, 0);
                this.seekGesture.onTouch(down);
                down.recycle();
                seekDragging = true;
            }
            this.seekGesture.onTouch(event);
            if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
                endGesture();
                return;
            }
        } else {
            int actionMasked = event.getActionMasked();
            float direction = 1.0F;
            if (actionMasked == 1) {
                boolean verticalNow = this.verticalSwipe;
                if (verticalNow && levelAdjust) {
                    adjustLevel(dy);
                } else {
                    int sourceStep = -1;
                    if (verticalNow) {
                        // A swipe commits only past the larger of 7× slop and 17% of the root
                        // height. For example, slop 16 on a 1080 px root gives max(112, 183.6) =
                        // 183.6 px. Swiping up (dy < 0) steps the channel +1 and animates with
                        // direction -1.
                        if (absDy >= Math.max(touchSlop * 7.0F, this.rootView.getHeight() * 0.17F)) {
                            int channelStep;
                            if (dy < 0.0F) {
                                channelStep = 1;
                            } else {
                                channelStep = -1;
                            }
                            if (dy < 0.0F) {
                                direction = -1.0F;
                            }
                            if (!inputLocked) {
                                if (epgList.hasFocus()) {
                                    int selectedItemPosition = epgList.getSelectedItemPosition();
                                    int current = selectedItemPosition == -1 ? Math.max(0, epgAdapter.selectedIndex()) : selectedItemPosition;
                                    int target = Math.max(0, Math.min(epgAdapter.items.size() - 1, current + channelStep));
                                    if (target >= 0) {
                                        epgList.setSelection(target);
                                    }
                                } else {
                                    boolean panelVisible = isChannelPanelVisible();
                                    ActivityTaskRunner task = switchHintTask;
                                    if (panelVisible) {
                                        stepChannel(channelStep);
                                        switchHintView.removeCallbacks(task);
                                        task.run();
                                    } else {
                                        animateSwitch(0.0F, direction);
                                        stepChannel(channelStep);
                                        switchHintView.removeCallbacks(task);
                                        task.run();
                                    }
                                }
                            }
                        } else {
                            resetSwipePreview();
                        }
                    } else if (horizontalSwipe) {
                        // The horizontal threshold uses 16% of the width, so 1920 px gives 307.2
                        // px. Swiping left picks source step +1 and anything else picks -1. A
                        // channel with at most one source shows a message and does not switch.
                        if (absDx >= Math.max(touchSlop * 7.0F, this.rootView.getWidth() * 0.16F)) {
                            if (dx < 0.0F) {
                                sourceStep = 1;
                            }
                            if (dx < 0.0F) {
                                direction = -1.0F;
                            }
                            if (!inputLocked) {
                                if (getCurrentChannel().sources.length <= 1) {
                                    resetSwipePreview();
                                    showMessageOnUi(getCurrentChannel().label,
                                            "\u5f53\u524d\u9891\u9053\u6ca1\u6709\u53ef\u5207\u6362\u7684\u5907\u7528\u6e90");
                                } else {
                                    animateSwitch(direction, 0.0F);
                                    switchSource(sourceStep, false, "", false);
                                }
                            }
                        } else {
                            resetSwipePreview();
                        }
                    } else if (Math.max(absDx, absDy) <= touchSlop * 1.5F) {
                        if (!audioOnly && hasVideo && mediaPlayer != null && downX >= this.rootView.getWidth() * 0.25F
                                && downX <= this.rootView.getWidth() * 0.75F) {
                            showSeekBar();
                        } else if (levelAdjust) {
                            finishLevelAdjust(false);
                        } else if (UiSkinManager.currentUi != null) {
                            showMenu();
                        } else {
                            updateLayoutMode();
                        }
                    }
                }
                endGesture();
                return;
            }
            if (actionMasked != 2) {
                if (actionMasked == 3) {
                    if (this.verticalSwipe && !levelAdjust || horizontalSwipe) {
                        resetSwipePreview();
                    }
                    endGesture();
                    return;
                }
            } else {
                boolean verticalNow = this.verticalSwipe;
                if (verticalNow && levelAdjust) {
                    adjustLevel(dy);
                    return;
                }
                if (verticalNow) {
                    // The preview follows the finger as a fraction of the root size. Math.max(1,
                    // …) keeps the divisor non-zero before layout.
                    previewSwipe(0.0F, swipeFraction(dy, Math.max(1.0F, this.rootView.getHeight())));
                    return;
                }
                if (horizontalSwipe) {
                    previewSwipe(swipeFraction(dx, Math.max(1.0F, this.rootView.getWidth())), 0.0F);
                }
            }
        }
    }
}
