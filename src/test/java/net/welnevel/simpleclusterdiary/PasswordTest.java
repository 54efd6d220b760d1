/*
 * Drives MainActivity's password dialogs under Robolectric and checks what each path leaves
 * behind: the toast, the key held in the app's state, the settings flags and the screen shown.
 * Accepting the first dialog leads through two prompts via setUpPassword, while declining stores a
 * generated password. startLocked first creates the database under the key "right" and then clears
 * the state, so the next start must ask to unlock. The last tests compare a right and a wrong key
 * against that database, and check that a state already holding a key skips every dialog.
 */
package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {

    /**
     * Presses the first dialog's positive button, then checks the title before each entry, so the
     * test fails here if the two prompts come in another order.
     */
    private void setUpPassword(MainActivity activity, String first, String second) {
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.enter_pw_first), dialogTitle());
        enterPassword(first);
        assertEquals(activity.getString(R.string.enter_pw_second), dialogTitle());
        enterPassword(second);
    }

    @Test
    public void equalPasswordsAreSetAndOpenTheDiary() {
        MainActivity activity = start();
        setUpPassword(activity, "secret", "secret");

        assertEquals(activity.getString(R.string.passwords_was_set), ShadowToast.getTextOfLatestToast());
        assertEquals("secret", app.getState());
        assertTrue(settings.pwSetupWasFinished());
        // A typed password is held only in the app's state and is not saved in settings.
        assertFalse(settings.passwordSaved());
        waitFor(() -> screen(activity) instanceof EntryFragment);
    }

    @Test
    public void differentPasswordsAskAgainFromTheFirstPrompt() {
        MainActivity activity = start();
        setUpPassword(activity, "secret", "other");

        assertEquals(activity.getString(R.string.passwords_did_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.enter_pw_first), dialogTitle());
        // A mismatch leaves the state empty and setup unfinished, and the next two entries form a
        // fresh pair, so "again" twice is accepted.
        assertEquals("", app.getState());
        assertFalse(settings.pwSetupWasFinished());
        enterPassword("again");
        enterPassword("again");
        assertEquals("again", app.getState());
    }

    @Test
    public void decliningUsesASavedRandomPassword() {
        MainActivity activity = start();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        assertTrue(settings.passwordSaved());
        // Only the length of the generated password is checked, and that the state holds the same
        // string.
        assertTrue(settings.getPassword().length() >= 20);
        assertEquals(settings.getPassword(), app.getState());
        waitFor(() -> screen(activity) instanceof EntryFragment);
    }

    @Test
    public void savedPasswordOpensWithoutAsking() {
        MainActivity activity = startUnlocked();
        assertEquals(settings.getPassword(), app.getState());
        assertNull(dialog());
    }

    /** Creates the database with the key "right", as an earlier run of the app would have. */
    private MainActivity startLocked() {
        // The state is set before getDatabase so that opening a writable database creates the file
        // under the key "right".
        app.setState("right");
        DiaryDatabase.getDatabase(app).getOpenHelper().getWritableDatabase();
        DiaryDatabase.getDatabase(app).close();
        // Both setups are marked finished so the start goes straight to the unlock prompt rather
        // than the setup or reminder dialogs.
        settings.finishPWSetup();
        settings.finishReminderSetup();
        // An empty state leaves the process locked again before the activity starts.
        app.setState("");
        return start();
    }

    @Test
    public void rightPasswordUnlocks() throws Exception {
        MainActivity activity = startLocked();
        assertEquals(activity.getString(R.string.unlock_database), dialogTitle());
        freshDatabase();
        enterPassword("right");
        waitFor(() -> screen(activity) instanceof EntryFragment);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MainActivity activity = startLocked();
        freshDatabase();
        enterPassword("wrong");
        // The restart is scheduled 550 ms later and would end the test's process: the clock stays.
        waitFor(() -> activity.getString(R.string.password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // A refused key leaves the state empty and no screen is shown.
        assertEquals("", app.getState());
        assertNull(screen(activity));
    }

    @Test
    public void unlockedProcessAsksNothing() {
        settings.finishPWSetup();
        settings.finishReminderSetup();
        // A non-empty state is enough for the activity to show a screen without any dialog.
        app.setState("open");
        MainActivity activity = start();
        assertNull(dialog());
        assertNotNull(screen(activity));
    }
}
