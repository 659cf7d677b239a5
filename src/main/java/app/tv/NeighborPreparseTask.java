/*
 * Records one neighbor channel's probe result in the DecodeHintCache, then chains to the next
 * neighbor. A ChannelProbe built from the probe is saved if its status is "ready" and it is valid.
 * Otherwise the channel gets an expiry instead. Either write happens only when no stored time is
 * newer than cutoff. If the cache's generation still matches, pendingKey is cleared and a
 * ListRangeTask is posted after one second.
 */
package app.tv;

import android.util.Log;

import java.util.ArrayList;

/**
 * 应用相邻频道的预解析结果，然后在同一轮次内排下一个相邻频道。
 */
public final class NeighborPreparseTask implements Runnable {
    public final DecodeHintCache cache;
    public final ProbeResult probe;
    public final String channelId;
    public final long cutoff;
    public final int generation;
    public final int index;
    public final ArrayList neighbors;

    public NeighborPreparseTask(DecodeHintCache cache, ProbeResult probe, String channelId, long cutoff,
                                int generation, int index, ArrayList neighbors) {
        this.cache = cache;
        this.probe = probe;
        this.channelId = channelId;
        this.cutoff = cutoff;
        this.generation = generation;
        this.index = index;
        this.neighbors = neighbors;
    }

    @Override
    public final void run() {
        // A stopped cache skips both the write and the chaining.
        if (!cache.stopped) {
            ScanStats info;
            ChannelProbe hint = new ChannelProbe(probe.codecName, probe.width, probe.height,
                    (info = probe.source).bitDepth, info.scanType, probe.frameRate, 0, System.currentTimeMillis());
            boolean ready = "ready".equals(probe.probeStatus);
            // For example, with cutoff 1000 a stored 900 is overwritten, while a stored 1200 is
            // kept.
            Long probedAt = (Long) cache.keyedValues.get(channelId);
            // 只有没有更新的探测结果时才写入
            if (probedAt == null || probedAt < cutoff) {
                if (ready && hint.isValid()) {
                    cache.saveHint(channelId, hint);
                } else {
                    cache.setExpiry(channelId, 300000L);
                }
            }
            // 轮次已变化时不再继续排下一个
            if (generation == cache.generation.get()) {
                cache.pendingKey = null;
                // index is zero-based, so index 0 of three neighbors logs 1/3.
                Log.i("ChannelDecodeHints",
                        "Preparse neighbor " + (index + 1) + "/" + neighbors.size() + " status=" + probe.probeStatus
                        + " scan=" + probe.source.scanType + " fps=" + probe.frameRate);
                cache.handler.postDelayed(new ListRangeTask(cache, neighbors, index, generation, 1), 1000L);
                return;
            }
        }
    }
}
