/*
 * WildcardMatcher keeps a priority and compiles its pattern to a regex that must match the whole
 * string. '*' stands for any run of characters, dots included, and every other character is
 * literal, regex metacharacters too.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardMatcherTest {

    @Test
    public void starMatchesAnyRunAndTheRestIsLiteral() {
        WildcardMatcher matcher = new WildcardMatcher(2, "*.cdn.example.com/live/*.m3u8");
        assertEquals(2, matcher.priority);
        assertTrue(matcher.regex.matcher("a.b.cdn.example.com/live/ch1.m3u8").matches());
        assertFalse(matcher.regex.matcher("a.cdnXexample.com/live/ch1.m3u8").matches());
        // matches() needs the entire input, so any text after ".m3u8" fails the match.
        assertFalse(matcher.regex.matcher("a.cdn.example.com/live/ch1.m3u8?x").matches());
        assertTrue(new WildcardMatcher(0, "a+(b)|[c]").regex.matcher("a+(b)|[c]").matches());
    }
}
