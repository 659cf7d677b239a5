/*
 * Runnable that writes one stream's color settings into a NativeHdrOutput's GL program on whatever
 * thread runs it, doing nothing once the output is released or has no program. It binds the
 * program and updates the shared color uniforms. It then sets either the BT.709 source flag (HDR
 * output) or the peak and transfer uniforms (SDR output), using the values captured at
 * construction.
 */
package app.tv;

import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;

/** Applies the per-stream color uniforms to the HDR output program. */
public final class HdrUniformTask implements Runnable {
    public final NativeHdrOutput output;
    public final int sourceMode;
    public final MediaFormat format;
    public final float peak;
    public final int transfer;

    public HdrUniformTask(NativeHdrOutput output, int sourceMode, MediaFormat format,
                   float peak, int transfer) {
        this.output = output;
        this.sourceMode = sourceMode;
        this.format = format;
        this.peak = peak;
        this.transfer = transfer;
    }

    @Override
    public final void run() {
        NativeHdrOutput o = output;
        int sourceMode = this.sourceMode;
        MediaFormat format = this.format;
        float peak = this.peak;
        int transfer = this.transfer;
        // Program 0 means no linked program, so the uniform writes below would have no target.
        if (o.released || o.program == 0) {
            return;
        }
        GLES20.glUseProgram(o.program);
        // HDR output forces mode 1 whatever the source mode; the output's stored colorRange is
        // passed as the fallback for a missing KEY_COLOR_RANGE.
        o.updateColorUniforms(o.hdrOutput ? 1 : sourceMode,
                NativeHdrOutput.getInteger(format, MediaFormat.KEY_COLOR_RANGE, o.colorRange));
        if (o.hdrOutput) {
            GLES20.glUniform1f(
                    GLES20.glGetUniformLocation(o.program, "ntvBt709Source"),
                    o.bt709Source ? 1f : (float) sourceMode);
        } else {
            GLES20.glUniform1f(GLES20.glGetUniformLocation(o.program, "ntvPeak"), peak);
            // PQ and HLG transfers are sent as the float value of their MediaFormat constant.
            if (transfer == MediaFormat.COLOR_TRANSFER_ST2084
                    || transfer == MediaFormat.COLOR_TRANSFER_HLG) {
                GLES20.glUniform1f(
                        GLES20.glGetUniformLocation(o.program, "ntvTransfer"),
                        (float) transfer);
            } else if (transfer == MediaFormat.COLOR_TRANSFER_SDR_VIDEO
                    || transfer == MediaFormat.COLOR_TRANSFER_LINEAR) {
                GLES20.glUniform1f(
                        GLES20.glGetUniformLocation(o.program, "ntvTransfer"),
                        sourceMode == 6 ? (float) transfer : 0f);
                Log.i("nTvHdr", "Decoder SDR output; gamut conversion="
                        + (sourceMode == 6));
            }
        }
    }
}
