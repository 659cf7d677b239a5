/*
 * Supplies rows for a TV channel list that shows either channel groups or the channels of one
 * group, as chosen by showGroups. When a UI skin is loaded, each row comes from bindView, which
 * packs the row's state into a Bundle for the skin to render. If the skin throws, the adapter
 * switches to the built-in layouts in getView. Callers drive the display by setting the public
 * fields (selected, favoriteFocus, playingPos, sourceIndex, textScale) and then calling
 * notifyDataSetChanged, setSelection or refreshVisibleItems.
 */
package app.tv;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.channel.MeasurableAdapter;
import app.channel.UiTheme;

public final class ChannelListAdapter extends BaseAdapter implements MeasurableAdapter {
	public ChannelListAdapter(MainActivity activity, TrackInfoWrapper sizer) {
		inflater = LayoutInflater.from(activity);
		this.sizer = sizer;
	}

	@Override
	public int getCount() {
		return showGroups ? groups.length : channels.length;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= getCount()) {
			return null;
		}
		return showGroups ? groups[position] : channels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, group rows (0) and channel rows (1), keep the list from recycling a
		// group row into a channel slot.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return showGroups ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		// A position past the current array has a null item and renders as a disabled one-pixel
		// placeholder instead of failing the casts below.
		if (item == null) {
			View empty = new View(inflater.getContext());
			empty.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
			empty.setEnabled(false);
			return empty;
		}
		final boolean isGroup = item instanceof ChannelGroup;
		if (UiSkinManager.currentUi != null) {
			try {
				return bindView(position, convertView, item);
			} catch (final LinkageError | RuntimeException error) {
				UiSkinManager.fallbackToBuiltin(inflater.getContext(), error);
				convertView = null;
			}
		}
		final boolean favoriteFocused = !isGroup
			&& parent.hasFocus()
			&& position == favoriteFocus;

