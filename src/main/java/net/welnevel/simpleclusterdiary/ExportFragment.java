/*
 * Builds a plain-text report of the diary entries from midnight fourteen days ago up to the moment
 * the view is created, shows it in a text field, and lets the user share it or copy it to the
 * clipboard. startReportGeneration registers an observer on the view model's entries and then sets
 * the date range on it. LiveData delivers only once the view lifecycle has started, so mStartDate
 * and mEndDate are already set when generateReport first formats them. Each change of the entries
 * rewrites the whole text. The screen also hides the activity's '+' button and answers hidePlus
 * with true.
 */
package net.welnevel.simpleclusterdiary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ExportFragment extends Fragment implements PlusInterface {

    /**
     * EditText holding the report; sharing and copying read its current text, so any edits the
     * user made are included.
     */
    private EditText mText;
    private Observer<List<DayEntry>> mObserver;
    private Date mStartDate;
    private Date mEndDate;
    private ConstraintLayout mView;
    private Button mExportButton;
    private Button mClipboardButton;

    public static ExportFragment newInstance(String param1, String param2) {
        return new ExportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (ConstraintLayout) inflater.inflate(R.layout.fragment_export, container, false);

        mExportButton = mView.findViewById(R.id.exportbutton);
        mClipboardButton = mView.findViewById(R.id.clipboardbutton);
        mText = mView.findViewById(R.id.exportedText);

        mExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportString();
            }
        });
        mClipboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard();
            }
        });
        // The report observer is registered before the view is returned; hideButton casts the host
        // to MainActivity, so this screen relies on that activity as its host.
        startReportGeneration();
        ((MainActivity) getActivity()).hideButton();

        return mView;

    }


    /**
     * Copies the field's current contents as a plain-text clip with no label and confirms with a
     * short toast.
     */
    private void copyToClipboard() {
        ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
        ClipData clip = ClipData.newPlainText(null, mText.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), R.string.text_copyied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers the current text to apps that accept ACTION_SEND with text/plain, always through the
     * system chooser, which has no title here.
     */
    private void exportString() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mText.getText().toString());
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }


    /**
     * The observer is bound to the view lifecycle, so it stops with the view and each new view
     * adds its own. The range starts at midnight fourteen days back and ends now: on the 20th at
     * 15:30 it covers the 6th at 00:00 to the 20th at 15:30.
     */
    private void startReportGeneration() {
        DayEntryViewModel viewModel = new ViewModelProvider(this).get(DayEntryViewModel.class);

        mObserver = new Observer<List<DayEntry>>() {
            @Override
            public void onChanged(@Nullable final List<DayEntry> entries) {
                generateReport(entries);
            }
        };
        viewModel.getEntries().observe(getViewLifecycleOwner(), mObserver);
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, -14);
        mStartDate = cal.getTime();
        mEndDate = new Date();

        viewModel.setFromDate(mStartDate);
        viewModel.setToDate(mEndDate);

    }

    private void generateReport(List<DayEntry> values) {

        DateFormat df = DateFormat.getDateInstance();
        StringBuilder str = new StringBuilder();
        str.append(getResources().getString(R.string.exportheader));
        str.append("Start: " + df.format(mStartDate) + "\n");
        str.append("End: " + df.format(mEndDate) + "\n");

        // A new '## date:' heading starts whenever an entry's formatted date differs from the
        // previous one, so entries of one day share a heading only if they arrive next to each
        // other.
        String currentDate = "";
        for (DayEntry d : values
        ) {
            if (!d.getFormattedDate().equals(currentDate)) {
                str.append("\n## " + d.getFormattedDate() + ":\n\n");
                currentDate = d.getFormattedDate();
            }
            // One line per entry as type(N Contacts): free text, then the contacts line only when
            // it is non-empty, then a blank line.
            str.append(d.getType()+ "(" + d.getContactNum() + " Contacts): " + d.getFreeText() +"\n");
            if (!d.getContacts().equals("")) str.append(d.getContacts()+"\n");
            str.append("\n");
        }
        str.append(getResources().getString(R.string.exportfooter));
        mText.setText(str.toString());
    }

    /**
     * Tells callers that this screen has no use for the '+' button.
     */
    @Override
    public boolean hidePlus() {
        return true;
    }
}
