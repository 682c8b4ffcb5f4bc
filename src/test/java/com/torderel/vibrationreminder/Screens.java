package com.torderel.vibrationreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the tests share: the app's clock, its alarms, and screens opened as Android opens them. */
final class Screens {
    /** The intent each screen was opened with, to hand its result back under. */
    private static final Map<Activity, Intent> STARTED_BY = new HashMap<>();

    private Screens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The test day at hh:mm, days later. It is the machine's date: the app's Calendar calls read
     * the machine's clock, its System.currentTimeMillis() calls Robolectric's.
     */
    static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Sets the app's clock to the test day at hh:mm (24 and on: the next day), and returns that
     * time. Robolectric's clock only moves forward, so within a test each call names a later time.
     */
    static long clockAt(int hour, int minute) {
        long time = at(0, hour, minute);
        assertTrue("the clock only moves forward", SystemClock.setCurrentTimeMillis(time));
        return time;
    }

    /** A day as the app's screens write it. */
    static String date(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at(days, 0, 0));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void setPicker(TimePicker picker, int hour, int minute) {
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Waits for the app's worker threads, running what they post to the UI thread meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Counted in real sleeps: this package's clock calls are Robolectric's, which stands still.
        for (int tries = 0; tries < 4000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Opens the screen that `from` last started for a result, resolved through the manifest, after
     * checking its action and request code; `from` is paused as Android pauses it.
     */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from,
            String action, int requestCode) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(from.get()).peekNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return openStarted(from, started.intent);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> openStarted(ActivityController<? extends Activity> from,
            Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent.getAction(), info);
        from.pause();
        Class<T> screen = (Class<T>) Class.forName(info.activityInfo.name);
        // A copy: building the screen names its component on the intent it is given.
        ActivityController<T> opened = Robolectric.buildActivity(screen, new Intent(intent)).setup();
        STARTED_BY.put(opened.get(), intent);
        return opened;
    }

    /** Hands the finished screen's result back to the screen that started it, which then resumes. */
    static void returnResult(ActivityController<? extends Activity> from, ActivityController<? extends Activity> child) {
        assertTrue("screen did not finish", child.get().isFinishing());
        child.pause().stop().destroy();
        shadowOf(from.get()).receiveResult(STARTED_BY.remove(child.get()), shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
        from.resume();
    }
}
