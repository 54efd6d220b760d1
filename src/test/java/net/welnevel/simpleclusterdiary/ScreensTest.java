/*
 * Exercises the diary's screens against rows written straight into the database. insert opens the
 * database under the settings password, so tests that insert call settings.randomPW first and then
 * startUnlocked. The History test checks marked days, lists and opens an entry for a picked day,
 * then shows an older month and starts a new entry on a picked date. The Export test checks the
 * report's text, the share intent and the clipboard. The last two tests cover the bottom
 * navigation and the info screen's texts and tap counter.
 */
package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.DateFormat;
import java.util.Calendar;

public class ScreensTest extends AppTest {

    /** A day at the given hour, some days before today. */
    private static Calendar daysAgo(int days, int hour) {
        // Only the hour is set, so minutes and seconds stay those of now: daysAgo(0, 12) at
        // 09:30:15 gives today at 12:30:15.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        return day;
    }

    private void insert(String text, Calendar when) {
        // The state holds the settings password before getDatabase, the same key the later
        // startUnlocked holds. Every row has type Shopping, contact Anna and count 2, which the
        // export test's expected lines rely on.
        app.setState(settings.getPassword());
        DiaryDatabase.getDatabase(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO dayentries (freetext, timestamp, type, contacts, contactcount) VALUES (?, ?, 'Shopping', 'Anna', 2)",
                new Object[]{text, when.getTimeInMillis()});
    }

    private static DayEntryCalendarDecorator marks(Fragment history) {
        // Reads the History fragment's private mDecorator by reflection, to ask which days it
        // marks.
        return ReflectionHelpers.getField(history, "mDecorator");
    }

    /** A tap on the day in the History screen's calendar. */
    private static void pick(Fragment history, CalendarDay day) {
        // Calls the calendar view's onDateClicked by reflection with selected set to true, as a
        // tap would.
        ReflectionHelpers.callInstanceMethod(history.getView().findViewById(R.id.calendarlisting), "onDateClicked",
                ClassParameter.from(CalendarDay.class, day), ClassParameter.from(boolean.class, true));
    }

