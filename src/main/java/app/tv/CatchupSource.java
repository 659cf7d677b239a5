/*
 * Holds a channel's catchup settings, normalized and clamped by the constructor, and turns them
 * plus a programme's start, end and current time into an HTTP or HTTPS catchup URL.
 * buildCatchupUrl first checks the time window through isWithinCatchupWindow, which depends on
 * isEnabled and the days range. It then takes the explicit template or derives one from the
 * channel URL according to catchupType, substitutes every brace placeholder, and validates the
 * result. appendQuery is shared by the shift and append paths, while parseAttributes and
 * parseDoubleOrDefault are standalone helpers for key=value attribute text and numeric settings.
 */
package app.tv;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Catchup settings of a channel; builds HTTP/HTTPS catchup URLs from them. */
public final class CatchupSource {

    /**
     * Matches name=value pairs at the start of the line or after whitespace; a double-quoted,
     * single-quoted or bare value (bare stops at whitespace or a comma) lands in group 2, 3 or 4
     * respectively.
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(?:^|\\s)([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))");
    /**
     * Matches {token} or ${token} and captures the token without braces, so an optional leading
     * dollar is consumed and disappears on replacement.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$?\\{([^{}]+)\\}");

    public final String catchupType;
    public final String sourceTemplate;
    public final double days;
    public final long shiftSeconds;

    public CatchupSource(String catchupType, String sourceTemplate, double days, long shiftSeconds) {
        this.catchupType = catchupType == null ? "" : catchupType.toLowerCase(Locale.US);
        this.sourceTemplate = sourceTemplate == null ? "" : sourceTemplate;
        // Math.max and Math.min pass NaN through, so NaN and infinity are reset to 0 before
        // clamping days to 0..30.
        if (Double.isNaN(days) || Double.isInfinite(days)) days = 0d;
        this.days = Math.max(0d, Math.min(30d, days));
        // Shift is clamped to plus or minus one day and is later subtracted from both start and
        // end seconds.
        this.shiftSeconds = Math.max(-86400L, Math.min(86400L, shiftSeconds));
    }

    /**
     * Any value that differs from the blank defaults counts as configured, and 7 days is treated
     * as the default, so empty type and template with 7 days and no shift is unconfigured.
     */
    public final boolean isConfigured() {
        return !catchupType.isEmpty()
                || !sourceTemplate.isEmpty()
                || days != 7d
                || shiftSeconds != 0L;
    }

    public final boolean isEnabled() {
        if (days <= 0d) return false;
        if (isAutoMode()
                || "shift".equals(catchupType)
                || "flussonic".equals(catchupType) || "fs".equals(catchupType)
                || "xc".equals(catchupType) || "xtream-codes".equals(catchupType)) {
            return true;
        }
        // These two types have no rule for deriving a URL from the channel address, so they need
        // an explicit template.
        return ("default".equals(catchupType) || "append".equals(catchupType))
                && !sourceTemplate.isEmpty();
    }

    public final boolean isAutoMode() {
        return "auto-playseek".equals(catchupType)
                || "auto-xc".equals(catchupType);
    }

    public final boolean isWithinCatchupWindow(long startMs, long endMs, long nowMs) {
        // Rejects programmes that have not started yet (start at or after now), empty or inverted
        // ranges and non-positive starts.
        if (!isEnabled() || startMs <= 0L || endMs <= startMs || startMs >= nowMs) return false;
        // Only the start is checked against the window, so a programme may end after now; with 1.5
        // days the window opens 129,600,000 ms before now.
        long windowStart = nowMs - (long) (days * 86_400_000d);
        return startMs >= windowStart;
    }

