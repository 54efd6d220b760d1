/*
 * Drives the entry screen of an unlocked MainActivity under Robolectric. It covers the required
 * text, the type dropdown and its icon, the date picker, the contact counter, saving, editing a
 * clicked row and removing a row. openEntryScreen starts every test and waits until the day's list
 * has been attached below the form. Background writes are checked either through rows, which reads
 * the table, or by waiting for the list's adapter with waitFor.
 */
package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class EntryTest extends AppTest {
    private MainActivity activity;
    /**
     * The entry screen's root view, which holds the form fields read by field.
     */
    private View form;

    private void openEntryScreen() {
        activity = startUnlocked();
        form = screen(activity).getView();
        // dayList returns null until the list has been added to the entrylist container, so the
        // test waits for it.
        waitFor(() -> dayList(screen(activity)) != null);
    }

    private TextView field(int id) {
        return form.findViewById(id);
    }

    /**
     * idle(0) runs the tasks already posted to the main looper without moving its clock.
     */
    private void save() {
        activity.findViewById(R.id.fab).performClick();
        idle(0);
    }

    /** Saves a new entry with the given text and waits until the day's list shows it. */
    private RecyclerView saveNewEntry(String text) {
        field(R.id.entryfreetext).setText(text);
        save();
        RecyclerView list = dayList(screen(activity));
        // Expects exactly one row afterwards, so this only fits a list that was empty before.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        return list;
    }

    @Test
    public void newEntryIsSavedAndListed() {
        openEntryScreen();
        // Saving with empty text sets the required error on the text layout and writes no row.
        save();
        TextInputLayout textLayout = form.findViewById(R.id.freetextlayout);
        assertEquals(activity.getString(R.string.textinput_required), textLayout.getError());
        assertEquals(0, rows("1"));

        AutoCompleteTextView type = form.findViewById(R.id.entrytype);
        assertEquals("Misc", type.getText().toString());
        // The dropdown's first item is picked: its text is taken, and the fragment's listener is told.
        ListView choices = new ListView(activity);
        choices.setAdapter(type.getAdapter());
        type.setText(choices.getItemAtPosition(0).toString(), false);
        type.getOnItemClickListener().onItemClick(choices, null, 0, 0);
        // In the default locale the dropdown's first type is Shopping, and picking it switches the
        // layout's start icon to the basket drawable.
        assertEquals("Shopping", type.getText().toString());
        Drawable icon = ((TextInputLayout) form.findViewById(R.id.entrytypelayout)).getStartIconDrawable();
        assertEquals(R.drawable.ic_baseline_shopping_basket_24, shadowOf(icon).getCreatedFromResId());

        form.findViewById(R.id.dateButton).performClick();
        idle(0);
        // The picker is added to the screen's parent fragment manager, not to the screen's own
        // child manager.
        assertTrue(screen(activity).getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MaterialDatePicker));

        // An emptied count counts as 0.
        field(R.id.contactNum).setText("");
        form.findViewById(R.id.contactMinus).performClick();
        assertEquals("0", field(R.id.contactNum).getText().toString());
        // Two clicks from 0 give 2.
        form.findViewById(R.id.contactPlus).performClick();
        form.findViewById(R.id.contactPlus).performClick();
        assertEquals("2", field(R.id.contactNum).getText().toString());
        field(R.id.contactsfreetext).setText("Anna, Ben");

        RecyclerView list = saveNewEntry("Market");
        assertEquals(activity.getString(R.string.new_entry_saved), ShadowToast.getTextOfLatestToast());
        // A successful save clears the text fields, while the chosen type and count are checked
        // through the stored row.
        assertEquals("", field(R.id.entryfreetext).getText().toString());
        assertEquals("", field(R.id.contactsfreetext).getText().toString());
        // Checks that every field set on the form reached its own column.
        assertEquals(1, rows("freetext = 'Market' AND type = 'Shopping' AND contactcount = 2 AND contacts = 'Anna, Ben'"));
        View row = row(list, 0);
        assertEquals("Market", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.contactNum)).getText().toString());
    }

    /**
     * Navigates to the entry screen with a date string argument and returns the button whose text
     * shows the date the screen ended up with.
     */
    private TextView openEntryOn(String date) {
        Bundle args = new Bundle();
        args.putString("date", date);
        NavHostFragment.findNavController(screen(activity)).navigate(R.id.EntryFragment, args);
        idle(0);
        return screen(activity).getView().findViewById(R.id.dateButton);
    }

    @Test
    public void dateArgumentAndPickedDateKeepTheirDay() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone belongs to the whole JVM, so it is restored in finally to keep it
        // from leaking into later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            openEntryScreen();
            DateFormat format = DateFormat.getDateInstance();
            // A date in another locale's format, as after a language change, opens on today.
            TextView date = openEntryOn(DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.GERMANY).format(new Date()));
            assertEquals(format.format(new Date()), date.getText().toString());

            // West of UTC, the picker's UTC midnight is still the picked day.
            String day = format.format(new GregorianCalendar(2026, Calendar.MARCH, 10).getTime());
            date = openEntryOn(day);
            date.performClick();
            idle(0);
            MaterialDatePicker<?> picker = (MaterialDatePicker<?>) screen(activity).getParentFragmentManager().getFragments()
                    .stream().filter(f -> f instanceof MaterialDatePicker).findFirst().get();
            // Confirming without picking a new day keeps the preselected day, so the button's text
            // must come back unchanged.
            picker.requireDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
            idle(0);
            assertEquals(day, date.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void germanLocaleOffersGermanTypes() {
        Locale before = Locale.getDefault();
        // The default locale is global and is restored afterwards. Both the default type and the
        // dropdown items come from the German resources.
        Locale.setDefault(Locale.GERMANY);
        try {
            openEntryScreen();
            AutoCompleteTextView type = form.findViewById(R.id.entrytype);
            assertEquals("Sonstiges", type.getText().toString());
            assertEquals("Einkauf", type.getAdapter().getItem(0));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void clickedRowIsLoadedAndUpdated() {
        openEntryScreen();
        RecyclerView list = saveNewEntry("Market");
        View row = row(list, 0);
        // Clicking the row loads its entry into the form and marks the row with the selected
        // background.
        row.performClick();
        assertEquals("Market", field(R.id.entryfreetext).getText().toString());
        assertEquals(R.drawable.textlines_selected, shadowOf(row(list, 0).getBackground()).getCreatedFromResId());

        field(R.id.entryfreetext).setText("Market and bakery");
        // With a row selected, saving updates that entry instead of inserting a new one. The table
        // still holds a single row afterwards.
        save();
        assertEquals(activity.getString(R.string.entry_updated), ShadowToast.getTextOfLatestToast());
        // The update reaches the table after a delay, so the test polls until it appears.
        waitFor(() -> rows("freetext = 'Market and bakery'") == 1);
        assertEquals(1, rows("1"));
    }

    @Test
    public void removedEntryLeavesTheListButStaysInTheTable() {
        openEntryScreen();
        RecyclerView list = saveNewEntry("Market");
        // Removing only sets erased to 1. The row stays in the table but drops out of the list,
        // because the list queries match erased=0.
        row(list, 0).findViewById(R.id.remove_item_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(1, rows("erased = 1"));
        assertNull(list.findViewHolderForAdapterPosition(0));
    }
}