		ItemViewHolder holder;
		if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
			holder = (ItemViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		// A recycled view is reused only if it has the same row kind and was built under the
		// current skin revision; otherwise a fresh row is inflated from the layout or created by
		// the skin binding.
		if (holder == null || holder.selected != isGroup
			|| holder.position != UiSkinManager.revision) {
			final UiTheme binding = UiSkinManager.currentBinding();
			if (binding == null) {
				convertView = inflater.inflate(isGroup ? R.layout.item_channel_group : R.layout.item_channel, parent, false);
			} else {
				convertView = binding.createView(parent.getContext(),
					isGroup ? "group-row" : "channel-row", new Bundle(), new View[] {
						parent
					}, null);
			}
			holder = new ItemViewHolder();
			holder.selected = isGroup;
			holder.position = UiSkinManager.revision;
			holder.title = (TextView) convertView.findViewById(R.id.channel_number);
			holder.subtitle = (TextView) convertView.findViewById(R.id.channel_item_name);
			holder.detail = (TextView) convertView.findViewById(R.id.channel_group_count);
			holder.icon = (ImageView) convertView.findViewById(R.id.channel_group_favorite_icon);
			holder.arrow = (ImageView) convertView.findViewById(R.id.channel_item_favorite);
			holder.count = (TextView) convertView.findViewById(R.id.channel_item_program);
			convertView.setTag(holder);
		}

		// The holder remembers the last scale applied, so text scaling is redone only when
		// textScale has changed.
		if (holder.progress != textScale) {
			sizer.applyScaleToView(convertView, textScale);
			holder.progress = textScale;
		}

		// Rows are sized to divide the list height evenly: the nominal 46dp row scaled by
		// textScale, plus the divider, is passed with the usable height to evenItemSize, and the
		// divider is taken off the returned pitch. A height of 0 means not yet laid out, so the
		// step is skipped.
		if (parent instanceof ListView && parent.getHeight() > 0) {
			final ListView list = (ListView) parent;
			final int itemHeight = com.tencent.bugly.crashreport.AppHelpers.scaledSize(
				parent.getResources().getDisplayMetrics().density * 46.0F, textScale, 1);
			final int division = list.getDividerHeight();
			final int availableHeight = Math.max(1,
				list.getHeight() - list.getPaddingTop() * 2);
			final int rowPitch = UiTheme.evenItemSize(
				availableHeight + division, itemHeight + division);
			final ViewGroup.LayoutParams layout = convertView.getLayoutParams();
			layout.height = Math.max(1, rowPitch - division);
		}
		// A row is highlighted only while the list has focus and its favorite button does not; an
		// unfocused list marks the selected group by accent text colour instead.
		final boolean selected =
			position == ChannelListAdapter.this.selected && parent.hasFocus()
					&& !favoriteFocused;
		convertView.setBackgroundResource(selected
			? isGroup ? R.drawable.channel_group_selected_background
				: R.drawable.channel_selected_background
			: android.R.color.transparent);
		convertView.setActivated(selected);

		if (isGroup) {
			ChannelGroup group = (ChannelGroup) item;
			// Type 4 marks the favorites group, which shows an icon in place of its number.
			final boolean favoriteGroup = group.type == 4;
			holder.title.setVisibility(favoriteGroup ? View.GONE : View.VISIBLE);
			holder.title.setText(favoriteGroup ? "" : String.valueOf(position));
			if (holder.icon != null) {
				holder.icon.setVisibility(favoriteGroup ? View.VISIBLE : View.GONE);
			}
			holder.subtitle.setText(group.name);
			holder.detail.setText(String.valueOf(group.channels.length));

			final boolean currentGroup = position == ChannelListAdapter.this.selected && !parent.hasFocus();
			holder.subtitle.setTextColor(currentGroup
				? parent.getResources().getColor(R.color.accent) : selected ? Color.WHITE
				: parent.getResources().getColorStateList(R.color.channel_item_text)
					.getDefaultColor());
		} else {
			ChannelInfo2 channel = (ChannelInfo2) item;
			holder.title.setText(ChannelGuide.channelNumber(groupOffset, position));
			holder.subtitle.setText(channel.name);
			final String program = holder.state.resolveProgram(programResolver,
				channel, System.currentTimeMillis());
			holder.count.setText(program);
			holder.count.setVisibility(program.length() == 0
				? View.GONE : View.VISIBLE);
			// A channel with no urls still counts as one source, and the source count is shown
			// only for two or more.
			final int sources = Math.max(1, channel.urls.length);
			holder.detail.setVisibility(sources > 1 ? View.VISIBLE : View.GONE);
			if (position == playingPos) {
				// The double modulo keeps the shown source one-based and in range even for a
				// negative sourceIndex: with 3 sources, sourceIndex -1 gives (-1 % 3 + 3) % 3 + 1
				// = 3, shown as 3/3.
				final int activeSource = (ChannelListAdapter.this.sourceIndex % sources
					+ sources) % sources + 1;
				holder.detail.setText(activeSource + "/" + sources);
			} else {
				holder.detail.setText(String.valueOf(sources));
			}

			final boolean favorite = favorites != null
				&& favorites.activity.isFavoriteChannel(position);
			holder.arrow.setImageResource(favorite ? R.drawable.collection_fill : R.drawable.collection);
			holder.arrow.setContentDescription(favorite ? "取消收藏" : "收藏");
			holder.arrow.setSelected(favoriteFocused);
			holder.arrow.setBackgroundResource(favoriteFocused
				? R.drawable.favorite_button_background
				: android.R.color.transparent);
			holder.arrow.setScaleX(1);
			holder.arrow.setScaleY(1);
			// The shared listeners are reattached on every bind, and the tag carries this row's
			// position for them.
			holder.arrow.setTag(position);
			holder.arrow.setOnClickListener(clickListener);
			holder.arrow.setOnTouchListener(touchListener);
			final boolean currentChannel = position == playingPos && !selected;
			holder.subtitle.setTextColor(currentChannel
				? parent.getResources().getColor(R.color.accent)
				: selected ? Color.WHITE
				: parent.getResources().getColorStateList(R.color.channel_item_text)
					.getDefaultColor());
		}
		return convertView;
	}

