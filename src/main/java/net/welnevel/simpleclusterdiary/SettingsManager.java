/*
 * Reads and writes the setup flags, the stored database password and the reminder switch in a
 * private preferences file named settings. It also schedules the daily reminder alarm. Each write
 * uses apply, which saves in the background, so a value read right away in the same process
 * already reflects it.
 */
package net.welnevel.simpleclusterdiary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class SettingsManager {
    private static final String PW_SETUP = "pwSetupFinished";
    private static final String PASSWORD = "password";
    private static final String REMINDER_SETUP = "reminderSetupFinished";
    private static final String REMINDER = "reminderEnabled";
    private static final String ADS_REMOVED = "adsRemoved";
    /**
     * The reminder fires once a day at this hour, local time.
     */
    private static final int REMINDER_HOUR = 20;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public SettingsManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean pwSetupWasFinished() {
        return mPrefs.getBoolean(PW_SETUP, false);
    }

    public void finishPWSetup() {
        mPrefs.edit().putBoolean(PW_SETUP, true).apply();
    }

    /**
     * Only a generated password is saved. One the user typed is asked for at every start.
     */
    public boolean passwordSaved() {
        return mPrefs.contains(PASSWORD);
    }

    public String getPassword() {
        // Returns "" when no password has been saved.
        return mPrefs.getString(PASSWORD, "");
    }

    public void randomPW() {
        // 130 random bits printed in base 32 give a string of at most 26 characters, drawn from
        // digits and lowercase letters.
        String pw = new BigInteger(130, new SecureRandom()).toString(32);
        mPrefs.edit().putString(PASSWORD, pw).apply();
    }

    public boolean reminderSetupWasFinished() {
        return mPrefs.getBoolean(REMINDER_SETUP, false);
    }

    public void finishReminderSetup() {
        mPrefs.edit().putBoolean(REMINDER_SETUP, true).apply();
    }

    public void enableReminder() {
        mPrefs.edit().putBoolean(REMINDER, true).apply();
    }

    public void disableReminder() {
        mPrefs.edit().putBoolean(REMINDER, false).apply();
    }

    /**
     * Schedules ReminderReceiver daily at REMINDER_HOUR, starting with the next such hour.
     */
    public void setupReminder() {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // When the hour has already passed today, the first alarm moves to tomorrow. For example,
        // at 21:30 the computed 20:00 today is not after now, so a day is added. An exact tie also
        // moves to tomorrow.
        if (!next.after(Calendar.getInstance())) next.add(Calendar.DATE, 1);

        // The same request code and intent give an equal PendingIntent, so calling this again
        // replaces the earlier alarm instead of adding another.
        PendingIntent intent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(mContext, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system shift delivery, so the reminder may come somewhat
        // after the hour.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, intent);
    }

    public void removeAds() {
        mPrefs.edit().putBoolean(ADS_REMOVED, true).apply();
    }
}
