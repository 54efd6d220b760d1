/*
 * Hosts the navigation screens and runs the database unlock flow that must succeed before any
 * screen is shown. prepareDB chooses between first-time password setup, a saved password, a
 * password already held in GlobalData, or a prompt. Each path that yields a password stores it
 * with mGlobal.setState and calls finishDBSetup. finishDBSetup probes the database on a background
 * thread: on success afterDBSetup installs the navigation graph and the bottom navigation, and on
 * an SQLiteException the state is cleared and the process restarts. The floating '+' button
 * forwards clicks to the current screen through PlusInterface and is reset to visible with the add
 * icon on every navigation.
 */
package net.welnevel.simpleclusterdiary;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.threetenabp.AndroidThreeTen;

import net.sqlcipher.database.SQLiteException;

public class MainActivity extends FragmentActivity {

    private FloatingActionButton mFab;
    /**
     * First entry of the two-step password setup; empty means the next typed value is taken as the
     * first entry.
     */
    private String mPW = "";
    /**
     * Application object whose state string carries the database password between the dialogs, the
     * probe and the screens.
     */
    private GlobalData mGlobal;
    SettingsManager mSettings;
    /**
     * Set on the background thread when the probe fails with SQLiteException, read afterwards in
     * onPostExecute on the main thread.
     */
    private boolean mWrongPW = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads ThreeTen's time-zone data before the layout is inflated.
        AndroidThreeTen.init(this);

        setContentView(R.layout.activity_main);

        final Fragment navHost = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get the currentfragment and notify him

                Fragment f = navHost.getChildFragmentManager().getPrimaryNavigationFragment();
                // Only the visible primary fragment of the nav host gets the click, and only if it
                // implements PlusInterface; otherwise the click does nothing.
                if (f != null && f.isVisible()) {
                    if (f instanceof PlusInterface)
                        ((PlusInterface)f).onPlusClick();
                }
            }
        });

       mGlobal = ((GlobalData)this.getApplication());


        mSettings = new SettingsManager(this);

        // No screen is shown yet: the navigation graph is set only in afterDBSetup, once the
        // unlock succeeds.
        prepareDB();

        NavHostFragment.findNavController(navHost)
                .addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
                    @Override
                    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
                        // Every destination change resets the icon and shows the button again,
                        // undoing a hideButton call made by the previous screen.
                        setButtonDrawable(android.R.drawable.ic_input_add);
                        mFab.setVisibility(View.VISIBLE);
                    }
                });

    }
    
    /*
    Used by some fragments to indicate the '+' shouldn't be visible.
     */
    public void hideButton() {
        mFab.setVisibility(View.INVISIBLE);

    }
