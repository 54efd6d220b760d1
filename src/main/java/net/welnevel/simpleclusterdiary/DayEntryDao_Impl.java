/*
 * Implements DayEntryDao on Room's RoomDatabase by turning DayEntry objects into rows of the
 * dayentries table and back. Inserts, updates and deleteAll each run inside a transaction.
 * getEntry and getNumberOfEntries query once and block the caller. The list and per-day queries
 * return LiveData that reruns its query whenever dayentries changes. Every read except deleteAll
 * leaves out rows whose erased column is nonzero. Writes bind fields through bindDayEntry, reads
 * build entries in readDayEntries, and both pass dates through Converters as a timestamp in
 * milliseconds.
 */
package net.welnevel.simpleclusterdiary;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DayEntryDao_Impl implements DayEntryDao {
  // Shared by all queries and by the adapters and statement built in the constructor, which
  // compile against it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DayEntry> __insertionAdapterOfDayEntry;

  private final EntityDeletionOrUpdateAdapter<DayEntry> __updateAdapterOfDayEntry;

  // One compiled DELETE statement reused across calls; every acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DayEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR ABORT makes a constraint failure throw and undo this statement, which then rolls back the
    // enclosing transaction in insert.
    this.__insertionAdapterOfDayEntry = new EntityInsertionAdapter<DayEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif turns ID 0 into NULL, so the row gets the next autoincrement ID.
        return "INSERT OR ABORT INTO `dayentries` (`ID`,`freetext`,`timestamp`,`type`,`contacts`,`contactcount`,`erased`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DayEntry value) {
        bindDayEntry(stmt, value);
      }
    };
    this.__updateAdapterOfDayEntry = new EntityDeletionOrUpdateAdapter<DayEntry>(__db) {
      @Override
      public String createQuery() {
        // The ID appears twice: placeholder 1 rewrites it with its own value through bindDayEntry,
        // and placeholder 8 picks the row, so a DayEntry whose ID matches no row changes nothing.
        return "UPDATE OR ABORT `dayentries` SET `ID` = ?,`freetext` = ?,`timestamp` = ?,`type` = ?,`contacts` = ?,`contactcount` = ?,`erased` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DayEntry value) {
        bindDayEntry(stmt, value);
        // Placeholder 8 is the WHERE clause's ID. It is bound after bindDayEntry has filled 1 to
        // 7.
        stmt.bindLong(8, value.getID());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM dayentries";
        return _query;
      }
    };
  }

  // Placeholders 1 to 7 follow the column order of both the INSERT and the UPDATE column lists, so
  // a new column must be added to both queries and here in the same position.
  private static void bindDayEntry(SupportSQLiteStatement stmt, DayEntry value) {
    stmt.bindLong(1, value.getID());
    bindString(stmt, 2, value.getFreeText());
    bindDate(stmt, 3, value.getDate());
    bindString(stmt, 4, value.getType());
    bindString(stmt, 5, value.getContacts());
    stmt.bindLong(6, value.getContactNum());
    // Stored as 1 or 0. readDayEntries turns any nonzero value back into true, and the read
    // queries match erased=0.
    stmt.bindLong(7, value.isErased() ? 1 : 0);
  }

  private static void bindDate(SupportSQLiteProgram stmt, int index, Date value) {
    // When the converter gives null, SQL NULL is bound instead of a number.
    final Long _tmp = Converters.dateToTimestamp(value);
    if (_tmp == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, _tmp);
    }
  }

  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final DayEntry entry) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDayEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEntry(final DayEntry... dayEntries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given entries are updated in one transaction, so a failure on any of them undoes the
      // others. The count of changed rows is not returned.
      __updateAdapterOfDayEntry.handleMultiple(dayEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it is not handed out again while still in use here.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<DayEntry>> getAllDayEntries() {
    // Newest first, by timestamp.
    final String _sql = "SELECT * FROM dayentries WHERE erased=0 ORDER BY timestamp DESC";
    return createDayEntriesLiveData(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public LiveData<List<DayEntry>> findEntriesBetweenDates(final long startDate, final long endDate) {
    // BETWEEN includes both bounds. For example, start 5000 and end 6000 match rows stamped
    // exactly 5000 or 6000.
    final String _sql = "SELECT * FROM dayentries WHERE erased=0 AND timestamp BETWEEN ? AND ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, startDate);
    _statement.bindLong(2, endDate);
    return createDayEntriesLiveData(_statement);
  }

  @Override
  public LiveData<List<DayEntry>> findEntriesBetweenDates(final Date startDate, final Date endDate) {
    final String _sql = "SELECT * FROM dayentries WHERE erased=0 AND timestamp BETWEEN ? AND ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null Date is bound as NULL. Under SQL rules, a comparison with NULL matches no row, so the
    // list comes back empty.
    bindDate(_statement, 1, startDate);
    bindDate(_statement, 2, endDate);
    return createDayEntriesLiveData(_statement);
  }

  @Override
  public DayEntry getEntry(final int id) {
    // Gives null both for a missing ID and for an erased row, because erased=0 is part of the
    // filter.
    final String _sql = "SELECT * FROM dayentries WHERE erased=0 AND ID=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final List<DayEntry> _result = readDayEntries(_cursor);
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _cursor.close();
      // Returns the query object to Room's pool, so it must not be used after this point.
      _statement.release();
    }
  }

  @Override
  public int getNumberOfEntries() {
    final String _sql = "SELECT count(*) FROM dayentries WHERE erased=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // count(*) always yields one row. The 0 branch only covers a cursor that has no row at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<EntryTuple>> getNumEntriesByDay(final long startDate, final long endDate) {
    // Timestamps are in milliseconds, so the integer division gives seconds since the epoch, and
    // unixepoch without a localtime modifier buckets rows by UTC day. For example, 864,000,000 ms
    // becomes 864,000 s, which is exactly the start of a UTC day.
    final String _sql = "SELECT strftime('%Y-%m-%d', timestamp / 1000, 'unixepoch' ) AS date, count(*) as num FROM dayentries WHERE erased=0 AND timestamp BETWEEN ? AND ? GROUP BY date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, startDate);
    _statement.bindLong(2, endDate);
    // The Callable reuses the same bound statement on every rerun. The statement is released only
    // in finalize, once the LiveData's Callable is no longer referenced.
    return __db.getInvalidationTracker().createLiveData(new String[]{"dayentries"}, false, new Callable<List<EntryTuple>>() {
      @Override
      public List<EntryTuple> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfNum = CursorUtil.getColumnIndexOrThrow(_cursor, "num");
          final List<EntryTuple> _result = new ArrayList<EntryTuple>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EntryTuple _item = new EntryTuple();
            _item.date = _cursor.getString(_cursorIndexOfDate);
            _item.num = _cursor.getInt(_cursorIndexOfNum);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Takes ownership of the statement for the lifetime of the LiveData. It is shared by
  // getAllDayEntries and both findEntriesBetweenDates overloads.
  private LiveData<List<DayEntry>> createDayEntriesLiveData(final RoomSQLiteQuery _statement) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"dayentries"}, false, new Callable<List<DayEntry>>() {
      @Override
      public List<DayEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return readDayEntries(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Column indexes are looked up by name once, before the loop. A column missing from the query
  // throws instead of reading the wrong field.
  private static List<DayEntry> readDayEntries(final Cursor _cursor) {
    final int _cursorIndexOfMID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
    final int _cursorIndexOfMFreeText = CursorUtil.getColumnIndexOrThrow(_cursor, "freetext");
    final int _cursorIndexOfMDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
    final int _cursorIndexOfMType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfMContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "contacts");
    final int _cursorIndexOfMContactNum = CursorUtil.getColumnIndexOrThrow(_cursor, "contactcount");
    final int _cursorIndexOfErased = CursorUtil.getColumnIndexOrThrow(_cursor, "erased");
    final List<DayEntry> _result = new ArrayList<DayEntry>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final DayEntry _item = new DayEntry();
      _item.setID(_cursor.getInt(_cursorIndexOfMID));
      _item.setFreeText(_cursor.getString(_cursorIndexOfMFreeText));
      // isNull is checked first so that a NULL timestamp reaches the converter as null rather than
      // as a number.
      final Long _tmp = _cursor.isNull(_cursorIndexOfMDate) ? null : _cursor.getLong(_cursorIndexOfMDate);
      _item.setDate(Converters.fromTimestamp(_tmp));
      _item.setType(_cursor.getString(_cursorIndexOfMType));
      _item.setContacts(_cursor.getString(_cursorIndexOfMContacts));
      _item.setContactNum(_cursor.getInt(_cursorIndexOfMContactNum));
      _item.setErased(_cursor.getInt(_cursorIndexOfErased) != 0);
      _result.add(_item);
    }
    return _result;
  }
}
