/*
 * Estimates a rate from a position that should only grow, sampled against elapsed time. The last
 * eight samples are kept in a ring buffer, and the result is eight times the growth per second. A
 * static helper computes the same rate for one count over one elapsed time.
 */
package app.tv;

public final class BandwidthEstimator{
    private static final int SAMPLE_COUNT=8;
    private static final long MIN_ACCURATE_WINDOW_MS=250;
    private static final long MAX_ACCURATE_WINDOW_MS=4000;
    private static final long MAX_SAMPLE_INTERVAL_MS=15000;
    public final long[] positions=new long[SAMPLE_COUNT];
    public final long[] times=new long[SAMPLE_COUNT];
    public int count,head;
    public long lastBitrate=-1;

    public synchronized void reset(){count=0;head=0;lastBitrate=-1;}

    public synchronized long addSample(long positionMs,long nowElapsedMs){
        if(positionMs<0||nowElapsedMs<=0)return -1;
        if(count>0){
            int last=(head+SAMPLE_COUNT-1)%SAMPLE_COUNT;
            // History is dropped if the position or the clock goes backwards, or if the gap since
            // the last sample exceeds 15 s. A sample under 250 ms after the last one is not
            // stored; the previous estimate is returned instead.
            if(positionMs<positions[last]||nowElapsedMs<times[last])reset();
            else if(nowElapsedMs-times[last]>MAX_SAMPLE_INTERVAL_MS)reset();
            else if(nowElapsedMs-times[last]<MIN_ACCURATE_WINDOW_MS)return lastBitrate;
        }
        positions[head]=positionMs;
        times[head]=nowElapsedMs;
        head=(head+1)%SAMPLE_COUNT;
        if(count<SAMPLE_COUNT)count++;
        if(count<2)return -1;
        int newest=(head+SAMPLE_COUNT-1)%SAMPLE_COUNT;
        int baseline=-1;
        // Walks back from the newest sample. The baseline ends up as the oldest sample that is at
        // least 250 ms old, and the walk stops at the first sample 4 s old or more.
        for(int i=1;i<count;i++){
            int index=(newest-i+SAMPLE_COUNT)%SAMPLE_COUNT;
            long window=nowElapsedMs-times[index];
            if(window>=MIN_ACCURATE_WINDOW_MS)baseline=index;
            if(window>=MAX_ACCURATE_WINDOW_MS)break;
        }
        if(baseline<0)return -1;
        long window=nowElapsedMs-times[baseline];
        long delta=positionMs-positions[baseline];
        // Caps delta so that multiplying it by 8000 cannot overflow a long.
        if(delta<0||delta>Long.MAX_VALUE/8000)return -1;
        // Example: a delta of 50000 over a 1000 ms window gives 400000.
        lastBitrate=(delta*8000)/window;
        return lastBitrate;
    }

    /**
     * Returns -1 in three cases: bytes is not positive, elapsed is below the minimum, or the rate
     * falls outside [minBitrate, maxBitrate].
     */
    public static long sampleBitrate(long bytes,long elapsedMs,long minElapsedMs,long minBitrate,long maxBitrate){
        if(bytes>0&&elapsedMs>=minElapsedMs&&bytes<=Long.MAX_VALUE/8000){
            long bitrate=(bytes*8000)/elapsedMs;
            if(bitrate>=minBitrate&&bitrate<=maxBitrate)return bitrate;
        }
        return -1;
    }
}
