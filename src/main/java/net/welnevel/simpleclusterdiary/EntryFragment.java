/*
 * Screen for writing a new diary entry or editing a chosen one, with a child list of entries below
 * the form. onCreateView wires the fields, date picker, type dropdown and contact counter, starts
 * a background load when the arguments name an entry ID, and adds the list. List clicks come back
 * through onListClick into loadEntry. mCurrentEntry and mCurrentID hold the entry being edited,
 * with ID 0 meaning a new one; onPlusClick copies the form into it and inserts or updates it. A
 * layout listener hides the list while the soft keyboard takes screen space.
 */
package net.welnevel.simpleclusterdiary;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EntryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EntryFragment extends Fragment implements PlusInterface, LiveCycleListener, ListListener {
    private Button mNumMinusButton;
    private Button mNumPlusButton;
    private TextInputEditText mContactNum;
    private TextInputEditText mContactsText;
    private int maxScreenheight = 0;
    private LinearLayout mEntryScroller;

    public EntryFragment() {
        // Required empty public constructor
    }

    private TextInputEditText mFreetext;
    private TextInputLayout mFreeTextLayout;
    private DayEntryListingFragment mFragment;
    private AutoCompleteTextView mType;

    private DayEntryViewModel mDayEntryViewModel;

    /**
     * mCurrentEntry is the entry being edited and mCurrentID is its ID, 0 for a new entry;
     * loadEntry and onPlusClick keep the two in step.
     */
    private DayEntry mCurrentEntry;
    private int mCurrentID;

    private Date mDate;
    private MaterialButton mDateButton;
    private MaterialDatePicker<Long> mPicker;
    private TextInputLayout mTypeLayout;
    private View mView;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EntryFragment.
     */
    public static EntryFragment newInstance(String param1, String param2) {
        return new EntryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Transition transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_bottom);
        setEnterTransition(transition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_entry, container, false);

        mFreetext = mView.findViewById(R.id.entryfreetext);
        mFreeTextLayout = mView.findViewById(R.id.freetextlayout);
        mType = mView.findViewById(R.id.entrytype);
        mTypeLayout = mView.findViewById(R.id.entrytypelayout);
        mDateButton = mView.findViewById(R.id.dateButton);
        mEntryScroller = mView.findViewById(R.id.entrylist);

        mDayEntryViewModel = new ViewModelProvider(this).get(DayEntryViewModel.class);

        mNumMinusButton = mView.findViewById(R.id.contactMinus);
        mNumPlusButton = mView.findViewById(R.id.contactPlus);
        mContactNum = mView.findViewById(R.id.contactNum);
        mContactsText = mView.findViewById(R.id.contactsfreetext);

        ((MainActivity)getActivity()).setButtonDrawable(R.drawable.ic_baseline_check_24);
        mCurrentEntry = new DayEntry();
        // An entry argument of 0 means a blank new entry; any other value is loaded by ID.
        if (getArguments().getInt("entry") != 0){

            mCurrentID = (getArguments().getInt("entry"));
            // The entry is read off the main thread because the repository queries the DAO
            // directly. onPostExecute runs on the main thread only after onCreateView has
            // returned, so mFragment, which is set further down, already exists by then.
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    mCurrentEntry = mDayEntryViewModel.getEntry(mCurrentID);
                    return "";
                }

                @Override
                protected void onPostExecute(String str) {
                    loadEntry(mCurrentEntry);
                    mFragment.setSelectedItemID(mCurrentID);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        //Date Picker
        DateFormat dateFormat = DateFormat.getDateInstance();
        // "date" is in the default locale date format. An empty or unreadable string means today.
        String dateString = getArguments().getString("date");
        if (!dateString.isEmpty()){
            try {
                mDate = dateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                mDate = new Date();
            }
        }
        else {
            mDate = new Date();
        }
        mDateButton.setText(dateFormat.format(mDate));
        // The button's tag holds the selected Date, which updateDayEntryfromView reads back when
        // saving.
        mDateButton.setTag(mDate);

        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        // The picker reads its selection as a UTC day, so the local day is handed on in UTC.
        builder.setSelection(mDate.getTime() + TimeZone.getDefault().getOffset(mDate.getTime()));
        mPicker = builder.build();
        mPicker.addOnPositiveButtonClickListener(
                new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long selection) {
                        // selection is the picked day's UTC midnight, which becomes its local midnight.
                        Date newDate = new Date(selection - TimeZone.getDefault().getOffset(selection));
                        setDisplayDate(newDate);
                    }
                });
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPicker.show(getParentFragmentManager(),mPicker.toString());
            }
        });

        // The list is a child of this screen. A new view replaces the list of the one before at once,
        // so the old list never calls back.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        mFragment = new DayEntryListingFragment();
        mFragment.setListener(this);
        transaction.replace(R.id.entrylist,mFragment);
        // commitNow attaches the list before onCreateView returns, so later calls on mFragment
        // reach an added fragment.
        transaction.commitNow();

        String[] types = DayEntry.getTypesList();
        ArrayAdapter<String> itemArrayAdapter =
                new ArrayAdapter<String>
                (getContext(), R.layout.typedropdownitem,types);
        mType.setAdapter(itemArrayAdapter);
        mType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a type from the list swaps the field's start icon for that type's
                // drawable. Typing text without choosing leaves the icon unchanged.
                mTypeLayout.setStartIconDrawable(DayEntry.getTypeDrawable((String)adapterView.getItemAtPosition(i)));
            }
        });
        String defaultType = DayEntry.getDefaultTypEntry();
        // Passing false turns off filtering, so setting the default text does not open the
        // dropdown.
        mType.setText(defaultType,false);

        mNumMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is clamped at 0, so 0 minus 1 stays 0.
                int val = readContactNum() - 1;
                if (val < 0) val = 0;
                mContactNum.setText("" + val);
            }
        });
        mNumPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int val = readContactNum() + 1;
                mContactNum.setText("" + val);
            }
        });

        setupKeyboardHider();
        return mView;
    }

    private void setupKeyboardHider(){

        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes can still arrive after the fragment is detached; without this
                // check the getResources and getActivity calls below would fail.
                if (!isAdded()) return;

                // navigation bar height
                int navigationBarHeight = 0;
                // The dimension is looked up by name in the android package. A missing resource
                // gives 0 and leaves that height at 0.
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                // status bar height
                int statusBarHeight = 0;
                resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                // display window size for the app layout
                Rect rect = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                // screen height - (user app height + status + nav) ..... if non-zero, then there is a soft keyboard
                int keyboardHeight = mView.getRootView().getHeight() - (statusBarHeight + navigationBarHeight + rect.height());

                if (keyboardHeight <= 0) {
                    onHideKeyboard();
                } else {
                    onShowKeyboard(keyboardHeight);
                }
            }
        };
        // The listener stays registered for the life of mView. It runs on every layout pass,
        // including the passes it causes itself by changing the list's visibility.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private void onShowKeyboard(int keyboardHeight) {
        // do things when keyboard is shown
        mEntryScroller.setVisibility(View.GONE);
    }
    private void onHideKeyboard(){
        mEntryScroller.setVisibility(View.VISIBLE);
    }

    //------------- Button menu callback ------------------//

    @Override
    public void onPlusClick() {
        // Empty free text blocks saving and shows an error on its field; no other field is
        // checked.
        if(mFreetext.getText().toString().equals(""))
            mFreeTextLayout.setError(getString(R.string.textinput_required));
        else
        {
            updateDayEntryfromView();
            // A nonzero ID means the entry came from the database, so it is updated; ID 0 means a
            // new row. Both calls return before the write has run on the write pool.
            if (mCurrentEntry.getID() != 0) {
                mDayEntryViewModel.updateEntry(mCurrentEntry);
                Toast.makeText(getContext(), R.string.entry_updated, Toast.LENGTH_SHORT).show();
            }
            else {
                mDayEntryViewModel.insert(mCurrentEntry);
                scrollDown();
                Toast.makeText(getContext(), R.string.new_entry_saved, Toast.LENGTH_SHORT).show();
            }
            // The form then starts a fresh entry and clears the list selection. Only free text and
            // contacts are emptied, so type, date and contact count carry over to the next entry.
            mCurrentEntry = new DayEntry();
            mCurrentID = 0;
            mFragment.setSelectedItemID(mCurrentID);
            mFreetext.setText("");
            mContactsText.setText("");
        }
    }

    public void loadEntry(DayEntry entry)
    {
        // Makes the given entry the one being edited, so the next save updates it in place instead
        // of inserting a new one.
        mCurrentID = entry.getID();
        mCurrentEntry = entry;
        updateView();
    }

    private void updateView(){
        mFreetext.setText(mCurrentEntry.getFreeText());
        mType.setText(mCurrentEntry.getType(),false);
        mTypeLayout.setStartIconDrawable(mCurrentEntry.getTypeDrawable());
        mContactNum.setText(""+mCurrentEntry.getContactNum());
        mContactsText.setText(mCurrentEntry.getContacts());
        setDisplayDate(mCurrentEntry.getDate());
    }

    private void updateDayEntryfromView  () {
        mCurrentEntry.setFreeText(mFreetext.getText().toString());
        // The date comes from the button's tag, not its text, so it keeps the exact Date set by
        // setDisplayDate or onCreateView.
        mCurrentEntry.setDate((Date)mView.findViewById(R.id.dateButton).getTag());
        mCurrentEntry.setType(mType.getText().toString());
        mCurrentEntry.setContactNum(readContactNum());
        mCurrentEntry.setContacts(mContactsText.getText().toString());
    }

    /** An empty contact count field counts as 0. */
    private int readContactNum() {
        String num = mContactNum.getText().toString();
        // Text that is not a plain integer makes Integer.parseInt throw NumberFormatException.
        return num.isEmpty() ? 0 : Integer.parseInt(num);
    }

    private void scrollDown()
    {
        // The Handler is bound to the calling thread's looper, here the main thread. The 500 ms
        // delay gives the queued insert and the list's refresh time before scrolling.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mFragment != null)
                    mFragment.scrollToBottom();
            }
        }, 500);
    }

    public void setDisplayDate(Date date){
        // The null checks let this run before onCreateView has set the button or the list.
        if (mDateButton != null) {
            DateFormat dateFormat = DateFormat.getDateInstance();
            mDateButton.setText(dateFormat.format(date));
            mDateButton.setTag(date);
        }
        if (mFragment != null)
        {
            mFragment.setDisplayDay(date);
        }
    }

    //---------------- LiveCycleListener
    @Override
    public void onCreatedView() {
        // As the LiveCycleListener callback, this routes list item clicks to onListClick and shows
        // mDate's day. mDate is the day taken from the arguments, not a day picked later in the
        // picker.
        mFragment.setItemListener(this);
        mFragment.setDisplayDay(mDate);
    }
    //---------------- List Listener
    @Override
    public void onListClick(DayEntry entry) {
        // A clicked entry replaces the form's contents, including any unsaved edits.
        loadEntry(entry);
    }
}