    public final String buildCatchupUrl(String channelUrl, String catchupId, long startMs, long endMs, long nowMs) throws IOException {
        if (!isWithinCatchupWindow(startMs, endMs, nowMs)) throw new IOException("节目未开始或已超出回看期限");
        // Times become epoch seconds shifted back by shiftSeconds, and the end is capped at now so
        // a running programme covers only what has aired; start 1,000,000 ms, end 4,000,000, now
        // 3,000,000 and no shift give start 1000, end 3000, duration 2000.
        long start = startMs / 1000L - shiftSeconds;
        long end = Math.min(endMs, nowMs) / 1000L - shiftSeconds;
        long now = nowMs / 1000L;
        long duration = end - start;
        // Truncation to seconds can make the range empty, for example startMs 1500 and nowMs 1999
        // both become second 1.
        if (duration <= 0L) throw new IOException("节目回看时长无效");

        String template = sourceTemplate;
        if (template.isEmpty()) {
            if ("auto-playseek".equals(catchupType)) {
                String fragment = "";
                String url = channelUrl;
                // The fragment is split off before the query so it is re-attached at the very end
                // of the rebuilt URL.
                int fragmentAt = url.indexOf('#');
                if (fragmentAt >= 0) {
                    fragment = url.substring(fragmentAt);
                    url = url.substring(0, fragmentAt);
                }
                String path = url;
                String query = "";
                int queryAt = url.indexOf('?');
                if (queryAt >= 0) {
                    path = url.substring(0, queryAt);
                    query = url.substring(queryAt + 1);
                }
                // Keep every query parameter except an existing playseek
                StringBuilder rebuilt = new StringBuilder();
                // An empty query splits into one empty string, which the isEmpty check below
                // skips.
                for (String parameter : query.split("&")) {
                    String name = parameter.split("=", 2)[0];
                    try {
                        // The name is decoded so that an encoded playseek is also dropped; if
                        // decoding fails the raw name is compared.
                        name = URLDecoder.decode(name, "UTF-8");
                    } catch (Exception ignored) {
                    }
                    if (parameter.isEmpty() || "playseek".equalsIgnoreCase(name)) continue;
                    if (rebuilt.length() > 0) rebuilt.append('&');
                    rebuilt.append(parameter);
                }
                if (rebuilt.length() > 0) rebuilt.append('&');
                // These placeholders are replaced below with 14-digit start and end stamps.
                rebuilt.append("playseek={utc:YmdHMS}-{utcend:YmdHMS}");
                template = path + "?" + rebuilt + fragment;
            } else if ("shift".equals(catchupType)) {
                template = appendQuery(channelUrl, "utc={utc}&lutc={lutc}");
            } else if ("flussonic".equals(catchupType) || "fs".equals(catchupType)) {
                Matcher matcher = Pattern.compile("(?i)^(https?://.+/)(?:index|mono)(?:\\.m3u8)(\\?[^#]*)?$").matcher(channelUrl);
                if (!matcher.matches()) throw new IOException("Flussonic 直播地址格式不支持，请指定 catchup-source");
                template = matcher.group(1) + "index-{utc}-{duration}.m3u8" + (matcher.group(2) == null ? "" : matcher.group(2));
            } else if ("xc".equals(catchupType) || "xtream-codes".equals(catchupType) || "auto-xc".equals(catchupType)) {
                // Needs a host, an optional live segment, two further path segments and a numeric
                // .ts or .m3u8 file name, optionally followed by a query.
                Matcher matcher = Pattern.compile("(?i)^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)\\.(ts|m3u8)(\\?[^#]*)?$").matcher(channelUrl);
                if (!matcher.matches()) throw new IOException("Xtream 直播地址格式不支持，请指定 catchup-source");
                // The duration goes into the path in minutes, rounded up with a minimum of 1, so
                // 2000 seconds gives (2000+59)/60 = 34.
                template = matcher.group(1) + "/timeshift/" + matcher.group(2) + "/" + matcher.group(3)
                        + "/" + Math.max(1L, (duration + 59L) / 60L) + "/{utc:Y-m-d:H-M}/"
                        + matcher.group(4) + "." + matcher.group(5)
                        + (matcher.group(6) == null ? "" : matcher.group(6));
            } else if ("append".equals(catchupType) || template.startsWith("?") || template.startsWith("&")) {
                template = appendQuery(channelUrl, template);
            }
        } else if ("append".equals(catchupType) || template.startsWith("?") || template.startsWith("&")) {
            template = appendQuery(channelUrl, template);
        }

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        // StringBuffer is the type that appendReplacement and appendTail accept here.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group(1);
            String replacement;
            // A (b) or (e) prefix means a full SimpleDateFormat pattern for start or end,
            // formatted in the JVM default time zone; {(b)} with no pattern yields plain epoch
            // seconds.
            if (token.startsWith("(b)") || token.startsWith("(e)")) {
                String pattern = token.substring(3);
                long value = token.charAt(1) == 'b' ? start : end;
                if (pattern.isEmpty()) {
                    replacement = Long.toString(value);
                } else if (pattern.length() > 80) {
                    throw new IOException("回看日期格式过长");
                } else {
                    try {
                        replacement = new SimpleDateFormat(pattern, Locale.US)
                                .format(new Date(value * 1000L));
                    } catch (IllegalArgumentException exception) {
                        throw new IOException("回看日期格式无效", exception);
                    }
                }
            } else {
                // Splitting at the first colon only, so an argument such as Y-m-d:H-M keeps its
                // own colons.
                String[] parts = token.split(":", 2);
                String name = parts[0];
                String argument = parts.length > 1 ? parts[1] : null;
                if ("catchup-id".equals(name)) {
                    // catchupId must not be null here; an empty id is rejected only when the
                    // template asks for it.
                    if (catchupId.isEmpty()) throw new IOException("节目单缺少回看标识");
                    replacement = catchupId;
                } else if ("duration".equals(name) || "offset".equals(name)) {
                    long value = "duration".equals(name) ? duration
                            : Math.max(0L, now - start);
                    try {
                        // The argument is a divisor applied with truncation, so {duration:60} with
                        // 2000 seconds yields 33.
                        long unit = argument == null ? 1L : Long.parseLong(argument);
                        if (unit <= 0L) throw new NumberFormatException();
                        replacement = Long.toString(value / unit);
                    } catch (NumberFormatException exception) {
                        throw new IOException("回看时间单位无效");
                    }
                } else {
                    long value;
                    if ("utc".equals(name) || "start".equals(name)) {
                        value = start;
                    } else if ("utcend".equals(name) || "end".equals(name)) {
                        value = end;
                    } else if ("lutc".equals(name) || "now".equals(name) || "timestamp".equals(name)) {
                        value = now;
                    } else if (name.length() == 1 && "YmdHMS".contains(name)) {
                        // A bare date letter formats the start time
                        value = start;
                        argument = name;
                    } else {
                        throw new IOException("不支持的回看占位符：" + name);
                    }
                    // Without an argument the value is inserted as plain epoch seconds.
                    if (argument == null) {
                        replacement = Long.toString(value);
                    } else if (argument.length() > 80) {
                        throw new IOException("回看日期格式过长");
                    } else {
                        StringBuilder formatted = new StringBuilder();
                        String[] names = {"yyyy", "MM", "dd", "HH", "mm", "ss"};
                        // Each of the letters Y m d H M S is expanded to its own formatted field
                        // and every other character is copied, so Y-m-d:H-M gives four-digit year,
                        // month, day, hour and minute with the separators kept.
                        for (char item : argument.toCharArray()) {
                            int index = "YmdHMS".indexOf(item);
                            if (index < 0) formatted.append(item);
                            else formatted.append(new SimpleDateFormat(names[index], Locale.US)
                                    .format(new Date(value * 1000L)));
                        }
                        replacement = formatted.toString();
                    }
                }
            }
            // quoteReplacement keeps any $ or backslash in the value literal instead of treating
            // it as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);

        // Spaces are percent-encoded; leftover braces mean a placeholder the pattern could not
        // match, such as a nested one, and CR or LF are rejected.
        String url = result.toString().replace(" ", "%20");
        if (url.indexOf('\r') >= 0 || url.indexOf('\n') >= 0
                || url.indexOf('{') >= 0 || url.indexOf('}') >= 0) {
            throw new IOException("回看地址无效");
        }
        try {
            // The URL constructor checks only syntax and known protocols; an unknown protocol
            // surfaces as MalformedURLException and maps to the same invalid-address error.
            URL parsed = new URL(url);
            if (!"http".equalsIgnoreCase(parsed.getProtocol())
                    && !"https".equalsIgnoreCase(parsed.getProtocol())) {
                throw new IOException("回看仅支持 HTTP/HTTPS 地址");
            }
        } catch (MalformedURLException exception) {
            throw new IOException("回看地址无效", exception);
        }
        return url;
    }

