/*
 * Swaps in a new channel catalog, then works out which channel and source should be current and
 * whether playback must restart. `run` first records the old selection (group, channel, key, type
 * and source URL) from `ChannelGuide.groupList` and the activity's indexes, because `applyGroups`
 * replaces that list. It then restores the selection in this order: a pending takeover target,
 * then the old group by name (or, for type 4 groups, the old channel key in any group), then the
 * first non-empty group. Next it picks a source index, compares old and new channel data to decide
 * on a restart, and refreshes the overlay. Counting down `doneLatch` is the last step, so a thread
 * waiting on it resumes only after all of this.
 */
package app.tv;

import android.util.Log;
import android.view.View;

import java.util.concurrent.CountDownLatch;

/** 频道目录替换后恢复当前选择，并在需要时重新播放当前频道 */
public final class CatalogRefreshTask implements Runnable {
    public final MainActivity activity;
    public final ChannelGroup[] groups;
    /**
     * When true, the pending takeover target is not consumed, and `syncControllerChannel` may be
     * asked to take over the restart.
     */
    public final boolean forceRestart;
    /**
     * Adds one more restart trigger, used only when the old channel's type was 3.
     */
    public final boolean allowRestart;
    /**
     * Counted down once, as the final statement of `run`.
     */
    public final CountDownLatch doneLatch;

