/*
 * Feeds an Android list with a channel's program guide rows. setData filters and deduplicates the
 * incoming programs against the catch-up window and today, keeps the result in cache, then
 * notifies the list. getView draws each row through the active UiSkinManager skin (buildRow), or
 * through the built-in item_epg_program layout when no skin is set or the skin throws. Both paths
 * use buildTitle for the live or replay prefix, format the time range the same way, and highlight
 * the program whose span contains the current time.
 */
package app.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class EpgProgramAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final float density;
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Result of the last setData call, reused only when the same list instance, the same day start
     * and the same window length come in again, so repeated calls within a day skip refiltering.
     */
    public final hideOverlayTask cache =
            new hideOverlayTask();
    /**
     * Never null: starts empty, and setData replaces it with the filtered list or an empty one.
     */
    public List<TimeSpan> programs = Collections.emptyList();
    public final TrackInfoWrapper listener;
    public ChannelInfo2 channelFilter;

    public EpgProgramAdapter(MainActivity owner, TrackInfoWrapper listener) {
        inflater = LayoutInflater.from(owner);
        this.listener = listener;
        density = owner.getResources().getDisplayMetrics().density;
    }

    /**
     * A null channel gives a zero-day window, so only programs that overlap today are kept.
     */
    public final void setData(List<TimeSpan> programs, ChannelInfo2 channel) {
        List<TimeSpan> list = programs;
        channelFilter = channel;
        double days = channel == null ? 0 : channel.catchupDays();
        hideOverlayTask cache = this.cache;
        long dayStart = TimeUtil.startOfDay(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = calendar.getTimeInMillis();
        // The source list is compared by identity, not contents: a list changed in place keeps the
        // old filtered result until the day or the window length changes.
        if (cache.source == programs && cache.dayStart == dayStart && cache.windowDays == days) {
            list = cache.filtered;
        } else {
            if (programs != null && !programs.isEmpty()) {
                // 只保留回看窗口到今天结束之间的节目，并去掉重复项
                HashSet<ProgramKey> seen = new HashSet<>();
                ArrayList<TimeSpan> kept = new ArrayList<>();
                for (TimeSpan program : programs) {
                    // 8.64E07 is the number of milliseconds in a day; with days = 2 a program is
                    // kept if it ends after midnight two days before today and starts before
                    // tomorrow's midnight. seen.add runs last, so only programs inside the window
                    // are recorded as seen.
                    if (program.endMs > dayStart - (long) (days * 8.64E07) && program.startMs < dayEnd
                            && seen.add(new ProgramKey(program))) {
                        kept.add(program);
                    }
                }
                // When nothing was dropped, the caller's list is used as it is, without copying.
                if (kept.size() != programs.size()) {
                    list = Collections.unmodifiableList(kept);
                }
            } else {
                list = Collections.emptyList();
            }
            cache.source = programs;
            cache.dayStart = dayStart;
            cache.windowDays = days;
            cache.filtered = list;
        }
        this.programs = list;
        notifyDataSetChanged();
    }

    /**
     * Scale used by getView for every row, and by buildRow when the context is not a
     * PlaybackListener; 1 means unscaled.
     */
    public float textScale = 1f;
    /**
     * Row height in pixels forced on built-in rows when positive; 0 leaves the layout height
     * alone.
     */
    public int fixedHeight;

    public final SimpleDateFormat fullDateFormat =
            new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    /**
     * Linear scan for the first program whose span holds now; falls back to row 0 when none does,
     * and returns -1 only for an empty list.
     */
    public final int currentIndex() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < programs.size(); i++) {
            if (getItem(i).contains(now)) return i;
        }
        return programs.isEmpty() ? -1 : 0;
    }

    @Override
    public final int getCount() {
        return programs.size();
    }

    @Override
    public final TimeSpan getItem(int position) {
        // Out-of-range positions give null, which both render paths draw as a blank row.
        return position >= 0 && position < programs.size() ? programs.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // On a skin failure, fallbackToBuiltin is called and the recycled view is dropped, because
        // it may be a skin-built view; the built-in path below then draws the row.
        if (UiSkinManager.currentUi != null) {
            try {
                return buildRow(position, convertView, parent);
            } catch (RuntimeException | LinkageError error) {
                UiSkinManager.fallbackToBuiltin(inflater.getContext(), error);
                convertView = null;
            }
        }
        TextPair holder;
        View view;
        // A recycled view is reused only if it carries a TextPair holder; views from the skin path
        // carry PlaybackParams instead, so they are replaced by a freshly inflated one.
        if (convertView == null || !(convertView.getTag() instanceof TextPair)) {
            view = inflater.inflate(R.layout.item_epg_program, parent, false);
            holder = new TextPair();
            holder.primaryLabel = view.findViewById(R.id.epg_program_time);
            holder.secondaryLabel = view.findViewById(R.id.epg_program_title);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TextPair) convertView.getTag();
        }

        // 按缩放比例调整行视图
        listener.applyScaleToView(view, textScale);
        if (fixedHeight > 0) {
            view.getLayoutParams().height = fixedHeight;
        }
        // 行最小高度按缩放比例放大
        view.setMinimumHeight(Math.round(density * 52f * textScale));

        TimeSpan program = getItem(position);
        if (program == null) {
            holder.primaryLabel.setText("");
            holder.secondaryLabel.setText("");
            // Blank rows are reset to the normal background and deactivated, so a recycled
            // highlighted row does not keep its highlight.
            view.setBackgroundResource(R.drawable.epg_program_background);
            view.setActivated(false);
            holder.primaryLabel.setActivated(false);
            holder.secondaryLabel.setActivated(false);
            return view;
        }

        // 今天之前开始的节目带上日期
        SimpleDateFormat fmt = program.startMs < TimeUtil.startOfDay(System.currentTimeMillis())
                ? fullDateFormat : timeFormat;
        holder.primaryLabel.setText(fmt.format(new Date(program.startMs))
                + "–" + timeFormat.format(new Date(program.endMs)));
        long now = System.currentTimeMillis();
        holder.secondaryLabel.setText(buildTitle(program, now));

        // The activated state on the row and both labels selects the entries of the color state
        // list set below.
        boolean current = program.contains(System.currentTimeMillis());
        view.setBackgroundResource(current ? R.drawable.epg_program_current_background : R.drawable.epg_program_background);
        view.setActivated(current);
        holder.primaryLabel.setActivated(current);
        holder.secondaryLabel.setActivated(current);
        holder.primaryLabel.setTextColor(parent.getResources().getColorStateList(R.color.epg_program_time_text));
        view.refreshDrawableState();
        return view;
    }

    /**
     * Adds a marker only for channels with catch-up days: live when now lies inside the program,
     * replay when any non-null source reports the span as within its window, otherwise the bare
     * title.
     */
    public final String buildTitle(TimeSpan program, long now) {
        String prefix = "";
        if (channelFilter != null && channelFilter.catchupDays() > 0) {
            // 存在非空来源且全部不可用时不加前缀
            boolean allUnavailable = false;
            // allUnavailable ends true only if at least one non-null source exists and none is
            // enabled; an enabled source resets it and stops the scan.
            for (CatchupSource source : channelFilter.catchupSources()) {
                if (source == null) continue;
                if (source.isEnabled()) { allUnavailable = false; break; }
                allUnavailable = true;
            }
            if (!allUnavailable) {
                if (program.contains(now)) {
                    prefix = "直播 · ";
                } else {
                    boolean replay = false;
                    for (CatchupSource source : channelFilter.catchupSources()) {
                        if (source != null && source.isWithinCatchupWindow(program.startMs, program.endMs, now)) {
                            replay = true; break;
                        }
                    }
                    if (replay) prefix = "回看 · ";
                }
            }
        }
        return prefix + program.title;
    }

    /**
     * Row height for the skin path: the scaled minimum when the list has no usable height yet,
     * otherwise evenItemSize over the usable height, with the divider added to both arguments and
     * removed from the result, never below 1.
     */
    public final int computeRowHeight(ListView lv) {
        String skinId = UiSkinManager.currentUi.name;
        float rowScale = inflater.getContext() instanceof PlayerCallbacks.OnPlaybackListener
                ? ((MainActivity) inflater.getContext()).uiScaleFactor
                : textScale;
        // 按缩放比例计算的单行高度
        int minItemHeight = com.tencent.bugly.crashreport.AppHelpers.scaledSize(
                app.channel.UiTheme.heightForUiName(skinId), rowScale, 1);
        // The top padding is subtracted twice, standing in for the bottom padding as well.
        int listHeight = lv.getHeight() - lv.getPaddingTop() * 2;
        int divider = lv.getDividerHeight();
        if (listHeight <= 0) {
            return minItemHeight;
        }
        // 按列表可用高度计算行高
        return Math.max(1, app.channel.UiTheme.evenItemSize(listHeight + divider, minItemHeight + divider) - divider);
    }

    /**
     * Reuses the skin view only when its PlaybackParams tag matches the current skin revision and
     * a scale within 0.001 of the current one; otherwise a fresh epg-row view is created, so a
     * skin switch or rescale rebuilds rows. Row data goes into the extras bundle under time, title
     * and current, and rebindView then applies it.
     */
    public final View buildRow(int position, View convertView, ViewGroup parent) {
        float s = inflater.getContext() instanceof PlayerCallbacks.OnPlaybackListener
                ? ((MainActivity) inflater.getContext()).uiScaleFactor
                : textScale;
        PlaybackParams per;
        if (convertView != null && convertView.getTag() instanceof PlaybackParams) {
            per = (PlaybackParams) convertView.getTag();
        } else {
            per = null;
        }
        if (per == null || per.index != UiSkinManager.revision
                || Math.abs(per.scale - s) > 0.001f) {
            per = new PlaybackParams();
            per.index = UiSkinManager.revision;
            per.scale = s;
            convertView = UiSkinManager.currentBinding()
                    .createView(inflater.getContext(), "epg-row", per.extras, null, null);
            convertView.setTag(per);
        }
        if (parent instanceof ListView) {
            // The height is set only when the parent is a ListView, since computeRowHeight needs
            // its height, padding and divider.
            convertView.getLayoutParams().height = computeRowHeight((ListView) parent);
        }
        TimeSpan program = getItem(position);
        long now = System.currentTimeMillis();
        per.extras.putString("time", program == null ? "" : (
                program.startMs < TimeUtil.startOfDay(now) ? fullDateFormat : timeFormat)
                .format(new Date(program.startMs)) + "–" + timeFormat.format(new Date(program.endMs)));
        per.extras.putString("title", program == null ? "" : buildTitle(program, now));
        per.extras.putBoolean("current", program != null && program.contains(now));
        UiSkinManager.currentBinding().rebindView(convertView, per.extras);
        return convertView;
    }
}
