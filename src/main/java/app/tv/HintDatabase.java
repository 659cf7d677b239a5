package app.tv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SQLite store behind DecodeHintCache: one row per source key in table "hints". */
public final class HintDatabase extends SQLiteOpenHelper {
    public HintDatabase(Context context, int version) {
        super(context, "channel_decode_hints.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS hints (source_key TEXT PRIMARY KEY, w INTEGER NOT NULL, h INTEGER NOT NULL, "
                + "codec TEXT NOT NULL, depth INTEGER NOT NULL, scan TEXT NOT NULL, fps REAL NOT NULL, origin INTEGER NOT NULL, "
                + "updated INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Hints are advisory, so an old table is simply rebuilt.
        db.execSQL("DROP TABLE IF EXISTS hints");
        onCreate(db);
    }
}
