// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native libraries cannot run
// on the JVM here). It DOES NOT ENCRYPT: it is a plain Android SQLite database under SQLCipher's
// type, and the password the helper gives is not applied.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDatabase;

    /** Wraps the Android database the ormlite-sqlcipher stand-in opened. */
    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    /** Runs SQL that returns no rows, as given. */
    public void rawExecSQL(String sql) {
        mDatabase.execSQL(sql);
    }
}
