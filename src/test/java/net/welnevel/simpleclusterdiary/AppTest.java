package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher would, under Robolectric, with a fresh database each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GlobalData app;
    protected SettingsManager settings;

    @Before
    public void freshDatabase() throws Exception {
        Field instance = DiaryDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        DiaryDatabase db = (DiaryDatabase) instance.get(null);
        if (db != null) db.close();
        instance.set(null, null);
        // The lifecycle library keeps the first Application in a static factory: each test has its own.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        app = (GlobalData) RuntimeEnvironment.getApplication();
        settings = new SettingsManager(app);
    }

    /** Starts MainActivity and runs its delayed password check. */
    protected MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    /** Starts MainActivity after the password and reminder setup, and waits for its first screen. */
    protected MainActivity startUnlocked() {
        settings.randomPW();
        settings.finishPWSetup();
        settings.finishReminderSetup();
        MainActivity activity = start();
        waitFor(() -> screen(activity) != null);
        return activity;
    }

    /** The screen that the navigation shows. */
    protected static Fragment screen(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Advances the main looper's clock by the given milliseconds. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, without moving its clock, until the background work meets the condition. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Counts the rows of the table that match the condition, erased ones too. */
    protected int rows(String condition) {
        try (Cursor cursor = DiaryDatabase.getDatabase(app).getOpenHelper().getWritableDatabase()
                .query("SELECT count(*) FROM dayentries WHERE " + condition)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The day's list below a screen, once it exists. */
    protected static RecyclerView dayList(Fragment screen) {
        ViewGroup container = screen.getView().findViewById(R.id.entrylist);
        return container.getChildCount() == 0 ? null : (RecyclerView) container.getChildAt(0);
    }

    /** Lays the day's list out and gives the view of its row at the position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Types into the open password dialog and confirms it. */
    protected static void enterPassword(String password) {
        AlertDialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    protected static void click(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        idle(0);
    }
}
