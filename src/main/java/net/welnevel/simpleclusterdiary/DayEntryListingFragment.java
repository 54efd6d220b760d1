package net.welnevel.simpleclusterdiary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;

/**
 * The entries of one day, newest at the bottom. The screen that holds it is told through its
 * LiveCycleListener once the list exists.
 */
public class DayEntryListingFragment extends Fragment {
    private LiveCycleListener mListener;
    private DayEntryViewModel mViewModel;
    private DayEntryAdapter mAdapter;
    private RecyclerView mList;
    private Date mDay;
    private int mSelectedID = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = (RecyclerView) inflater.inflate(R.layout.fragment_day_entry_list, container, false);
        mViewModel = new ViewModelProvider(this).get(DayEntryViewModel.class);
        mAdapter = new DayEntryAdapter(null, getContext(), mViewModel);
        mAdapter.setSelectedItemID(mSelectedID);
        mList.setAdapter(mAdapter);
        mViewModel.getEntries().observe(getViewLifecycleOwner(), mAdapter::setDayEntries);
        // A day set before the view existed is shown now.
        if (mDay != null) setDisplayDay(mDay);
        if (mListener != null) mListener.onCreatedView();
        return mList;
    }

    public void setListener(LiveCycleListener listener) {
        mListener = listener;
    }

    /**
     * Only rows created after this call hand on their clicks, so it belongs in onCreatedView.
     */
    public void setItemListener(ListListener listener) {
        mAdapter.setClickListener(listener);
    }

    /**
     * Lists the entries from 00:00:00.000 to 23:59:59.999 of the given day.
     */
    public void setDisplayDay(Date day) {
        mDay = day;
        if (mViewModel == null) return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        mViewModel.setFromDate(cal.getTime());
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);
        mViewModel.setToDate(cal.getTime());
    }

    public void setSelectedItemID(int id) {
        mSelectedID = id;
        if (mAdapter != null) mAdapter.setSelectedItemID(id);
    }

    /**
     * The list is laid out from the bottom, newest first, so position 0 is the newest entry.
     */
    public void scrollToBottom() {
        if (mList != null) mList.scrollToPosition(0);
    }
}
