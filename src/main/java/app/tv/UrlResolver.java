package app.tv;

import java.net.URI;

/** Resolves playlist entries against the playlist's own address. */
public final class UrlResolver {
    private UrlResolver() {
    }

    /**
     * An entry that already is an absolute URL is returned as it stands; anything else is resolved
     * against base, so "seg1.ts" under http://h/live/index.m3u8 gives http://h/live/seg1.ts.
     */
    public static URI resolve(URI base, String reference) {
        String ref = reference.trim();
        URI uri;
        try {
            uri = URI.create(ref);
        } catch (IllegalArgumentException e) {
            // Spaces and other characters a URI may not hold are escaped before resolving.
            uri = URI.create(ref.replace(" ", "%20").replace("|", "%7C").replace("^", "%5E"));
        }
        if (uri.isAbsolute()) {
            return uri;
        }
        return base.resolve(uri);
    }
}
