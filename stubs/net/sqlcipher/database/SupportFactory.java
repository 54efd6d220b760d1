/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SupportFactory: SQLCipher's native library does
 * not load in a JVM. It encrypts nothing. androidx.sqlite's framework helper does the database
 * work, and the key is checked instead: a file takes the key that it is first opened with (its
 * SHA-256 is kept in the table sqlcipher_key), another key is refused with "file is not a database"
 * before anything else is read, and "PRAGMA rekey = '<key>'" sets a new key.
 */
package net.sqlcipher.database;

import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    private static final String REKEY = "PRAGMA rekey = '";
    private final byte[] mPassphrase;

    public SupportFactory(byte[] passphrase) {
        mPassphrase = passphrase;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        final SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        SupportSQLiteOpenHelper.Configuration keyed = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(new SupportSQLiteOpenHelper.Callback(callback.version) {
                    @Override
                    public void onConfigure(SupportSQLiteDatabase db) {
                        checkKey(db, mPassphrase);
                        callback.onConfigure(db);
                    }

                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        callback.onCreate(db);
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                        callback.onUpgrade(db, oldVersion, newVersion);
                    }

                    @Override
                    public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                        callback.onDowngrade(db, oldVersion, newVersion);
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        callback.onOpen(db);
                    }
                }).build();
        return keyed(SupportSQLiteOpenHelper.class, new FrameworkSQLiteOpenHelperFactory().create(keyed));
    }

    /**
     * Hands every call on to target. Databases that it returns are wrapped the same way, and
     * "PRAGMA rekey" run through one of them stores the new key.
     */
    private static <T> T keyed(Class<T> type, T target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("query") && args.length == 1 && args[0] instanceof String
                    && ((String) args[0]).startsWith(REKEY)) {
                String sql = (String) args[0];
                String key = sql.substring(REKEY.length(), sql.lastIndexOf('\'')).replace("''", "'");
                ((SupportSQLiteDatabase) target).execSQL("UPDATE sqlcipher_key SET hash = ?", new Object[]{hash(key.getBytes())});
                return new MatrixCursor(new String[]{"ok"});
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return result instanceof SupportSQLiteDatabase ? keyed(SupportSQLiteDatabase.class, (SupportSQLiteDatabase) result) : result;
        }));
    }

    private static void checkKey(SupportSQLiteDatabase db, byte[] passphrase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sqlcipher_key (hash BLOB NOT NULL)");
        try (Cursor cursor = db.query("SELECT hash FROM sqlcipher_key")) {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO sqlcipher_key (hash) VALUES (?)", new Object[]{hash(passphrase)});
            } else if (!Arrays.equals(cursor.getBlob(0), hash(passphrase))) {
                throw new SQLiteException("file is not a database");
            }
        }
    }

    private static byte[] hash(byte[] key) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
