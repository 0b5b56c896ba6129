/*
 * Runs a countdown that starts from a random duration on first launch and keeps going across app
 * restarts, shown as years, days, hours, minutes and seconds. onCreate either asks to start, and
 * then init picks and saves the time, or it rebuilds the remaining time from shared preferences by
 * subtracting the seconds since the stored exit time. A background CounterTask lowers the static
 * unit fields once a second and hands the changed units to onProgressUpdate, which writes them to
 * the static text views on the UI thread. onBackPressed and onDestroy save the total seconds left,
 * and onDestroy also saves the exit time. Once the count passes zero, an ended flag makes later
 * launches show the zeroed red death screen.
 */
package com.app.countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import static java.lang.Math.abs;

public class CounterActivity extends Activity {
    private static final String PREFS_NAME = "data";
    /**
     * Static, so CounterTask, the activity and the save paths all read and change the same counts.
     */
    public static int years, days, hrs, mins, sec;
    public Calendar calendar;
    /**
     * Set true in onCreate; onProgressUpdate writes to the views only while this is true.
     */
    public static boolean app_open;
    public static TextView years_text, days_text, hours_text, min_text, sec_text, helloThere, tictoc;
    private static final String PREFS_YEARS = "years";
    private static final String PREFS_DAYS = "days";
    private static final String PREFS_HRS = "hours";
    private static final String PREFS_MIN = "mins";
    private static final String PREFS_SEC = "sec";
    private static final String LAST_STATE = "lastState";
    private static final String PREFS_EXIT = "timeOfExiting";
    CounterTask task;
    SharedPreferences prefs;
    /**
     * Copy of the stored "ended" flag; the finishing branch of the tick loop calls finish only
     * when this is false.
     */
    public boolean ends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter);

        final MediaPlayer launchSound = MediaPlayer.create(CounterActivity.this, R.raw.launchsound);
        calendar = Calendar.getInstance();
        launchSound.start();

        app_open = true;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // "first_launch" defaults to true, so a fresh install or cleared data shows the start
        // dialog; init then stores false.
        if (prefs.getBoolean("first_launch", true)) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("")
                    .setMessage("start your time?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The dialog can't be cancelled, so Yes is the only way to a running
                            // countdown and No closes the activity.
                            init(editor);
                        }


                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            Date date = new Date();
            // Epoch milliseconds cut to whole seconds, the unit PREFS_EXIT is stored in.
            long currentTime = date.getTime() / 1000;
            long oldTime = prefs.getLong(LAST_STATE, 0);
            // This is the seconds since init or onDestroy last stored the exit time. With no
            // stored exit time, the default 0 makes this the whole epoch time.
            long lastTimeUserWasInApp = abs(currentTime - prefs.getLong(PREFS_EXIT, 0));
            // LAST_STATE holds the total seconds left, saved by init, onBackPressed and onDestroy,
            // and max keeps the result non-negative for converter, so time that ran out while away
            // ends the countdown on its first tick. For example, 1000 left and closed 60 s ago
            // gives 940, shown as 15 minutes 40 seconds.
            long remaining = Math.max(0, oldTime - lastTimeUserWasInApp);
            int[] parts = converter(remaining);
            years = parts[0];
            days = parts[1];
            hrs = parts[2];
            mins = parts[3];
            sec = parts[4];
            // Built in both branches but executed only when the countdown has not ended.
            task = new CounterTask();
            ends = prefs.getBoolean("ended", false);
            if (ends) {
                MediaPlayer deathSound = MediaPlayer.create(CounterActivity.this, R.raw.death);
                deathSound.start();
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mainLayout);
                //set death flash to the main layout
                linearLayout.setBackground(ContextCompat.getDrawable(CounterActivity.this, R.drawable.death));
                // Zeroing the fields means onBackPressed and onDestroy later save a LAST_STATE of
                // 0, so this state persists.
                years = 0;
                days = 0;
                hrs = 0;
                mins = 0;
                sec = 0;
                initTextViews();
                years_text.setTextColor(Color.RED);
                days_text.setTextColor(Color.RED);
                hours_text.setTextColor(Color.RED);
                min_text.setTextColor(Color.RED);
                sec_text.setTextColor(Color.RED);
                // This task was never executed, so the cancel only marks it and the counts stay at
                // zero.
                task.cancel(true);

            } else {
                initTextViews();
                task.execute();
            }
        }
    }

    /**
     * Callers must set the unit fields first, because this writes their current values into the
     * views.
     */
    public void initTextViews() {
        helloThere = (TextView) findViewById(R.id.helloThere);
        helloThere.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MediaPlayer.create(getApplicationContext(), R.raw.hello).start();
                return false;
            }
        });

        tictoc = (TextView) findViewById(R.id.tictoc);
        //when you click on tri-tic number play tic toc sound
        tictoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlayer.create(getApplicationContext(), R.raw.tictoc).start();
            }
        });

        years_text = (TextView) findViewById(R.id.years_count);
        days_text = (TextView) findViewById(R.id.days_count);
        hours_text = (TextView) findViewById(R.id.hours_count);
        min_text = (TextView) findViewById(R.id.min_count);
        sec_text = (TextView) findViewById(R.id.sec_count);

        years_text.setText(years + "");
        days_text.setText(days + "");
        hours_text.setText(hrs + "");
        min_text.setText(mins + "");
        sec_text.setText(sec + "");

        //at 11:11 display shatter glass effect
        if (calendar.get(Calendar.HOUR) == 11 && calendar.get(Calendar.MINUTE) == 11) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mainLayout);
            linearLayout.setBackground(ContextCompat.getDrawable(CounterActivity.this, R.drawable.shatteredglass));
            years_text.setTextColor(Color.RED);
            days_text.setTextColor(Color.RED);
            hours_text.setTextColor(Color.RED);
            min_text.setTextColor(Color.RED);
            sec_text.setTextColor(Color.RED);
        }
    }

    public void init(SharedPreferences.Editor editor) {
        //random times
        Random rand = new Random();
        // nextInt's bound is exclusive, giving 0 to 471626280, so the start is 1728000 to
        // 473354280 seconds; through converter that is at least 20 days and at most exactly 15
        // years (15 × 31556952).
        int timeInSeconds = rand.nextInt(471626281) + 1728000;
        int[] converted = converter(timeInSeconds);
        years = converted[0];
        days = converted[1];
        hrs = converted[2];
        mins = converted[3];
        sec = converted[4];

        years_text = (TextView) findViewById(R.id.years_count);
        days_text = (TextView) findViewById(R.id.days_count);
        hours_text = (TextView) findViewById(R.id.hours_count);
        min_text = (TextView) findViewById(R.id.min_count);
        sec_text = (TextView) findViewById(R.id.sec_count);

        years_text.setText(years + "");
        days_text.setText(days + "");
        hours_text.setText(hrs + "");
        min_text.setText(mins + "");
        sec_text.setText(sec + "");

        // Finds the same views again and rewrites their text, adding the sound listeners and the
        // 11:11 check.
        initTextViews();

        // Storing the total and the start time now lets a later onCreate subtract the elapsed time
        // even before onDestroy has written either key.
        editor.putLong(LAST_STATE, toSeconds(years, days, hrs, mins, sec));
        editor.putLong(PREFS_EXIT, new Date().getTime() / 1000);
        editor.putBoolean("first_launch", false);
        editor.putBoolean("ended", false);
        editor.apply();
        task = new CounterTask();
        task.execute();

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, so onDestroy still runs afterwards and
        // writes LAST_STATE again together with the exit time.
        super.onBackPressed();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_STATE, toSeconds(years, days, hrs, mins, sec));
        editor.apply(); //apply
        MediaPlayer exitSound = MediaPlayer.create(CounterActivity.this, R.raw.exitsound);
        exitSound.start();
        CounterActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the tick thread; its sleep throws and the catch breaks the loop.
        if (task != null) task.cancel(true);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        long currentTime = date.getTime() / 1000;
        // The time left and the exit time in epoch seconds, read back in onCreate to subtract the
        // time spent away.
        editor.putLong(LAST_STATE, toSeconds(years, days, hrs, mins, sec));
        editor.putLong(PREFS_EXIT, currentTime);
        editor.apply(); //apply
        super.onDestroy();
    }

    /**
     * Splits seconds into years of 31556952 s (365.2425 days of 86400 s), then days, hours,
     * minutes and seconds, each from the remainder of the one before. For example, 90061 gives 0,
     * 1, 1, 1, 1. The remainder after whole years can hold up to 365 days, and the int products
     * stay in range only for up to 68 years.
     */
    public int[] converter(long seconds) {                   //return a number of years and days,hour etc
        int[] array = new int[5];
        array[0] = (int) (seconds / 31556952);
        array[1] = (int) (seconds - (array[0] * 31556952)) / 86400;
        array[2] = (int) (seconds - (array[0] * 31556952) - (86400 * array[1])) / 3600;
        array[3] = (int) (seconds - (array[0] * 31556952) - (86400 * array[1]) - (3600 * array[2])) / 60;
        array[4] = (int) (seconds - (array[0] * 31556952) - (86400 * array[1]) - (3600 * array[2]) - (60 * array[3]));
        return array;
    }

    //share
    public void shareApp(View view) {
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks which app receives the
        // subject and body.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Now you can get the app on play store for free \n https://play.google.com/store/apps/details?id=com.app.countdown";
        String shareSub = " App";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    //constants are 31556952 86400 3600 60
    public long toSeconds(int y, int d, int h, int m, int s) {
        // Inverse of converter using the same unit sizes, for example 0, 0, 0, 15, 40 gives 940;
        // it is computed in int, so it is exact only while the sum fits an int.
        return (y * 31556952) + (d * 86400) + (h * 3600) + (m * 60) + s;
    }

    /**
     * Ticks the shared unit fields down by one second per loop and publishes the changed units;
     * the number of values passed to publishProgress tells onProgressUpdate which views to
     * refresh.
     */
    private class CounterTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // One editor serves every tick, and each pass ends with apply so that tick's puts are
            // committed.
            SharedPreferences.Editor editor = prefs.edit();

            while (!isCancelled()) {
                // Stops the loop if the year count has gone negative.
                if (years < 0) break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                sec--;
                editor.putInt(PREFS_SEC, sec);
                // Only one branch runs per tick: when seconds pass zero, the lowest unit left
                // borrows one and the units below it refill to 59 seconds, 59 minutes, 23 hours
                // or 364 days.
                if (sec == -1 && mins > 0) {
                    mins--;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    publishProgress(sec, mins);
                } else if (sec == -1 && mins == 0 && hrs > 0) {
                    hrs--;
                    mins = 59;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    editor.putInt(PREFS_HRS, hrs);
                    publishProgress(sec, mins, hrs);
                } else if (sec == -1 && hrs == 0 && days > 0) {
                    days--;
                    hrs = 23;
                    mins = 59;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    editor.putInt(PREFS_DAYS, days);
                    editor.putInt(PREFS_HRS, hrs);
                    publishProgress(sec, mins, hrs, days);
                } else if (sec == -1 && days == 0 && years > 0) {
                    years--;
                    // A borrowed year refills days to 364, and the lower units refill as in the
                    // branches above.
                    days = 364;
                    hrs = 23;
                    mins = 59;
                    sec = 59;
                    editor.putInt(PREFS_SEC, sec);
                    editor.putInt(PREFS_MIN, mins);
                    editor.putInt(PREFS_HRS, hrs);
                    editor.putInt(PREFS_YEARS, years);
                    editor.putInt(PREFS_DAYS, days);
                    publishProgress(sec, mins, hrs, days, years);
                } else if (years == 0 && days == 0 && hrs == 0 && mins == 0 && sec == -1) {
                    editor.putBoolean("ended", true);
                    editor.apply(); // apply
                    // toasts need a context and the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CounterActivity.this, "Enter The app again death is here", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // task is the running instance, so the loop stops at its next isCancelled
                    // check; ends is always false in a countdown that actually ran, so the
                    // activity closes and the next launch shows the death screen.
                    task.cancel(true);
                    if (!ends)
                        finish();
                } else
                    publishProgress(sec);
                editor.apply(); // apply
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (app_open) {
                // Only seconds get a leading zero, so 7 shows as "07" while 7 minutes shows as
                // "7".
                if (values[0] < 10) {
                    sec_text.setText("0" + values[0]);
                } else {
                    sec_text.setText(values[0] + "");
                }
                if (values.length == 2) {
                    min_text.setText(values[1] + "");
                } else if (values.length == 3) {
                    min_text.setText(values[1] + "");
                    hours_text.setText(values[2] + "");
                } else if (values.length == 4) {
                    min_text.setText(values[1] + "");
                    hours_text.setText(values[2] + "");
                    days_text.setText(values[3] + "");
                } else if (values.length == 5) {
                    min_text.setText(values[1] + "");
                    hours_text.setText(values[2] + "");
                    days_text.setText(values[3] + "");
                    years_text.setText(values[4] + "");
                }
            }
        }
    }

}
