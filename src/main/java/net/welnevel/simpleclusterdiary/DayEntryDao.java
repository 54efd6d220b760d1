/*
 * Room DAO for the dayentries table, where every reading query skips soft-deleted rows. The
 * LiveData queries re-emit whenever the table changes, while the plain-return ones run
 * synchronously, which Room rejects on the main thread by default. Timestamps are compared as
 * epoch milliseconds.
 */
package net.welnevel.simpleclusterdiary;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.Date;
import java.util.List;

@Dao
public interface DayEntryDao {
    /**
     * Newest entries come first.
     */
    @Query("SELECT * FROM dayentries WHERE erased=0 ORDER BY timestamp DESC")
    LiveData<List<DayEntry>> getAllDayEntries();

    /**
     * BETWEEN includes both ends, so for one day pass its midnight and 23:59:59.999 in
     * milliseconds.
     */
    @Query("SELECT * FROM dayentries WHERE erased=0 AND timestamp BETWEEN :startDate AND :endDate ORDER BY timestamp DESC")
    LiveData<List<DayEntry>> findEntriesBetweenDates(long startDate, long endDate);

    /**
     * The Date arguments go through the Date type converter, so they select the same rows as the
     * long version for the same milliseconds.
     */
    @Query("SELECT * FROM dayentries WHERE erased=0 AND timestamp BETWEEN :startDate AND :endDate ORDER BY timestamp DESC")
    LiveData<List<DayEntry>> findEntriesBetweenDates(Date startDate, Date endDate);

    /**
     * Room returns null when no row matches, including when the row with that ID is erased.
     */
    @Query("SELECT * FROM dayentries WHERE erased=0 AND ID=:id")
    DayEntry getEntry(int id);

    /**
     * Physically removes every row, erased ones included, unlike the soft delete done through
     * updateEntry.
     */
    @Query("DELETE FROM dayentries")
    void deleteAll();

    /**
     * Counts only rows that are not erased.
     */
    @Query("SELECT count(*) FROM dayentries WHERE erased=0")
    int getNumberOfEntries();

    /**
     * timestamp holds milliseconds, so it is divided by 1000 for unixepoch. The day boundary is
     * UTC, not local time.
     */
    @Query("SELECT strftime('%Y-%m-%d', timestamp / 1000, 'unixepoch' ) AS date, count(*) as num FROM dayentries WHERE erased=0 AND timestamp BETWEEN :startDate AND :endDate GROUP BY date")
    LiveData<List<EntryTuple>> getNumEntriesByDay(long startDate, long endDate);

    /**
     * An entry with ID 0 gets a generated ID; the default conflict strategy aborts on a clash.
     */
    @Insert
    void insert(DayEntry entry);

    /**
     * Rows are matched by primary key, so an entry that was never inserted changes nothing.
     */
    @Update
    void updateEntry(DayEntry... dayEntries);
}
