package net.welnevel.simpleclusterdiary;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.Date;
import java.util.List;

/**
 * Entries of a date range for a screen. getEntries and getNumEntriesByDay give the same LiveData
 * on every call, and both query again whenever setFromDate or setToDate changes the range.
 */
public class DayEntryViewModel extends AndroidViewModel {
    private final DiaryRepository mRepository;
    private final MutableLiveData<long[]> mRange = new MutableLiveData<>();
    private final LiveData<List<DayEntry>> mEntries;
    private final LiveData<List<EntryTuple>> mNumEntriesByDay;
    private Date mFromDate;
    private Date mToDate;

    public DayEntryViewModel(@NonNull Application application) {
        super(application);
        mRepository = new DiaryRepository(application);
        mEntries = Transformations.switchMap(mRange, range -> mRepository.getEntriesBetweenDates(range[0], range[1]));
        mNumEntriesByDay = Transformations.switchMap(mRange, range -> mRepository.getNumEntriesByDay(range[0], range[1]));
    }

    public LiveData<List<DayEntry>> getEntries() {
        return mEntries;
    }

    public LiveData<List<EntryTuple>> getNumEntriesByDay() {
        return mNumEntriesByDay;
    }

    public void setFromDate(Date date) {
        mFromDate = date;
        updateRange();
    }

    public void setToDate(Date date) {
        mToDate = date;
        updateRange();
    }

    /**
     * Nothing is queried until both ends of the range are set.
     */
    private void updateRange() {
        if (mFromDate != null && mToDate != null) {
            mRange.setValue(new long[]{mFromDate.getTime(), mToDate.getTime()});
        }
    }

    public void insert(DayEntry entry) {
        mRepository.insert(entry);
    }

    public void updateEntry(DayEntry entry) {
        mRepository.updateEntry(entry);
    }

    /**
     * Synchronous, like the repository call: callers run it off the main thread.
     */
    public DayEntry getEntry(int id) {
        return mRepository.getEntry(id);
    }

    public int getNumberOfEntries() {
        return mRepository.getNumberOfEntries();
    }
}
