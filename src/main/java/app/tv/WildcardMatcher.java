/*
 * Converts a pattern with * wildcards into an anchored regex and keeps it with a priority.
 */
package app.tv;

import java.util.regex.Pattern;

public final class WildcardMatcher {
    public final Pattern regex;
    public final int priority;

    public WildcardMatcher(int priority, String rawPattern) {
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < rawPattern.length(); i++) {
            char c = rawPattern.charAt(i);
            if (c == '*') { sb.append(".*"); }
            else {
                // Regex metacharacters are escaped, so "*.m3u8" becomes ^.*\.m3u8$, which matches
                // only whole strings ending in .m3u8.
                if (".[]{}()+-^$|?\\".indexOf(c) >= 0) sb.append('\\');
                sb.append(c);
            }
        }
        sb.append('$');
        this.regex = Pattern.compile(sb.toString());
        this.priority = priority;
    }
}
