/*
 * Keeps synced ucis with optional display names in the one-table SQLite database syncedUci.db,
 * schema version 1. Each method opens the database, runs one statement or query, and closes it in
 * a finally block, so no connection stays open between calls.
 */
package com.calrinex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

class SyncedUciDBHelper extends SQLiteOpenHelper
{
    public SyncedUciDBHelper(Context context) {
        super(context, "syncedUci.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // uci is the primary key, so each uci appears at most once.
        db.execSQL("create table syncedUci ( uci text primary key not null,display_name text  )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previousVersion, int currentVersion) {

    }
    
    public void addUci(String uci, String name) {
        Log.d("Calrinex", uci + " " + name);

        SQLiteDatabase db = getWritableDatabase();
        try {
            // insert or replace overwrites the name of an existing uci instead of failing.
            SQLiteStatement stmt = db.compileStatement("insert or replace into syncedUci(uci, display_name) values( ?,?)");
            stmt.bindString(1, uci);
            // Android's bindString rejects null, so name must be non-null even though the column
            // allows null.
            stmt.bindString(2, name);            
            stmt.execute();
        } finally {
            db.close();
        }
    }
    
    public void removeUciByType(String type) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            SQLiteStatement stmt = db.compileStatement("delete from syncedUci where uci like ?");
            // Prefix match: type "ab" deletes every uci starting with "ab"; LIKE ignores ASCII
            // case, and % or _ inside type act as wildcards.
            stmt.bindString(1, type + "%");
            stmt.execute();
        } finally {
            db.close();
        }
    }
    
    /**
     * Null when the uci is absent.
     */
    public String getDisplayName(String uci) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select display_name from syncedUci where uci = ?", new String[]{ uci });
        try {
            // Also null when the stored display_name is null.
            if (!c.moveToNext()) return null;
            return c.getString(0);
        } finally {
            c.close();
            db.close();
        }

    }
    
    public Set<Uci> findAll() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select uci from syncedUci", null);
        try {
            Set<Uci> ucis = new HashSet<Uci>();             
            while (c.moveToNext()) {
                String uci = c.getString(0);
                // Rebuilds each Uci from its stored string; duplicates cannot occur because of the
                // primary key.
                ucis.add(new Uci(uci));
            }
            return ucis;
        } finally {
            c.close();
            db.close();
        }
    }
    
    public void removeAllUci() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            SQLiteStatement stmt = db.compileStatement("delete from syncedUci");
            stmt.execute();
        } finally {
            db.close();
        }        
    }
}
