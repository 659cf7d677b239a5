package app.tv;

import java.util.regex.Pattern;

/** Player and download error messages that mean the stream address has gone stale. */
public final class ErrorPatterns {
    // An expired or refused address: reloading the channel resolves a fresh one.
    public static final Pattern RELOAD_PATTERN = Pattern.compile(
            "(?i)(\\bHTTP(?: error)? ?(?:403|410)\\b|Server returned 403|Server returned 410|forbidden|expired|invalid token|token (?:is )?(?:invalid|expired)|signature)");

    private ErrorPatterns() {
    }
}
