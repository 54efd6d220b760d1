/*
 * Tests the DAO and DiaryDatabase directly against the database file: changing the key, migrating
 * a version 1 file, and how the reads filter, order and count by day. Each DAO call runs through
 * background, and LiveData results are read through value. open resets the database singleton with
 * the key set in GlobalData, so a test can reopen the same file under another key.
 */
package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;

import net.sqlcipher.database.SQLiteException;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class DatabaseTest extends AppTest {

    /**
     * Runs the call on a new thread and waits for it. A thrown exception comes back wrapped in an
     * ExecutionException whose cause is that exception.
     */
    private static <T> T background(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** The first value that the LiveData delivers to an observer. */
    private static <T> T value(LiveData<T> data) {
        // The observer is never removed. waitFor keeps running the main looper until the first
        // result has been delivered.
        List<T> seen = new ArrayList<>();
        data.observeForever(seen::add);
        waitFor(() -> !seen.isEmpty());
        return seen.get(0);
    }

    private DayEntryDao open(String key) throws Exception {
        // The singleton is closed and cleared before the key is set, so the getDatabase call after
        // it builds a new instance.
        freshDatabase();
        app.setState(key);
        return DiaryDatabase.getDatabase(app).dayEntryDao();
    }

    private static DayEntry entry(String text, long time) {
        DayEntry entry = new DayEntry(text, new Date(time), "Misc");
        entry.setContacts("");
        return entry;
    }

    @Test
    public void newKeyOpensTheDatabaseAndTheOldOneIsRefused() throws Exception {
        DayEntryDao dao = open("old");
        background(() -> {
            dao.insert(entry("kept", 1000));
            return null;
        });
        // The new key contains a quote, so reopening with it checks that the quote is kept as part
        // of the key.
        assertTrue(DiaryDatabase.getDatabase(app).setNewPW("new'key"));

        DayEntryDao reopened = open("new'key");
        assertEquals(1, (int) background(reopened::getNumberOfEntries));
        // open itself does not fail with the wrong key. The failure shows up on the first query,
        // as a SQLCipher SQLiteException.
        DayEntryDao refused = open("old");
        try {
            background(refused::getNumberOfEntries);
            throw new AssertionError("the old key opened the database");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SQLiteException);
        }
    }

    @Test
    public void versionOneDatabaseIsMigratedWithItsEntries() throws Exception {
        // Builds a version 1 file with the platform's SQLite, which has no contacts or
        // contactcount columns. Opening it must migrate the file and fill the new columns with ""
        // and 0.
        File file = app.getDatabasePath("diary_database");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE dayentries (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, freetext TEXT NOT NULL,"
                + " timestamp INTEGER NOT NULL, type TEXT NOT NULL, erased INTEGER NOT NULL DEFAULT 0)");
        v1.execSQL("INSERT INTO dayentries (freetext, timestamp, type) VALUES ('before', 5000, 'Party')");
        v1.setVersion(1);
        v1.close();

        DayEntryDao dao = open("key");
        DayEntry migrated = background(() -> dao.getEntry(1));
        assertEquals("before", migrated.getFreeText());
        assertEquals(5000, migrated.getDate().getTime());
        assertEquals("", migrated.getContacts());
        assertEquals(0, migrated.getContactNum());
    }

    @Test
    public void readsLeaveErasedRowsOutAndCountByDay() throws Exception {
        DayEntryDao dao = open("key");
        // One day in milliseconds, so multiples of it fall exactly on the start of a UTC day.
        long day = 86_400_000L;
        background(() -> {
            dao.insert(entry("first", 10 * day));
            dao.insert(entry("second", 10 * day + 5));
            dao.insert(entry("next day", 11 * day));
            DayEntry erased = entry("erased", 10 * day + 7);
            dao.insert(erased);
            // insert does not return the new ID. In a fresh table, the fourth autoincrement row
            // gets ID 4.
            erased.setID(4);
            erased.erase();
            dao.updateEntry(erased);
            return null;
        });

        // Four rows exist, but the erased one is left out, which leaves three.
        assertEquals(3, (int) background(dao::getNumberOfEntries));
        assertNull(background(() -> dao.getEntry(4)));
        assertEquals(3, value(dao.getAllDayEntries()).size());
        // BETWEEN includes both ends, and the newest comes first.
        List<DayEntry> between = value(dao.findEntriesBetweenDates(10 * day + 5, 11 * day));
        assertEquals("next day", between.get(0).getFreeText());
        assertEquals("second", between.get(1).getFreeText());
        assertEquals(2, between.size());
        // With both ends at 10 * day, BETWEEN matches exactly that millisecond, and only "first"
        // has it.
        assertEquals(1, value(dao.findEntriesBetweenDates(new Date(10 * day), new Date(10 * day))).size());

        List<EntryTuple> perDay = value(dao.getNumEntriesByDay(0, 20 * day));
        assertEquals("1970-01-11", perDay.get(0).date);
        // "first" and "second" share a day, and the erased row from the same day is not counted.
        assertEquals(2, perDay.get(0).num);
        assertEquals("1970-01-12", perDay.get(1).date);
        assertEquals(1, perDay.get(1).num);

        background(() -> {
            dao.deleteAll();
            return null;
        });
        // The condition 1 counts every row, so this shows that deleteAll also removed the erased
        // row.
        assertEquals(0, rows("1"));
    }
}