    public CatalogRefreshTask(MainActivity activity,
                              ChannelGroup[] groups,
                              boolean forceRestart,
                              boolean allowRestart,
                              CountDownLatch doneLatch) {
        this.activity = activity;
        this.groups = groups;
        this.forceRestart = forceRestart;
        this.allowRestart = allowRestart;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        // Must be read before `applyGroups` below, because that call replaces
        // `ChannelGuide.groupList`.
        ChannelGroup[] oldGroups = ChannelGuide.groupList;
        // Captured before the swap. When the web source view is ready, a restart happens only for
        // preserved playback or an active audio surface.
        boolean webReady = this.activity.webSourceView != null && this.activity.webSourceView.isReady();

        int oldGroupIndex = this.activity.channelGroupIndex;
        int oldChannelIndex = this.activity.channelIndex;
        int oldSourceIndex = this.activity.sourceIndex;
        String oldGroupName = null;
        ChannelInfo2 oldChannel = null;
        boolean oldGroupWeb = false;
        String oldKey = null;
        int oldChannelType = -1;
        String oldSourceName = null;
        // A stale or negative group index, or an empty group, leaves every `old*` value null or
        // -1. A null `oldKey` later forces `restartPlayback`.
        if (oldGroupIndex >= 0 && oldGroupIndex < oldGroups.length) {
            ChannelGroup currentGroup = oldGroups[oldGroupIndex];
            oldGroupWeb = currentGroup.type == 4;
            if (currentGroup.channels.length > 0) {
                int safeIndex = ChannelGuide.wrapChannelIndex(currentGroup.channels, oldChannelIndex);
                oldChannel = currentGroup.channels[safeIndex];
                oldGroupName = currentGroup.name;
                oldKey = MainActivity.buildChannelKey(currentGroup, oldChannel);
                // The channel's own `catalogSource` wins when it is 0 or more, otherwise the group
                // type is used. This is compared later with `resolveSourceIndex` for the new
                // channel.
                oldChannelType = oldChannel.catalogSource >= 0 ? oldChannel.catalogSource : currentGroup.type;
                // Keeps the URL of the playing source, so that the same stream can be found again
                // by normalized URL even if its position in the list changed.
                oldSourceName = oldChannel.urls.length > 0 ? oldChannel.sourceUrl(oldSourceIndex) : null;
            }
        }

        boolean showFavorites = this.activity.playlistRepository.prefs.getBoolean("favorites_group_visible", true);
        ChannelGuide.applyGroups(this.groups, showFavorites);
        this.activity.catalogVersion++;

        boolean preservedPlayback = false;
        // Only in this branch is the pending target consumed: both fields are cleared, so each
        // target is tried at most once.
        if (!this.forceRestart && this.activity.playbackStarted) {
            PlaybackTarget pendingTarget = this.activity.pendingTarget;
            this.activity.playbackStarted = false;
            this.activity.pendingTarget = null;
            if (pendingTarget != null) {
                ChannelInfo2[] candidates = pendingTarget.group.channels;
                if (candidates != null && candidates.length != 0) {
                    // Only the first channel of the target's group is searched for.
                    ChannelInfo2 wanted = candidates[0];
                    ChannelGroup[] latest = ChannelGuide.groupList;
                    // The group with the target's name is tried first. If the channel is not
                    // there, every group except type 4 groups is scanned, and the first match
                    // wins.
                    int foundGroupIndex = MainActivity.findGroupByName(latest, pendingTarget.group.name);
                    int foundChannelIndex = foundGroupIndex >= 0
                            ? MainActivity.findChannelIndex(latest[foundGroupIndex], wanted)
                            : -1;
                    if (foundChannelIndex < 0) {
                        for (int groupIndex = 0; groupIndex < latest.length; groupIndex++) {
                            ChannelGroup group = latest[groupIndex];
                            if (group.type == 4) {
                                continue;
                            }
                            foundChannelIndex = MainActivity.findChannelIndex(group, wanted);
                            if (foundChannelIndex >= 0) {
                                foundGroupIndex = groupIndex;
                                break;
                            }
                        }
                    }
                    if (foundGroupIndex >= 0 && foundChannelIndex >= 0) {
                        this.activity.channelGroupIndex = foundGroupIndex;
                        this.activity.channelIndex = foundChannelIndex;
                        this.activity.groupIndex = foundGroupIndex;
                        int sourceCount = Math.max(1, latest[foundGroupIndex].channels[foundChannelIndex].urls.length);
                        // Wraps the saved index into the new source list. For example, index 5
                        // with 3 URLs gives 2. `Math.max` keeps the divisor at least 1 when a
                        // channel has no URLs.
                        this.activity.sourceIndex = pendingTarget.sourceIndex % sourceCount;
                        preservedPlayback = true;
                        Log.i("MainActivity", "Restored receiver channel after takeover group="
                                + latest[foundGroupIndex].name
                                + " channel=" + latest[foundGroupIndex].channels[foundChannelIndex].name
                                + " source=" + this.activity.sourceIndex);
                    } else {
                        Log.w("MainActivity", "Unable to restore receiver channel after takeover: " + wanted.name);
                    }
                }
            }
        }

        if (!preservedPlayback) {
            // Reached when nothing was restored from a takeover. A null `oldGroupName` (no old
            // channel) goes to the first-non-empty-group branch below.
            int foundOldGroup = MainActivity.findGroupByName(ChannelGuide.groupList, oldGroupName);
            int foundOldChannel = -1;
            // Web groups (type 4) that vanished by name are found again by channel key in any
            // group.
            if (foundOldGroup < 0 && oldGroupWeb && oldKey != null) {
                for (int groupIndex = 0; groupIndex < ChannelGuide.groupList.length; groupIndex++) {
                    int channelAtOld = MainActivity.findChannelByKey(ChannelGuide.groupList[groupIndex], oldKey);
                    if (channelAtOld >= 0) {
                        foundOldGroup = groupIndex;
                        foundOldChannel = channelAtOld;
                        break;
                    }
                }
            }
            if (foundOldGroup >= 0) {
                this.activity.channelGroupIndex = foundOldGroup;
                ChannelGroup restoredGroup = ChannelGuide.groupList[foundOldGroup];
                if (foundOldChannel < 0) {
                    foundOldChannel = MainActivity.findChannelByKey(restoredGroup, oldKey);
                }
                if (foundOldChannel >= 0) {
                    this.activity.channelIndex = foundOldChannel;
                } else {
                    // The key is gone from the restored group, so the old numeric position is
                    // reused and mapped into the new group's channels.
                    this.activity.channelIndex = ChannelGuide.wrapChannelIndex(restoredGroup.channels, oldChannelIndex);
                }
            } else {
                this.activity.channelGroupIndex = ChannelGuide.firstNonEmptyGroup();
                this.activity.channelIndex = ChannelGuide.defaultChannelIndex(this.activity.getCurrentGroup());
            }
        }

        this.activity.updateChannelPanel();
        // Because of short-circuiting, `syncControllerChannel` is called only when nothing was
        // preserved and `forceRestart` is set.
        boolean activeAudioSurface = !preservedPlayback && this.forceRestart && MainActivity.syncControllerChannel(this.activity);
        // The group index may now point past the end of the new list, or at an empty group. Either
        // case falls back to the first non-empty group.
        boolean hasCurrentChannel = this.activity.channelGroupIndex < ChannelGuide.groupList.length
                && this.activity.getCurrentGroup().channels.length > 0;
        if (!hasCurrentChannel) {
            this.activity.channelGroupIndex = ChannelGuide.firstNonEmptyGroup();
            hasCurrentChannel = this.activity.getCurrentGroup().channels.length > 0;
            if (hasCurrentChannel) {
                this.activity.channelIndex = ChannelGuide.defaultChannelIndex(this.activity.getCurrentGroup());
            }
        }

        int sameNameIndex = -1;
        if (hasCurrentChannel) {
            ChannelInfo2 channel = this.activity.getCurrentChannel();
            // Prefers the source whose normalized URL equals the old one, so the same stream stays
            // selected even if the sources were reordered.
            if (channel != null && oldSourceName != null) {
                for (int sourceIndex = 0; sourceIndex < channel.urls.length; sourceIndex++) {
                    String candidateSource = channel.sourceUrl(sourceIndex);
                    if (ChannelInfo2.normalizeUrl(oldSourceName).equals(ChannelInfo2.normalizeUrl(candidateSource))) {
                        sameNameIndex = sourceIndex;
                        break;
                    }
                }
            }
            int sourceCount = Math.max(1, channel.urls.length);
            this.activity.sourceIndex = sameNameIndex >= 0
                    ? sameNameIndex
                    : ((oldSourceIndex % sourceCount) + sourceCount) % sourceCount;
            this.activity.saveLastChannel(this.activity.getCurrentGroup(), channel);
        }

        // 频道类型、当前源或源列表与替换前不同时视为已变更
        boolean catalogSourceChanged = false;
        // Starts as true. It is cleared only when the type matches, the current source URL
        // matches, and every source URL matches position by position. A URL list of a different
        // length counts as changed unless it is the same channel object.
        if (hasCurrentChannel) {
            catalogSourceChanged = true;
            if (oldChannelType == MainActivity.resolveSourceIndex(this.activity.getCurrentGroup(), this.activity.getCurrentChannel())) {
                String newSourceName = this.activity.getCurrentChannel().sourceUrl(this.activity.sourceIndex);
                if (oldSourceName != null && newSourceName != null
                        ? ChannelInfo2.normalizeUrl(oldSourceName).equals(ChannelInfo2.normalizeUrl(newSourceName))
                        : oldSourceName == newSourceName) {
                    ChannelInfo2 channel = this.activity.getCurrentChannel();
                    if (oldChannel == null || channel == null || oldChannel.urls.length != channel.urls.length) {
                        catalogSourceChanged = oldChannel != channel;
                    } else {
                        catalogSourceChanged = false;
                        for (int sourceIndex = 0; sourceIndex < oldChannel.urls.length; sourceIndex++) {
                            String oldSource = oldChannel.sourceUrl(sourceIndex);
                            String newSource = channel.sourceUrl(sourceIndex);
                            if (oldSource != null && newSource != null ? !ChannelInfo2.normalizeUrl(oldSource).equals(ChannelInfo2.normalizeUrl(newSource)) : oldSource != newSource) {
                                catalogSourceChanged = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A restart is needed when the selection came from a takeover or the audio surface, when
        // there is no channel or old key, when the channel key differs from the old one, or when
        // its sources changed.
        boolean restartPlayback = preservedPlayback
                || activeAudioSurface
                || !hasCurrentChannel
                || oldKey == null
                || !oldKey.equals(
                MainActivity.buildChannelKey(this.activity.getCurrentGroup(), this.activity.getCurrentGroup().channels[ChannelGuide.wrapChannelIndex(this.activity.getCurrentGroup().channels, this.activity.channelIndex)])
        )
                || catalogSourceChanged;

        this.activity.groupIndex = this.activity.channelGroupIndex;
        // For example, with the web view ready and neither a takeover nor an audio surface, no
        // restart happens even if `restartPlayback` is true. Without a channel, no restart happens
        // either.
        if (hasCurrentChannel && (!webReady || preservedPlayback || activeAudioSurface) && (restartPlayback || this.allowRestart && oldChannelType == 3)) {
            Log.i("MainActivity", "Restarting active channel after catalog replacement: " + this.activity.getCurrentChannel().name
                    + " source=" + (this.activity.sourceIndex + 1) + "/" + Math.max(1, this.activity.getCurrentChannel().urls.length));
            // Starts playback of the selected channel at the chosen source index.
            this.activity.selectSource(this.activity.channelIndex, this.activity.sourceIndex);
        }

        // The overlay reselects the current channel's group, or the first non-empty group when
        // none is found.
        if (this.activity.listPanel.getVisibility() == View.VISIBLE) {
            int[] indexes = this.activity.findCurrentChannelIndexes();
            this.activity.selectGroup(indexes[0] < 0 ? ChannelGuide.firstNonEmptyGroup() : indexes[0]);
        }
        this.activity.scheduleHideOverlay();
        this.activity.displayState.refresh();
        // Signals the waiting thread that the catalog swap and selection update are finished.
        this.doneLatch.countDown();
    }
}
