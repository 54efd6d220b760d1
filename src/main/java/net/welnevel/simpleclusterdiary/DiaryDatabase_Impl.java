/*
 * Implements the diary database for Room: the open helper that creates, migrates and checks the
 * dayentries table, the invalidation tracker that watches that table, a bulk delete, and the
 * lazily made DAO. createOpenHelper hands its callback to the configured helper factory, so the
 * SupportFactory set in getDatabase decides how the file is opened. Room calls the delegate
 * methods as the file is created, opened or migrated. onValidateSchema must pass before the
 * database is used.
 */
package net.welnevel.simpleclusterdiary;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DiaryDatabase_Impl extends DiaryDatabase {
  private volatile DayEntryDao _dayEntryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 3 matches the newest migration target. The two hash strings are compared with the
    // one stored in room_master_table to tell whether the file's schema is the one this code
    // expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // A new file gets the full current table at once, including erased with default 0, so no
        // migration runs on it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dayentries` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `freetext` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT NOT NULL, `contacts` TEXT NOT NULL, `contactcount` INTEGER NOT NULL, `erased` INTEGER NOT NULL DEFAULT 0)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '03033a2c2a7fd4a8377a58d5e548ed39')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `dayentries`");
        // Used when Room discards old data instead of migrating; each registered callback is told
        // after the table is dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker set up before the registered callbacks
        // run, so writes those callbacks make are already tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Full-text sync triggers are removed before migrations run; the shadow table map below is
        // empty, so this schema has no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, SQL type, NOT NULL, primary key position and default. ID is
        // the only key column (position 1), and only erased declares a default. A migrated file
        // must match all seven columns exactly.
        final HashMap<String, TableInfo.Column> _columnsDayentries = new HashMap<String, TableInfo.Column>(7);
        _columnsDayentries.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayentries.put("freetext", new TableInfo.Column("freetext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayentries.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayentries.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayentries.put("contacts", new TableInfo.Column("contacts", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayentries.put("contactcount", new TableInfo.Column("contactcount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDayentries.put("erased", new TableInfo.Column("erased", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDayentries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDayentries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDayentries = new TableInfo("dayentries", _columnsDayentries, _foreignKeysDayentries, _indicesDayentries);
        final TableInfo _existingDayentries = TableInfo.read(_db, "dayentries");
        // A mismatch returns the expected and found layouts, which makes the open fail instead of
        // running on a wrong schema.
        if (! _infoDayentries.equals(_existingDayentries)) {
          return new RoomOpenHelper.ValidationResult(false, "dayentries(net.welnevel.simpleclusterdiary.DayEntry).\n"
                  + " Expected:\n" + _infoDayentries + "\n"
                  + " Found:\n" + _existingDayentries);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "03033a2c2a7fd4a8377a58d5e548ed39", "19b85b2ad385141869b6a6a34329fc81");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only dayentries is watched, so any write to it notifies observers such as the LiveData
    // queries returned by the DAO.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dayentries");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `dayentries`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint and VACUUM shrink the file. VACUUM is
      // skipped while an outer transaction is still open, because SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DayEntryDao dayEntryDao() {
    // The field is checked once without locking and again under the lock, so concurrent first
    // calls still end up sharing one DAO instance.
    if (_dayEntryDao != null) {
      return _dayEntryDao;
    } else {
      synchronized(this) {
        if(_dayEntryDao == null) {
          _dayEntryDao = new DayEntryDao_Impl(this);
        }
        return _dayEntryDao;
      }
    }
  }
}