	/**
	 * Rebinds the rows now on screen in place, without notifyDataSetChanged, mapping each child to
	 * its adapter position and stopping at the first position past the end.
	 */
	public void refreshVisibleItems(final ListView channels) {
		for (int index = 0; index < channels.getChildCount(); ++index) {
			final int position = channels.getFirstVisiblePosition() + index;
			if (position < 0) {
				continue;
			}
			if (position >= getCount()) {
				return;
			}
			final View child = channels.getChildAt(index);
			getView(position, child, channels);
			child.invalidate();
		}
	}

	/**
	 * Unlike setSelection, skips the redraw when the position is unchanged.
	 */
	public void setSelectedPosition(int position) {
		if (selected == position) {
			return;
		}
		selected = position;
		notifyDataSetChanged();
	}

	public View bindView(final int position, View convertView, Object item) {
		final boolean selectable = item instanceof ChannelGroup;
		float density = textScale;
		android.content.Context context = inflater.getContext();
		ResumeState holder;
		// When the context implements the playback listener, it is treated as MainActivity and its
		// uiScaleFactor replaces textScale.
		if (context instanceof PlayerCallbacks.OnPlaybackListener) {
			density = ((MainActivity) context).uiScaleFactor;
		}
		if (convertView != null && convertView.getTag() instanceof ResumeState) {
			holder = (ResumeState) convertView.getTag();
		} else {
			holder = null;
		}
		// A skin view is rebuilt when the skin revision, the row kind or the scale (by more than
		// 0.001) has changed; its extras Bundle lives in the tag and is refilled on every bind.
		if (holder == null || holder.path != UiSkinManager.revision
				|| holder.restored != selectable
				|| Math.abs(holder.value - density) > 0.001f) {
			final ResumeState fresh = new ResumeState();
			fresh.value = density;
			fresh.path = UiSkinManager.revision;
			fresh.restored = selectable;
			fresh.extras.putBoolean("group", selectable);
			convertView = UiSkinManager.currentBinding().createView(
				inflater.getContext(), selectable ? "group-row" : "channel-row",
				fresh.extras, null, null);
			convertView.setTag(fresh);
			holder = fresh;
		}
		final ResumeState state = holder;
		final Bundle data = state.extras;
		data.putBoolean("selected", position == selected);
		data.putBoolean("favoriteFocused", position == favoriteFocus);
		data.putBoolean("playing", !selectable && position == playingPos);
		if (selectable) {
			final ChannelGroup group = (ChannelGroup) item;
			data.putString("title", group.name);
			// Skin rows number groups from 1, while built-in rows show the raw position.
			data.putString("number", String.valueOf(position + 1));
			data.putInt("count", group.channels.length);
			data.putBoolean("favoriteGroup", group.type == 4);
		} else {
			final ChannelInfo2 channel = (ChannelInfo2) item;
			data.putString("title", channel.name);
			data.putString("number", ChannelGuide.channelNumber(groupOffset, position));
			final String program = state.payload.resolveProgram(
				programResolver, channel, System.currentTimeMillis());
			data.putInt("sources", channel.urls.length);
			data.putInt("source", sourceIndex);
			data.putString("program", program);
			data.putBoolean("favorite", favorites != null
				&& favorites.activity.isFavoriteChannel(position));
		}
		UiSkinManager.currentBinding().rebindView(convertView, data);
		return convertView;
	}

	/** Marks position as the selected row (drawn highlighted) and redraws the rows. */
	public final void setSelection(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	public final LayoutInflater inflater;
	public final TrackInfoWrapper sizer;
	public ChannelGroup[] groups = ChannelGuide.groupList;
	public ChannelInfo2[] channels = ChannelGuide.cctvChannels;
	/**
	 * Passed to ChannelGuide.channelNumber together with the row position to form the channel
	 * number.
	 */
	public int groupOffset = -1;
	public int selected;
	public float scale;
	public boolean showGroups = true;
	// Row whose favorite button has focus, or -1.
	public int favoriteFocus = -1;
	public int playingPos = -1;
	public int sourceIndex;
	public PlaybackBridge favorites;
	public ProgramResolver programResolver;
	public float textScale = 1f;
	public float measuredTextSize = -1f;
	public int measuredOffset = -1;
	public int measuredCount = -1;
	public final ItemClickListener clickListener = new ItemClickListener(this, 3);
	public final ItemTouchListener touchListener = new ItemTouchListener();
}
