// Stand-in for ormlite-sqlcipher's com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper
// (not served here). It hands on to the served ormlite-android 5.1 helper over Android's own SQLite
// and DOES NOT ENCRYPT: getPassword() is asked for by the subclass's contract only, and the
// database file is plain SQLite. onCreate/onUpgrade reach the subclass with the database under
// SQLCipher's type (the net.sqlcipher stand-in).
package com.j256.ormlite.cipher.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.j256.ormlite.support.ConnectionSource;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class OrmLiteSqliteOpenHelper extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper {

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
            int newVersion);

    /** The SQLCipher key; this stand-in does not encrypt and does not use it. */
    protected abstract String getPassword();

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase database, ConnectionSource connectionSource) {
        onCreate(new SQLiteDatabase(database), connectionSource);
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        onUpgrade(new SQLiteDatabase(database), connectionSource, oldVersion, newVersion);
    }
}
