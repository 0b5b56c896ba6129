/*
 * Robolectric tests that drive CounterActivity through its first-launch dialog, a relaunch
 * restored from the "data" shared preferences, the background countdown, the ended state, Back,
 * sounds and sharing. Each relaunch test seeds first_launch, ended, lastState and timeOfExiting
 * before building the activity. It then calls tick so the background task takes a step and the
 * main looper delivers its view updates. Sounds are checked through the played list that the media
 * info provider fills. Static fields of CounterActivity outlive each test, so stopCountdown ends
 * the running countdown before the next test starts.
 */
package com.app.countdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CounterActivityTest {
    /**
     * Every data source the media player is given, in order; JUnit makes a fresh test instance per
     * test, so the list starts empty each time.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The same "data" preferences file the activity reads and writes, so tests can seed its state
     * before launch and inspect what it stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The host's decoder: every sound is playable, and each one asked for is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @After
    public void stopCountdown() throws Exception {
        // CounterTask leaves its loop when years is below zero or it is cancelled; wait for the
        // serial executor to be free so that the next test's countdown can start.
        CounterActivity.years = -1;
        // A no-op task queued on the serial executor completes only after every earlier task on it
        // is done, so get blocks until the countdown has left its loop; the 10 second timeout
        // fails the test instead of hanging it.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
    }

    /**
     * True if a source equal to the android.resource URI built from the package name and this raw
     * id was played.
     */
    private boolean played(int rawId) {
        return played.contains(DataSource.toDataSource("android.resource://com.app.countdown/" + rawId));
    }

    private static String text(int viewId, CounterActivity activity) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Reads the five counter views as shown, years first, and joins them into total seconds with
     * the activity's own toSeconds, so the display can be compared with the stored lastState.
     */
    private static long counters(CounterActivity activity) {
        return activity.toSeconds(Integer.parseInt(text(R.id.years_count, activity)),
                Integer.parseInt(text(R.id.days_count, activity)),
                Integer.parseInt(text(R.id.hours_count, activity)),
                Integer.parseInt(text(R.id.min_count, activity)),
                Integer.parseInt(text(R.id.sec_count, activity)));
    }

    /** Starts the app as after an earlier launch: lastState seconds left, closed secondsAway ago. */
    private ActivityController<CounterActivity> relaunch(long lastState, long secondsAway, boolean ended)
            throws InterruptedException {
        // Keep the test's clock and the activity's in the same second.
        if (System.currentTimeMillis() % 1000 > 800) Thread.sleep(250);
        // commit writes synchronously, so the values are stored before setup runs onCreate;
        // timeOfExiting is in whole seconds, secondsAway before now.
        prefs.edit().putBoolean("first_launch", false).putBoolean("ended", ended)
                .putLong("lastState", lastState)
                .putLong("timeOfExiting", System.currentTimeMillis() / 1000 - secondsAway).commit();
        return Robolectric.buildActivity(CounterActivity.class).setup();
    }

    /**
     * Sleeps 1.5 seconds so the countdown, which the tests expect to step once a second, has taken
     * one step, then idles the main looper so updates posted to it reach the views.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchPlaysLaunchSoundAndAsksWithoutCancel() {
        // Nothing is seeded, so the activity takes the first-launch path.
        Robolectric.buildActivity(CounterActivity.class).setup();

        assertTrue(played(R.raw.launchsound));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("start your time?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Not cancelable, so the dialog can only be left through Yes or No.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void yesStartsARandomTimeFrom20DaysTo15Years() {
        CounterActivity activity = Robolectric.buildActivity(CounterActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long shown = counters(activity);
        // 1728000 is 20 × 86400 seconds and 473354280 is 15 × 31556952, a year of 365.2425 days;
        // both bounds are inclusive.
        assertTrue(shown >= 1728000 && shown <= 473354280);
        assertEquals(shown, prefs.getLong("lastState", 0));
        assertFalse(prefs.getBoolean("first_launch", true));
        assertFalse(prefs.getBoolean("ended", true));
        // The stored exit time may differ from the test's clock by one second.
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("timeOfExiting", 0), 1);
        assertEquals(AsyncTask.Status.RUNNING, ((AsyncTask<?, ?, ?>) activity.task).getStatus());
    }

    @Test
    public void noClosesAndAsksAgainNextLaunch() {
        CounterActivity activity = Robolectric.buildActivity(CounterActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No leaves first_launch unset, so the dialog is shown again on the next launch.
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("first_launch", true));
    }

    @Test
    public void countdownTakesASecondShowsLeadingZeroAndStoresIt() throws Exception {
        // Ten seconds left and none away: one tick gives 9, shown padded as 09, while the stored
        // sec is the plain int 9.
        CounterActivity activity = relaunch(10, 0, false).get();
        tick();

        assertEquals("09", text(R.id.sec_count, activity));
        assertEquals(9, prefs.getInt("sec", 0));
    }

    @Test
    public void countdownBorrowsWhenSecondsPassZero() throws Exception {
        // 60 seconds is 0:01:00; one tick borrows the minute, giving 0 minutes and 59 seconds, and
        // minutes are shown without padding.
        ActivityController<CounterActivity> minute = relaunch(60, 0, false);
        tick();

        assertEquals("59", text(R.id.sec_count, minute.get()));
        assertEquals("0", text(R.id.min_count, minute.get()));
        assertEquals(0, prefs.getInt("mins", -1));
        // Destroying this activity stops its countdown before the next relaunch builds another.
        minute.destroy();

        // 3600 seconds borrows twice, from hours to minutes to seconds, giving 0:59:59 after one
        // tick.
        CounterActivity hour = relaunch(3600, 0, false).get();
        tick();
        assertEquals("59", text(R.id.sec_count, hour));
        assertEquals("59", text(R.id.min_count, hour));
        assertEquals("0", text(R.id.hours_count, hour));
    }

    @Test
    public void deathStoresEndedToastsAndCloses() throws Exception {
        CounterActivity activity = relaunch(1, 0, false).get();
        // Polls up to 40 × 100 ms, four seconds, for the background task to store ended, since its
        // timing against the test thread is not fixed.
        for (int i = 0; i < 40 && !prefs.getBoolean("ended", false); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("ended", false));
        assertEquals("Enter The app again death is here", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        tick();
        // After the end the static sec reads -1, one below zero.
        assertEquals(-1, CounterActivity.sec);
    }

    @Test
    public void relaunchSubtractsTheTimeAway() throws Exception {
        // 1000 seconds left minus 60 away leaves 940, shown as 15 minutes and 40 seconds.
        ActivityController<CounterActivity> controller = relaunch(1000, 60, false);
        CounterActivity activity = controller.get();

        assertEquals("0", text(R.id.years_count, activity));
        assertEquals("0", text(R.id.days_count, activity));
        assertEquals("0", text(R.id.hours_count, activity));
        assertEquals("15", text(R.id.min_count, activity));
        assertEquals("40", text(R.id.sec_count, activity));
        assertEquals(AsyncTask.Status.RUNNING, ((AsyncTask<?, ?, ?>) activity.task).getStatus());

        // Closed without Back, as on rotation: the time left is stored and the counting stops.
        tick();
        // Destroyed without Back after one tick, so 940 - 1 = 939 is stored; the next tick still
        // finds sec at 39, which shows counting stopped.
        controller.destroy();
        assertEquals(939, prefs.getLong("lastState", 0));
        tick();
        assertEquals(39, CounterActivity.sec);

        // Away longer than the time left: nothing is left.
        assertEquals("0", text(R.id.min_count, relaunch(60, 1000, false).get()));
    }

    @Test
    public void relaunchAfterDeathShowsRedZerosWithoutCountdown() throws Exception {
        // ended is true, so the activity shows the ended screen instead of counting.
        CounterActivity activity = relaunch(1000, 0, true).get();

        assertTrue(played(R.raw.death));
        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        assertEquals(R.drawable.death, shadowOf(layout.getBackground()).getCreatedFromResId());
        for (int id : new int[] {R.id.years_count, R.id.days_count, R.id.hours_count, R.id.min_count, R.id.sec_count}) {
            assertEquals("0", text(id, activity));
            assertEquals(Color.RED, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
        tick();
        // sec stays 0 after a tick because no countdown was started.
        assertEquals(0, CounterActivity.sec);
    }

    @Test
    public void backStoresTimeLeftPlaysExitSoundAndCloses() throws Exception {
        ActivityController<CounterActivity> controller = relaunch(1000, 0, false);
        CounterActivity activity = controller.get();
        // Back is pressed before any tick, so the stored lastState is still the full 1000.
        activity.onBackPressed();

        assertEquals(1000, prefs.getLong("lastState", 0));
        assertTrue(played(R.raw.exitsound));
        assertTrue(activity.isFinishing());
        controller.destroy();
        // timeOfExiting is checked only after destroy, within one second of now.
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("timeOfExiting", 0), 1);
    }

    @Test
    public void longPressOnGreetingAndTapOnTictocPlaySounds() throws Exception {
        CounterActivity activity = relaunch(1000, 0, false).get();
        activity.findViewById(R.id.helloThere).performLongClick();
        activity.findViewById(R.id.tictoc).performClick();

        assertTrue(played(R.raw.hello));
        assertTrue(played(R.raw.tictoc));
    }

    @Test
    public void at1111TheScreenShattersInRed() throws Exception {
        CounterActivity activity = relaunch(1000, 0, false).get();
        // Calendar.HOUR is the 12-hour field, so this sets 11:11 in either half of the day;
        // rerunning initTextViews, which reads this calendar, keeps the check apart from the real
        // time.
        activity.calendar.set(Calendar.HOUR, 11);
        activity.calendar.set(Calendar.MINUTE, 11);
        activity.initTextViews();

        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        assertEquals(R.drawable.shatteredglass, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertEquals(Color.RED, CounterActivity.sec_text.getCurrentTextColor());
    }

    @Test
    public void shareOpensAChooserWithAPlainTextMessage() throws Exception {
        CounterActivity activity = relaunch(1000, 0, false).get();
        LinearLayout layout = activity.findViewById(R.id.mainLayout);
        // The share control is the last child of the main layout.
        layout.getChildAt(layout.getChildCount() - 1).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real share intent as its EXTRA_INTENT.
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", message.getType());
        // The subject carries a leading space.
        assertEquals(" App", message.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).contains("com.app.countdown"));
    }

    @Test
    public void converterSplitsSecondsAndToSecondsJoinsThem() {
        // Built without setup, so onCreate never runs: no dialog, sound or countdown, only the
        // instance's conversion methods.
        CounterActivity activity = Robolectric.buildActivity(CounterActivity.class).get();

        // 90061 = 86400 + 3600 + 60 + 1, so converter returns years, days, hours, minutes and
        // seconds as 0, 1, 1, 1, 1.
        assertArrayEquals(new int[] {0, 1, 1, 1, 1}, activity.converter(90061));
        int[] parts = activity.converter(123456789);
        // A round trip on a value spanning several years checks that toSeconds undoes converter.
        assertEquals(123456789, activity.toSeconds(parts[0], parts[1], parts[2], parts[3], parts[4]));
    }
}