    public static String appendQuery(String channelUrl, String template) {
        String value = channelUrl;
        String fragment = "";
        int fragmentAt = value.indexOf('#');
        if (fragmentAt >= 0) {
            fragment = value.substring(fragmentAt);
            value = value.substring(0, fragmentAt);
        }
        String parameters = template.startsWith("?") || template.startsWith("&")
                ? template.substring(1) : template;
        return value + (value.endsWith("?") || value.endsWith("&")
                ? "" : value.contains("?") ? "&" : "?") + parameters + fragment;
    }

    /**
     * Names are lowercased, a later duplicate overwrites an earlier one, and a quoted empty value
     * is stored as an empty string.
     */
    public static HashMap parseAttributes(String line) {
        HashMap attributes = new HashMap();
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(line);
        while (matcher.find()) {
            String name = matcher.group(1).toLowerCase(Locale.US);
            String value = matcher.group(2);
            if (value == null) value = matcher.group(3);
            if (value == null) value = matcher.group(4);
            attributes.put(name, value);
        }
        return attributes;
    }

    /**
     * Null, unparsable text, NaN and infinity all return the fallback, since every exception,
     * including a NullPointerException for null input, is caught.
     */
    public static double parseDoubleOrDefault(double fallback, String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isNaN(parsed) || Double.isInfinite(parsed) ? fallback : parsed;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
