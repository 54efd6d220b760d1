/*
 * Sits between the view model and the database. Reads go straight to the DAO, while insert and
 * update are queued on the database's write pool and return at once, before the write has run.
 */
package net.welnevel.simpleclusterdiary;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;

class DiaryRepository {
    private DayEntryDao mDiaryEntryDao;
    private final DiaryDatabase mDB;

    DiaryRepository(Application application)
    {
        mDB = DiaryDatabase.getDatabase(application);
        mDiaryEntryDao = mDB.dayEntryDao();
    }

    LiveData<List<DayEntry>> getAllDayEntries(){
        return mDiaryEntryDao.getAllDayEntries();
    }

    LiveData<List<DayEntry>> getEntriesBetweenDates(long startDate, long endDate)
    {
        return mDiaryEntryDao.findEntriesBetweenDates(startDate, endDate);
    }

    /**
     * This call and getEntry run on the caller's thread and return a value directly, unlike the
     * LiveData queries. Room rejects such queries on the main thread unless the builder allows
     * them, and getDatabase does not.
     */
    int getNumberOfEntries() { return mDiaryEntryDao.getNumberOfEntries();}

    LiveData<List<EntryTuple>> getNumEntriesByDay(long startDate, long endDate) {
        return mDiaryEntryDao.getNumEntriesByDay(startDate,endDate);
    }

    void insert(DayEntry newDayEntry)
    {
        DiaryDatabase.databaseWriteExecutor.execute(()->{
            mDiaryEntryDao.insert(newDayEntry);
        });

    }
    void updateEntry(DayEntry... entry){
        DiaryDatabase.databaseWriteExecutor.execute(()->{
            mDiaryEntryDao.updateEntry(entry);
        });
    }

    public DayEntry getEntry(int id) {
        return mDiaryEntryDao.getEntry(id);
    }

    public boolean setNewPW(String state) {
        return mDB.setNewPW(state);
    }
}
