/*
 * Tracks whether an error reported for the current generation counts as hard, by matching messages
 * down the exception cause chain against ErrorPatterns.RELOAD_PATTERN.
 */
package app.tv;

import java.util.regex.Pattern;

public final class ErrorState {
    public long generation;
    public boolean hardError;

    public final synchronized long getGeneration() { return generation; }

    public final synchronized void onError(long currentGeneration, Exception error) {
        // Errors tagged with an older generation are ignored; this method only ever sets hardError
        // and never clears it.
        if (currentGeneration != generation) return;
        boolean hard = false;
        Pattern pattern = ErrorPatterns.RELOAD_PATTERN;
        Throwable throwable = error;
        // 最多检查 8 层异常原因
        for (int depth = 0; throwable != null && depth < 8; depth++, throwable = throwable.getCause()) {
            String msg = throwable.getMessage();
            if (msg != null && ErrorPatterns.RELOAD_PATTERN.matcher(msg).find()) {
                hard = true;
                break;
            }
        }
        if (hard) {
            hardError = true;
        }
    }
}
