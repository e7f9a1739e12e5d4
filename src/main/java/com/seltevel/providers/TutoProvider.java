/*
 * Keeps ad clicks in a single SQLite table, "referrers", and answers every query, insert, update
 * and delete against that table whatever URI is passed. attachInfo saves the authority before
 * Android calls onCreate, and onCreate uses that authority to name the database file. As a result,
 * two providers registered under different authorities keep separate files. onCreate also
 * publishes CONTENT_URI_AD_CLICKS, built from the host package name. The database is opened lazily
 * by SQLiteOpenHelper on the first read or write.
 */
package com.seltevel.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the ad clicks made in this game, so that the advertised games can read their referrers
 * Other games reach it under content://<bundle id>.tutoprovider/referrers
 */
public class TutoProvider extends ContentProvider {
    private static final String TABLE_REFERRERS = "referrers";

    // Ad clicks of this game
    public static Uri CONTENT_URI_AD_CLICKS;

    // The authority it is registered with; it names the provider's database
    private String authority;
    private SQLiteOpenHelper database;

    @Override
    public void attachInfo(Context _context, ProviderInfo _info) {
        // This must come before super.attachInfo, which calls onCreate; onCreate reads authority
        // to name the database, so in the other order the file would be "null.db".
        authority = _info.authority;
        super.attachInfo(_context, _info);
    }

    @Override
    public boolean onCreate() {
        CONTENT_URI_AD_CLICKS = Uri.parse("content://" + getContext().getPackageName() + ".tutoprovider/" + TABLE_REFERRERS);
        // One file per authority, for example com.example.game.a.tutoprovider.db, at schema
        // version 1.
        database = new SQLiteOpenHelper(getContext(), authority + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase _db) {
                // This runs only when the file holds no database yet; CrossPromotionTest writes
                // timestamp in seconds.
                _db.execSQL("CREATE TABLE " + TABLE_REFERRERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "bundle_id TEXT, production_app_id INTEGER, referrer TEXT, timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase _db, int _old_version, int _new_version) {}
        };
        return true;
    }

    @Override
    public Cursor query(Uri _uri, String[] _projection, String _selection, String[] _selection_args, String _sort_order) {
        // The URI is ignored and grouping is not used; the caller owns the returned cursor and
        // must close it.
        return database.getReadableDatabase().query(TABLE_REFERRERS, _projection, _selection, _selection_args, null, null, _sort_order);
    }

    @Override
    public Uri insert(Uri _uri, ContentValues _values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 is appended
        // to the URI as it is.
        long id = database.getWritableDatabase().insert(TABLE_REFERRERS, null, _values);
        return ContentUris.withAppendedId(_uri, id);
    }

    @Override
    public int delete(Uri _uri, String _selection, String[] _selection_args) {
        // A null selection deletes every row; the result is the number of rows removed.
        return database.getWritableDatabase().delete(TABLE_REFERRERS, _selection, _selection_args);
    }

    @Override
    public int update(Uri _uri, ContentValues _values, String _selection, String[] _selection_args) {
        return database.getWritableDatabase().update(TABLE_REFERRERS, _values, _selection, _selection_args);
    }

    @Override
    public String getType(Uri _uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
