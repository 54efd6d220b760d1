/*
 * Calendar decorator that draws a cyan dot on each day that has diary entries. updateData turns
 * per-day result rows into CalendarDay keys, the calendar calls shouldDecorate for each visible
 * day, and decorate adds the dot to the days that match. Keys are only added, so a day stays
 * marked after its entries are erased.
 */
package net.welnevel.simpleclusterdiary;

import android.graphics.Color;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.HashMap;
import java.util.List;

public class DayEntryCalendarDecorator implements DayViewDecorator {
    /**
     * Only membership decides drawing; the stored count is not read by decorate.
     */
    private final HashMap<CalendarDay, Integer> mDates;

    public DayEntryCalendarDecorator() {
        mDates = new HashMap<>();
    }

    public void updateData(List<EntryTuple> entries) {
        for(EntryTuple e : entries){
            if(!mDates.containsKey(e.date)){
                // Expects yyyy-MM-dd text, the format produced by the DAO's strftime query. Its
                // month counts from 1, CalendarDay's from 0.
                String[] ymd = e.date.split("-");
                CalendarDay day = CalendarDay.from(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                mDates.put(day, e.num);
            }
        }
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return mDates.containsKey(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The dot radius is 15 pixels, and the same span is applied to every marked day.
        view.addSpan(new DotSpan(15, Color.CYAN));
    }
}
