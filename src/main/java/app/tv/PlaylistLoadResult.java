package app.tv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playlist read by PlaylistRepository.loadPlaylist: the bytes, whether they were just
 * downloaded or confirmed unchanged by the server (fresh) or taken from the stored copy, and the
 * HTTP validators to send next time.
 */
public final class PlaylistLoadResult {
    public final byte[] data;
    public final boolean fresh;
    public final Metadata metadata;

    public PlaylistLoadResult(byte[] data, boolean fresh, Metadata metadata) {
        this.data = data;
        this.fresh = fresh;
        this.metadata = metadata;
    }

    /** ETag and Last-Modified of a downloaded playlist, kept as "playlist_cache_metadata_ID". */
    public static final class Metadata {
        public final String etag;
        public final String lastModified;
        public final long fetchedAt;

        public Metadata(String etag, String lastModified, long fetchedAt) {
            this.etag = etag == null ? "" : etag;
            this.lastModified = lastModified == null ? "" : lastModified;
            this.fetchedAt = fetchedAt;
        }

        /** Null for an empty or invalid stored value. */
        public static Metadata fromJson(String json) {
            if (json == null || json.length() == 0) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                return new Metadata(object.optString("etag", ""), object.optString("lastModified", ""),
                        object.optLong("fetchedAt", 0L));
            } catch (JSONException e) {
                return null;
            }
        }

        public final String toJson() {
            try {
                return new JSONObject().put("etag", etag).put("lastModified", lastModified)
                        .put("fetchedAt", fetchedAt).toString();
            } catch (JSONException e) {
                return "{}";
            }
        }
    }
}