    private Fragment open(MainActivity activity, int destination) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(destination);
        idle(0);
        return screen(activity);
    }

    @Test
    public void historyMarksDaysAndListsThePickedOne() {
        settings.randomPW();
        insert("Today", daysAgo(0, 12));
        insert("Earlier", daysAgo(3, 12));
        // Old is the 10th, three months back, at 12:00. lastDay is the last day of that month at
        // 22:00, for example the 30th in a 30-day month, so rows at both ends of a month that is
        // not on show are covered.
        Calendar old = daysAgo(0, 12);
        old.add(Calendar.MONTH, -3);
        old.set(Calendar.DATE, 10);
        insert("Old", old);
        Calendar lastDay = (Calendar) old.clone();
        lastDay.set(Calendar.DATE, old.getActualMaximum(Calendar.DAY_OF_MONTH));
        lastDay.set(Calendar.HOUR_OF_DAY, 22);
        insert("Late", lastDay);

        MainActivity activity = startUnlocked();
        Fragment history = open(activity, R.id.historyFragment);
        waitFor(() -> marks(history).shouldDecorate(CalendarDay.from(daysAgo(0, 12)))
                && marks(history).shouldDecorate(CalendarDay.from(daysAgo(3, 12))));
        // Yesterday has no row, and the old day is not marked while its month is not the one
        // shown.
        assertFalse(marks(history).shouldDecorate(CalendarDay.from(daysAgo(1, 12))));
        assertFalse(marks(history).shouldDecorate(CalendarDay.from(old)));

        pick(history, CalendarDay.from(daysAgo(3, 12)));
        RecyclerView list = dayList(history);
        // Picking three days ago must list exactly one row, "Earlier", and tapping it opens the
        // edit screen with its text.
        waitFor(() -> list.getAdapter().getItemCount() == 1
                && "Earlier".equals(((TextView) row(list, 0).findViewById(R.id.content)).getText().toString()));
        row(list, 0).performClick();
        idle(0);
        Fragment edit = screen(activity);
        waitFor(() -> "Earlier".equals(((TextView) edit.getView().findViewById(R.id.entryfreetext)).getText().toString()));

        activity.onBackPressed();
        idle(0);
        // The screen is read again after going back rather than reusing history. Showing the old
        // month must then mark both its 10th and its last day, the 22:00 row included.
        Fragment back = screen(activity);
        ((MaterialCalendarView) back.getView().findViewById(R.id.calendarlisting)).setCurrentDate(CalendarDay.from(old), false);
        waitFor(() -> marks(back).shouldDecorate(CalendarDay.from(old)) && marks(back).shouldDecorate(CalendarDay.from(lastDay)));

        // Picking the old day and pressing the plus button must open an entry form showing that
        // day in the default date format.
        pick(back, CalendarDay.from(old));
        activity.findViewById(R.id.fab).performClick();
        idle(0);
        Fragment entry = screen(activity);
        assertTrue(entry instanceof EntryFragment);
        TextView date = entry.getView().findViewById(R.id.dateButton);
        assertEquals(DateFormat.getDateInstance().format(old.getTime()), date.getText().toString());
    }

    @Test
    public void exportReportsTheLastTwoWeeks() {
        settings.randomPW();
        // Rows from two days ago and one day ago fall inside the export window, and the row from
        // twenty days ago falls outside it.
        insert("Market", daysAgo(2, 12));
        insert("Party", daysAgo(1, 12));
        insert("Too old", daysAgo(20, 12));
        MainActivity activity = startUnlocked();
        Fragment export = open(activity, R.id.exportFragment);
        TextView text = export.getView().findViewById(R.id.exportedText);
        waitFor(() -> text.getText().toString().contains("Market"));

        String report = text.getText().toString();
        DateFormat format = DateFormat.getDateInstance();
        assertTrue(report.startsWith(activity.getString(R.string.exportheader) + "Start: "));
        // Each day is a "## date:" heading, then "type(count Contacts): text" and the contacts.
        // The two days are checked separately, so their order is not checked.
        assertTrue(report.contains("\n## " + format.format(daysAgo(1, 12).getTime()) + ":\n\nShopping(2 Contacts): Party\nAnna\n"));
        assertTrue(report.contains("\n## " + format.format(daysAgo(2, 12).getTime()) + ":\n\nShopping(2 Contacts): Market\nAnna\n"));
        assertFalse(report.contains("Too old"));
        assertTrue(report.endsWith(activity.getString(R.string.exportfooter)));

        // The share button must start a chooser wrapping ACTION_SEND whose text equals the shown
        // report exactly.
        export.getView().findViewById(R.id.exportbutton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT));

        export.getView().findViewById(R.id.clipboardbutton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.text_copyied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomNavigationReachesEveryScreen() {
        MainActivity activity = startUnlocked();
        View plus = activity.findViewById(R.id.fab);
        assertTrue(open(activity, R.id.historyFragment) instanceof HistoryFragment);
        // The plus button shows on History, and on Export it is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, plus.getVisibility());
        assertTrue(open(activity, R.id.exportFragment) instanceof ExportFragment);
        assertEquals(View.INVISIBLE, plus.getVisibility());
        Fragment entry = open(activity, R.id.EntryFragment);
        assertTrue(entry instanceof EntryFragment);
        // Back on Entry, its one day's list is the only one left.
        assertEquals(1, entry.getChildFragmentManager().getFragments().size());
        assertFalse(entry.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DayEntryListingFragment));
        // The info item starts MainInfoActivity instead of switching fragments.
        open(activity, R.id.mainInfoActivity);
        assertEquals(MainInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoShowsTheTextsAndTheTenthTapRemovesAds() {
        MainInfoActivity info = Robolectric.buildActivity(MainInfoActivity.class).setup().get();
        TextView text = info.findViewById(R.id.infoText);
        assertTrue(text.getText().toString().contains("Privacy"));
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);

        View image = info.findViewById(R.id.infoImage);
        // Nine taps leave no toast and the adsRemoved flag false. The tenth shows "Found me" and
        // sets the flag in the "settings" preferences.
        for (int i = 0; i < 9; i++) image.performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("adsRemoved", false));
        image.performClick();
        assertEquals("Found me", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("adsRemoved", false));
    }
}
