package app.tv;

import java.util.regex.Pattern;

/** Recognises upstream failures that mean access was refused. */
public final class UpstreamErrors {
    /** Matches "HTTP 401", "HTTP 403" and similar messages of refused requests. */
    public static final Pattern FORBIDDEN_PATTERN = Pattern.compile("(?i)\\bHTTP (401|403|451)\\b|forbidden|unauthori[sz]ed");

    private UpstreamErrors() {
    }
}
