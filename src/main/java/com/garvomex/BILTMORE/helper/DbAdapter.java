package com.garvomex.BILTMORE.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvomex.BILTMORE.modal.Site;

public class DbAdapter extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sites.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVORITES = "favorites";

    public DbAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, site_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Site FavoritefindbyId(String siteId) {
        Cursor cursor = getReadableDatabase().query(TABLE_FAVORITES, new String[]{"_id", "site_id", "site_name"},
                "site_id = ?", new String[]{siteId}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Site site = new Site(cursor.getString(2), cursor.getInt(1));
            site.setId(cursor.getLong(0));
            return site;
        } finally {
            cursor.close();
        }
    }

    public long createfavoriteRecord(Site site) {
        ContentValues values = new ContentValues();
        values.put("site_id", site.SiteID);
        values.put("site_name", site.SiteName);
        return getWritableDatabase().insert(TABLE_FAVORITES, null, values);
    }
}
