/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: SQLCipher's native library does
 * not load in a JVM. SupportFactory, the other stand-in here, throws it for a wrong key.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String error) {
        super(error);
    }
}
