/*
 * Checks the reminder question that follows password setup. startFirstTime saves a generated
 * password and marks its setup finished, so the diary opens and then asks about reminders.
 * Accepting must schedule a daily alarm aimed at ReminderReceiver, whose notification opens
 * MainActivity. Declining schedules nothing, and a later start shows no dialog.
 */
package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

public class ReminderTest extends AppTest {

    /** Opens the diary with a generated password; the reminder question is still to come. */
    private MainActivity startFirstTime() {
        settings.randomPW();
        settings.finishPWSetup();
        MainActivity activity = start();
        // The reminder dialog may appear only after the diary opens, so the test waits for it
        // before reading its title.
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.enableReminderDialog), dialogTitle());
        return activity;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void yesSchedulesADailyEveningReminderThatOpensTheApp() throws Exception {
        startFirstTime();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.reminderSetupWasFinished());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.getTriggerAtMs());
        // Whenever the test runs, the first trigger must be at hour 20 and still ahead: run at
        // 21:00, that means the next day's 20:00.
        assertEquals(20, first.get(Calendar.HOUR_OF_DAY));
        assertTrue(first.getTimeInMillis() > System.currentTimeMillis());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        // The receiver is called directly with the alarm's saved intent, and only the first posted
        // notification is checked.
        new ReminderReceiver().onReceive(app, fired);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.reminder_text), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void noSchedulesNothingAndIsNotAskedAgain() {
        startFirstTime();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        // A second start in the same test checks that the answer "no" is remembered.
        MainActivity again = start();
        waitFor(() -> screen(again) != null);
        assertNull(dialog());
    }
}
