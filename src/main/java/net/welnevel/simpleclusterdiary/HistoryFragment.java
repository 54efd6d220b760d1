/*
 * Shows a month calendar whose days are decorated with per-day entry counts, with a child list
 * fragment below it for the entries of the selected day. The view model's from/to dates drive
 * getNumEntriesByDay, and its observer hands each result to DayEntryCalendarDecorator and redraws
 * the decorations. Picking a day updates mDate and the list's display day. Paging to another month
 * moves the range to that whole month and clears the selection. The '+' button and a tap on a
 * listed entry both open the entry screen with mDate formatted as the "date" argument; a tapped
 * entry also passes its ID.
 */
package net.welnevel.simpleclusterdiary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.transition.TransitionInflater;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryFragment extends Fragment implements PlusInterface, LiveCycleListener, ListListener {

    private DayEntryViewModel mDayEntryViewModel;
    private MaterialCalendarView mCalendar;
    private LiveData<List<EntryTuple>> mCalendarData;
    private DayEntryCalendarDecorator mDecorator;
    private Observer<List<EntryTuple>> mObserver;
    private ConstraintLayout mView;
    /**
     * The selected day; it starts as the moment the fragment was created and is handed to the list
     * and to the entry screen.
     */
    private Calendar mDate;
    private DayEntryListingFragment mFragment;

    public static HistoryFragment newInstance(int index) {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEnterTransition(TransitionInflater.from(requireContext()).inflateTransition(R.transition.fade));


        mDayEntryViewModel = new ViewModelProvider(this).get(DayEntryViewModel.class);
        mDate = new GregorianCalendar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = (ConstraintLayout) inflater.inflate(R.layout.fragment_history, container, false);

        mCalendar = mView.findViewById(R.id.calendarlisting);
        mCalendar.setSelectedDate(CalendarDay.today());

        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The upper bound is tomorrow at midnight and the lower bound 32 days earlier: on May 20
        // the range runs from April 19 00:00 to May 21 00:00, so today is fully included.
        cal.add(Calendar.DATE,1);

        long to = cal.getTimeInMillis();
        cal.add(Calendar.DATE, -32);
        long from = cal.getTimeInMillis();


        mDecorator = new DayEntryCalendarDecorator();
        mCalendar.addDecorator(mDecorator);

        mObserver = new Observer<List<EntryTuple>>() {
            @Override
            public void onChanged(@Nullable final List<EntryTuple> entries) {
                // Each new count list replaces the decorator's data; invalidateDecorators makes
                // the calendar redraw the days it already shows.
                mDecorator.updateData(entries);
                mCalendar.invalidateDecorators();
            }
        };

        // Observed with the view lifecycle, so each new view adds its own observer and the old one
        // ends with its view.
        mDayEntryViewModel
                .getNumEntriesByDay()
                .observe(getViewLifecycleOwner(), mObserver);

        // The earlier date is "from" and the later one "to", as the DAO's BETWEEN needs them.
        mDayEntryViewModel.setFromDate(new Date(from));
        mDayEntryViewModel.setToDate(new Date(to));
        mCalendarData = mDayEntryViewModel.getNumEntriesByDay();

        mCalendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // mDate gets the picked day with the current time of day, as getDate leaves the
                // clock fields as they are.
                mDate = getDate(date);
                mFragment.setDisplayDay(mDate.getTime());
            }
        });

        mCalendar.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay d) {

                    // start and end come from two separate getDate calls because setToStartofMonth
                    // and setToEndofMonth change the Calendar passed to them.
                    Calendar start = getDate(d);
                    start = setToStartofMonth(start);

                    Calendar end = getDate(d);
                    end = setToEndofMonth(end);


                // Same order as above: the earlier date goes to setFromDate.
                mDayEntryViewModel.setFromDate(start.getTime());
                mDayEntryViewModel.setToDate(end.getTime());
                // After a month change no day is selected and the list is pointed at new Date(0),
                // the epoch, while mDate keeps the last picked day for the '+' button.
                mCalendar.clearSelection();
                mFragment.setDisplayDay(new Date(0));
            }
        });


        // mFragment is created after the listeners that use it. Those listeners only run on user
        // interaction, after this method has returned.
        // The list is a child of this screen. A new view replaces the list of the one before at once,
        // so the old list never calls back.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mFragment = new DayEntryListingFragment();
        mFragment.setListener(this);
        ft.replace(R.id.entrylist, mFragment);
        // commitNow attaches the list before this method returns, not on a later pass of the main
        // thread.
        ft.commitNow();


        return mView;
    }

    /**
     * Opens the entry screen with mDate as a string in the default-locale date format and no entry
     * ID.
     */
    @Override
    public void onPlusClick() {
        DateFormat df = DateFormat.getDateInstance();
        Bundle bundle = new Bundle();
        bundle.putString("date", df.format(mDate.getTime()));

        NavHostFragment.findNavController(this)
                .navigate(R.id.action_historyFragment_to_EntryFragment,bundle);
    }

    /**
     * Runs when the child list reports that its view exists, having received this fragment through
     * setListener; only then are the display day and the item listener set on it.
     */
    @Override
    public void onCreatedView() {
        mFragment.setDisplayDay(mDate.getTime());
        mFragment.setItemListener(this);
    }

    /**
     * Builds a Calendar on the given year, month and day, keeping the current time of day and the
     * default time zone.
     */
    private Calendar getDate(CalendarDay day) {
        Calendar start = new GregorianCalendar();

        // CalendarDay months start at 0, as Calendar months do, so March is Calendar.MARCH (2).
        start.set(day.getYear(), day.getMonth(), day.getDay());
        return start;
    }

    /**
     * Moves the Calendar in place to the first of its month at 00:00:00.000 and returns the same
     * object.
     */
    private Calendar setToStartofMonth(Calendar start) {
        start.set(Calendar.DAY_OF_MONTH,1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }
    /**
     * The last millisecond of the month's last day. getActualMaximum follows the month length, so
     * a 30-day month gives day 30 at 23:59:59.999.
     */
    private Calendar setToEndofMonth(Calendar start) {
        start.set(Calendar.DATE, start.getActualMaximum(Calendar.DAY_OF_MONTH));
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 59);
        start.set(Calendar.SECOND, 59);
        start.set(Calendar.MILLISECOND, 999);
        return start;
    }


    /**
     * Opens the tapped entry by its ID, along with mDate as the date argument.
     */
    @Override
    public void onListClick(DayEntry d) {
        DateFormat df = DateFormat.getDateInstance();
        Bundle bundle = new Bundle();
        bundle.putString("date", df.format(mDate.getTime()));
        bundle.putInt("entry", d.getID());

        NavHostFragment.findNavController(this)
                .navigate(R.id.action_historyFragment_to_EntryFragment,bundle);
    }
}
