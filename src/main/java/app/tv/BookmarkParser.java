package app.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a browser's bookmark export (Netscape bookmark HTML). tagPattern finds, in document order,
 * a folder heading (group 1), a link (group 2 = the A tag's attributes, group 3 = its text), or a
 * list open/close tag (&lt;DL&gt; / &lt;/DL&gt;) that nests the folders.
 */
public final class BookmarkParser {
    public static final Pattern tagPattern = Pattern.compile(
            "(?is)<h3[^>]*>(.*?)</h3>|<a\\s([^>]*)>(.*?)</a>|</?dl[^>]*>");
    /** href="..." (group 1), href='...' (group 2) or href=bare (group 3). */
    public static final Pattern hrefPattern = Pattern.compile(
            "(?i)\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern entityPattern = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

    private BookmarkParser() {
    }

    /** Drops inner tags and turns HTML entities into characters; null becomes "". */
    public static String decodeEntities(String text) {
        if (text == null) return "";
        String plain = text.replaceAll("(?s)<[^>]*>", "");
        Matcher matcher = entityPattern.matcher(plain);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String value;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                value = codePoint(entity.substring(2), 16);
            } else if (entity.startsWith("#")) {
                value = codePoint(entity.substring(1), 10);
            } else if ("amp".equals(entity)) {
                value = "&";
            } else if ("lt".equals(entity)) {
                value = "<";
            } else if ("gt".equals(entity)) {
                value = ">";
            } else if ("quot".equals(entity)) {
                value = "\"";
            } else if ("apos".equals(entity)) {
                value = "'";
            } else {
                value = " ";
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString().trim();
    }

    private static String codePoint(String digits, int radix) {
        try {
            int code = Integer.parseInt(digits, radix);
            return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** One line of text for an M3U entry: line breaks and control characters become spaces, runs of spaces collapse. */
    public static String cleanText(String text) {
        if (text == null) return "";
        return text.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
    }
}
