/*
 * Provides one shared, SQLCipher-encrypted Room database for diary entries, keyed by the bytes of
 * the app-wide GlobalData state, plus a shared thread pool for writes. getDatabase creates the
 * instance lazily, and later calls return the same instance. The two migrations carry an older
 * file up to the current schema one step at a time. setNewPW re-encrypts the open file under a new
 * key.
 */
package net.welnevel.simpleclusterdiary;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SupportFactory;

public abstract class DiaryDatabase extends RoomDatabase {
    public abstract DayEntryDao dayEntryDao();
    private static volatile DiaryDatabase INSTANCE;
    private static final int NUMBER_OF_THREADS = 4;
    /**
     * Writes handed to this pool may run on up to four threads at once, so they need not finish in
     * the order they were submitted.
     */
    static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    /**
     * Room chains migrations by version, so a version 1 file runs this step and then
     * MIGRATION_2_3. Existing rows get 0 for contactcount and an empty string for contacts.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE dayentries " +
                    " ADD COLUMN contactcount INTEGER NOT NULL DEFAULT 0");
        }
    };
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE dayentries " +
                    " ADD COLUMN contacts TEXT NOT NULL DEFAULT ''");
        }
    };

    private static RoomDatabase.Callback sDiaryDatabaseCallback =
            new RoomDatabase.Callback(){
                @Override
                public void onOpen (SupportSQLiteDatabase db){
                    super.onOpen(db);
                    databaseWriteExecutor.execute(() -> {
                    });
                }
            };
    private Context mContext;

    static DiaryDatabase getDatabase (final Context context){
        if (INSTANCE == null){
            synchronized (DiaryDatabase.class){
                if(INSTANCE == null){
                    // The context must be the GlobalData application object, or the cast fails.
                    // Its state string, turned into bytes with the platform charset, is the key
                    // SupportFactory uses to open the file.
                    final byte[] password = ((GlobalData)context).getState().getBytes();
                    SupportFactory factory = new SupportFactory(password);

                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),DiaryDatabase.class,"diary_database")
                    .openHelperFactory(factory).addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Works on the shared INSTANCE and rekeys the file in place. Later opens through getDatabase
     * use GlobalData's state as the key, so that state has to hold the same key.
     */
    public boolean setNewPW(String state){
        final SupportSQLiteDatabase db = INSTANCE.getOpenHelper().getWritableDatabase();
        // single quotes are doubled so the key stays a single SQL string literal
        db.query("PRAGMA rekey = '"+state.replace("'","''")+"'").close();
        return true;
    }
}
