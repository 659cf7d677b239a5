package app.tv;

import java.util.HashMap;

/**
 * Channel catalogs kept per takeover session (MainActivity.castSessionId, which is also the
 * controller's catalog id). When a session ends (abandonRemoteCatalog) or is replaced by another
 * claimSessionId (applySettings), the old session's entry is dropped. MainActivity.catalogStore is
 * read, null-guarded, in those two places only; nothing creates the store.
 */
public final class CatalogStore {
    public final HashMap<String, ChannelGroup[]> catalogs = new HashMap<String, ChannelGroup[]>();

    public synchronized void remove(String catalogId) {
        catalogs.remove(catalogId);
    }
}
