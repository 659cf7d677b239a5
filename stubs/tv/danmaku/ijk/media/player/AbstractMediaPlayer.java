/*
 * Stand-in for the native IJK (FFmpeg) player's common player base: it keeps the listeners and
 * calls them. See IMediaPlayer and StandInPlayer for what the stand-in does.
 */
package tv.danmaku.ijk.media.player;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    /**
     * In this stub the info, video-size and timed-text listeners are stored but never called,
     * unlike the IJK base class, which has notify methods for them.
     */
    private OnInfoListener onInfoListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnTimedTextListener onTimedTextListener;

    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public final void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedTextListener = listener;
    }

    protected final void notifyOnPrepared() {
        OnPreparedListener listener = onPreparedListener;
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    protected final void notifyOnCompletion() {
        OnCompletionListener listener = onCompletionListener;
        if (listener != null) {
            listener.onCompletion(this);
        }
    }

    /** Returns what the error listener returned; false when there is none. */
    protected final boolean notifyOnError(int what, int extra) {
        OnErrorListener listener = onErrorListener;
        return listener != null && listener.onError(this, what, extra);
    }

    protected final void notifyOnSeekComplete() {
        OnSeekCompleteListener listener = onSeekCompleteListener;
        if (listener != null) {
            listener.onSeekComplete(this);
        }
    }
}
