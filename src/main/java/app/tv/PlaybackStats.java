package app.tv;

public final class PlaybackStats {
    public int videoWidth, videoHeight, errorCode = 0; public float frameRate, speedFactor; public boolean hasAudio;
    /** fpsEstimated: the decoded frame rate is not known (shown as "--"); hasSourceFrameRate: the stream states its own rate. */
    public boolean fpsEstimated, hasSourceFrameRate;
    public String codec = "--", statusText = "未知", sourceType = "unknown", resolution = "--", note = "";
    /**
     * -1 marks a value not yet measured, distinct from a real zero.
     */
    public ScanStats state = ScanStats.EMPTY; public long cacheBytes = -1, downloadBytes = -1, startTimeMs = -1, endTimeMs = -1, lastUpdateMs = -1, bufferedMs = -1, elapsedMs = -1; public float cpuLoad = -1;
}