/*
Checks whether a password has been set up and asks for it if needed.
A wrong password forces an app restart.
 */
    private void prepareDB() {

       // The check runs 50 ms later on this thread's looper, after onCreate has returned.
       new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mSettings.pwSetupWasFinished()) {
                    pwSetupDialog();
                } else {
                    if (mSettings.passwordSaved()) {
                        mGlobal.setState(mSettings.getPassword());
                        finishDBSetup();
                    } else {
                        // An empty state means this process holds no password yet; a non-empty one
                        // means a password is already held, so the screens start without a new
                        // probe.
                        if (mGlobal.getState().equals("")) {
                            askForPassword(R.string.unlock_database);
                        } else {
                            afterDBSetup();
                        }
                    }
                }
            }
        },50);
    }

    private void pwSetupDialog() {
        AlertDialog.Builder a = new AlertDialog.Builder(this)
                .setTitle(R.string.setup_a_password_title)
                .setCancelable(false)
                .setMessage(R.string.setup_a_password_text)
        .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setupPW(R.string.enter_pw_first);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining uses the password that randomPW leaves in mSettings, marks setup as
                // finished and probes right away.
                mSettings.randomPW();
                mSettings.finishPWSetup();
                mGlobal.setState(mSettings.getPassword());
                finishDBSetup();
            }
        });
        a.show();
    }


    /**
     * Called twice per attempt. While mPW is empty, the input becomes the first entry and the
     * dialog reopens asking for the second. A matching second entry finishes setup; a different
     * one clears mPW and starts over. An empty first entry leaves mPW empty, so the next input is
     * again taken as the first.
     */
    private void setupPW(int msg) {
        AlertDialog a = new AlertDialog.Builder(this).setView(R.layout.passwordinputdialog)
                .setTitle(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog d = (Dialog) dialog;
                        TextInputEditText tv = d.findViewById(R.id.password);
                        String current = tv.getText().toString();
                        if (mPW.equals("")) {
                            mPW = current;
                            dialog.dismiss();

                            setupPW(R.string.enter_pw_second);
                        } else {
                            if (mPW.equals(current)) {
                                mSettings.finishPWSetup();
                                mGlobal.setState(current);
                                dialog.dismiss();
                                Toast.makeText(MainActivity.this, R.string.passwords_was_set, Toast.LENGTH_SHORT).show();
                                finishDBSetup();
                            } else {
                                mPW = "";
                                Toast.makeText(MainActivity.this, R.string.passwords_did_not_match, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();

                                setupPW(R.string.enter_pw_first);
                            }
                        }
                    }
                }).setCancelable(false).create();

        // Opens the soft keyboard together with the dialog.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        a.show();
    }

    private void finishDBSetup() {
        // Probe the database in the background; an SQLiteException means the password was wrong.
        final DayEntryViewModel v = new ViewModelProvider(this).get(DayEntryViewModel.class);


        // The probe query runs on the AsyncTask thread pool, off the main thread; onPostExecute
        // comes back on the main thread to show the result.
        new AsyncTask<Void,String, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                try {
                    v.getNumberOfEntries();
                } catch (Exception e) {
                    // Only an SQLiteException counts as a wrong password; any other exception is
                    // dropped, and the flow goes on to afterDBSetup.
                    if (e instanceof SQLiteException) {
                        mWrongPW = true;
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                // On a wrong password a toast is shown, the global state is cleared and, 550 ms
                // later, the app is restarted through triggerRebirth.
                if (mWrongPW) {
                    Toast.makeText(MainActivity.this,R.string.password_wrong, Toast.LENGTH_SHORT).show();
                    ((GlobalData)getApplication()).setState("");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            triggerRebirth(getApplicationContext(), intent);
                        }
                    },550);


                } else {
                    afterDBSetup();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);





    }


    /**
     * Starts a fresh MainActivity in a new task, finishes the given context if it is an Activity,
     * then ends the process, so all in-memory state, including the password held by GlobalData, is
     * gone. The caller here passes the application context.
     */
    public static void triggerRebirth(Context context, Intent intent) {
        Intent rebirthIntent = new Intent(context, MainActivity.class);
        rebirthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(rebirthIntent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * Puts the typed text into the global state before the probe; a wrong value leads to the
     * restart in finishDBSetup, and an empty value is tried like any other.
     */
    private void askForPassword(int msg) {
        AlertDialog a = new AlertDialog.Builder(this)
                .setView(R.layout.passwordinputdialog)
                .setCancelable(false)
                .setTitle(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Dialog d = (Dialog) dialog;
                TextInputEditText tv = d.findViewById(R.id.password);
                ((GlobalData)getApplication()).setState(tv.getText().toString());
                finishDBSetup();
            }
        }).create();
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        a.show();
    }

    /**
     * The screens start only once the database has opened with the right key. The reminder
     * question is asked only after that, and only until it has been answered once.
     */
    private void afterDBSetup() {
        NavController nav = NavHostFragment.findNavController(getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment));
        // Setting the graph here opens its start destination; the bottom navigation is bound to
        // the same controller right after.
        nav.setGraph(R.xml.nav_graph);
        NavigationUI.setupWithNavController((BottomNavigationView) findViewById(R.id.bottom_navigation), nav);
        animateButton();
        if (!mSettings.reminderSetupWasFinished()) {
            doReminderSetup();
        }


    }

    /**
     * Both answers mark the reminder setup as finished, so afterDBSetup does not ask again; only
     * yes also enables the reminder and calls setupReminder.
     */
    private void doReminderSetup() {
        AlertDialog a = new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.enableReminderDialog)
                .setMessage(R.string.setup_a_reminder_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSettings.enableReminder();
                        mSettings.setupReminder();
                        mSettings.finishReminderSetup();
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSettings.disableReminder();
                        mSettings.finishReminderSetup();
                    }
                }).create();
        a.show();
    }

    /**
     * Two 750 ms phases: first the button moves 40 px left and up while growing to 1.5 times its
     * size, then it moves back into place and shrinks to 1.25, so it ends slightly larger than it
     * started.
     */
    private void animateButton() {
        //This is all really ugly. But it looks cool

        View view = findViewById(R.id.fab);

        ObjectAnimator slideL = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, -40f).setDuration(750);
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -40f).setDuration(750);

        ObjectAnimator scalYBounce = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.5f).setDuration(750);
        ObjectAnimator scalXBounce = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.5f).setDuration(750);

        ObjectAnimator slideBackL = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -40f, 0f).setDuration(750);
        ObjectAnimator slideBackUp = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -40f, 0f).setDuration(750);
        ObjectAnimator scalYBounceBack = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.5f, 1.25f).setDuration(750);
        ObjectAnimator scalXBounceBack = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.5f, 1.25f).setDuration(750);

        AnimatorSet v = new AnimatorSet();
        AnimatorSet x = new AnimatorSet();


        // slideL anchors the first phase and slideBackL the second; 'before' orders the two
        // phases, and each other animator is tied to one anchor with 'with'.
        v.play(slideL).before(slideBackL);
        v.play(scalYBounce).with(slideL);
        v.play(scalXBounce).with(slideL);
        v.play(slideUp).with(slideL);

        v.play(slideBackL).with(slideBackUp);
        v.play(scalYBounceBack).with(slideBackL);
        v.play(scalXBounceBack).with(slideBackL);

        x.play(v);
        x.start();
    }


    /**
     * Returns true without inflating any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the '+' button's icon with the given drawable resource.
     */
    public void setButtonDrawable(int id) {
        mFab.setImageDrawable(getResources().getDrawable(id));
    }




}
