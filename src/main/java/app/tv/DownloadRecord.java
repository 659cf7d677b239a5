/*
 * Copies one database row into final fields by fixed column positions, so the query feeding the
 * cursor must put each value at the index read here; items starts as an empty list.
 */
package app.tv;

import android.database.Cursor;

import java.util.ArrayList;

public final class DownloadRecord {
    public final ArrayList items = new ArrayList();
    public final String name;
    public final String url;
    public final String path;
    public final String type;
    public final String hash;
    public final String cover;
    public final String author;
    public final String genre;
    public final String source;
    public final boolean favorite;
    public final String extra;
    public final int size;
    public final String date;
    /**
     * Reads the cursor's current row only; the caller must position it first, and columns 13, 17
     * and 18 are not read.
     */
    public DownloadRecord(Cursor cursor) {
        name = cursor.getString(4);
        url = cursor.getString(5);
        path = cursor.getString(6);
        type = cursor.getString(7);
        hash = cursor.getString(8);
        cover = cursor.getString(9);
        author = cursor.getString(10);
        genre = cursor.getString(14);
        source = cursor.getString(15);
        // Any nonzero integer counts as favorite.
        favorite = cursor.getInt(16) != 0;
        extra = cursor.getString(19);
        size = cursor.getInt(11);
        date = cursor.getString(12);
    }
}
