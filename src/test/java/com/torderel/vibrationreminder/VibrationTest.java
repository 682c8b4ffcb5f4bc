/*
 * Exercises the vibration choices end to end: VibSelect for type and strength, VibPat for
 * recording, testing and saving a custom pattern, VibPatGraph for drawing it, and the alarm that
 * carries the result. Screens are chained as Android chains them, with open building the screen a
 * caller started for a result and returnResult finishing it and handing its result back. VibPat
 * keeps its state in static fields (points, testing, loaded, graph sizes and cursor) that its
 * worker thread, the graph and these tests all share, so the tests read and reset them directly.
 * runClock moves the app's clock in 16 ms steps with short real sleeps, and waitFor polls until
 * the worker has caught up.
 */
package com.torderel.vibrationreminder;

import static com.torderel.vibrationreminder.Screens.alarms;
import static com.torderel.vibrationreminder.Screens.app;
import static com.torderel.vibrationreminder.Screens.clockAt;
import static com.torderel.vibrationreminder.Screens.open;
import static com.torderel.vibrationreminder.Screens.openStarted;
import static com.torderel.vibrationreminder.Screens.returnResult;
import static com.torderel.vibrationreminder.Screens.waitFor;
import static com.torderel.vibrationreminder.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Vibration type, strength and the custom pattern: J17-J19. */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest extends OnMainScreen {
    /**
     * Sends one event at point (1,1), with the current uptime as both its down and event time.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Lets the recorder's frames follow the app's clock: `ms` more, in frame-sized steps. */
    private static void runClock(long ms) throws InterruptedException {
        // Each pass moves the clock at most 16 ms and never past end, then sleeps 2 ms of real
        // time so the recorder's thread can take a frame at each step; for example, ms = 40 moves
        // it by 16, 16 and 8.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            SystemClock.setCurrentTimeMillis(Math.min(end, SystemClock.uptimeMillis() + 16));
            Thread.sleep(2);
        }
    }

    @Test
    public void typeAndStrengthAreChosenAndShown() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.tvVibPat).performClick();
        ActivityController<VibSelect> select = open(main, "android.intent.action.VIBSELECT", 0);
        SeekBar strength = select.get().findViewById(R.id.sbVibChg);
        // The bar starts at 9, and the strength shown is the progress plus one, so progress 4
        // reads 5.
        assertEquals(9, strength.getProgress());
        strength.setProgress(4);
        assertEquals("Vibration strength : 5", text(select.get(), R.id.tvSBText));
        select.get().findViewById(R.id.rbLong).performClick();
        // The main screen resumes only after it has received the result, which is when tvVibPat is
        // refreshed.
        returnResult(main, select);
        assertEquals("Long | 5", text(activity, R.id.tvVibPat));

        // Back keeps the type and takes the strength.
        activity.findViewById(R.id.tvVib).performClick();
        select = open(main, "android.intent.action.VIBSELECT", 0);
        ((SeekBar) select.get().findViewById(R.id.sbVibChg)).setProgress(0);
        // Back also hands a result to the main screen: the type stays Long while the strength
        // follows the bar, with progress 0 giving 1.
        select.get().onBackPressed();
        returnResult(main, select);
        assertEquals("Long | 1", text(activity, R.id.tvVibPat));
        // A fresh main screen still shows Long | 1, so the choice outlives the activity.
        main.pause().stop().destroy();
        assertEquals("Long | 1", text(startMain(), R.id.tvVibPat));
    }

    @Test
    public void customPatternIsRecordedTestedSavedAndCarriedByAlarms() throws Exception {
        // Fixing a known start time first means every later runClock step only moves the clock
        // forward from it.
        clockAt(10, 0);
        startMain();
        main.get().findViewById(R.id.tvVibPat).performClick();
        ActivityController<VibSelect> select = open(main, "android.intent.action.VIBSELECT", 0);
        select.get().findViewById(R.id.rbCustom).performClick();
        ActivityController<VibPat> pat = open(select, "android.intent.action.VIBPAT", 0);
        VibPat screen = pat.get();
        Button start = screen.findViewById(R.id.bStart);
        View hold = screen.findViewById(R.id.tbVib);
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);

        // Start begins recording, and the button turns into Stop.
        start.performClick();
        assertEquals("Stop", start.getText().toString().trim());
        runClock(500);
        touch(hold, MotionEvent.ACTION_DOWN);
        // Each change is taken on the recorder's next frame: wait for it before time moves on.
        waitFor(() -> VibPat.points.size() == 12);
        // The 100 ms between down and move count toward the vibration, which is about 1100 ms in
        // all.
        runClock(100);
        touch(hold, MotionEvent.ACTION_MOVE);
        // The hold button drives the vibrator while it is pressed, and release stops it.
        assertTrue("vibrates while held", shadowOf(vibrator).isVibrating());
        runClock(1000);
        touch(hold, MotionEvent.ACTION_UP);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Release is taken on a later frame and adds 8 floats, for 20 in all.
        waitFor(() -> VibPat.points.size() == 20);
        runClock(500);
        // Stop is also taken on a frame, and the label turns to Test only once the recording has
        // closed.
        start.performClick();
        waitFor(() -> start.getText().toString().trim().equals("Test"));

        // Wait 0.5 s, vibrate 1.1 s, rest to the stop; each within a few frames.
        waitFor(() -> VibPat.points.size() == 24);
        screen.buildPattern();
        // patternText is private, so it is read reflectively and split into longs.
        long[] pattern = Arrays.stream(((String) ReflectionHelpers.getField(screen, "patternText"))
                .split(",")).mapToLong(Long::parseLong).toArray();
        assertEquals(3, pattern.length);
        // The entries are about 500 ms of wait, about 1100 ms of vibration and the rest up to the
        // stop; the 100 ms tolerance absorbs frame lag.
        assertTrue(Arrays.toString(pattern), Math.abs(pattern[0] - 500) < 100 && Math.abs(pattern[1] - 1100) < 100);

        // Test plays it back with a cursor moving over the graph.
        start.performClick();
        // Test sets the shared testing flag and plays exactly the built pattern on the vibrator.
        assertTrue(VibPat.testing);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        runClock(1000);
        // Once the clock has moved, the graph cursor must have left x = 0.
        waitFor(() -> VibPat.graphCursorX > 0);
        runClock(5000);
        // The 6 s of clock run is longer than the whole pattern, so playback ends and testing is
        // cleared.
        waitFor(() -> !VibPat.testing);

        screen.findViewById(R.id.bVibPatSave).performClick();
        String saved = shadowOf(screen).getResultIntent().getStringExtra("etPat");
        // The results go back one level at a time: the pattern screen to VibSelect, then VibSelect
        // to the main screen.
        returnResult(select, pat);
        returnResult(main, select);
        // The default strength of 10 is kept through the pattern screen.
        assertEquals("Custom | 10", text(main.get(), R.id.tvVibPat));

        main.get().findViewById(R.id.tbSetVib).performClick();
        // Turning the reminder on schedules exactly one alarm, whose saved intent carries the type
        // and the pattern as longs.
        waitFor(() -> alarms().getScheduledAlarms().size() == 1);
        Intent alarm = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("Custom", alarm.getStringExtra("vibtype"));
        assertArrayEquals(pattern, alarm.getLongArrayExtra("vibpattern"));
        // The saved text ends in exactly one comma after its last entry: split drops that trailing
        // empty entry, and join plus "," rebuilds the same string.
        assertEquals(String.join(",", saved.split(",")) + ",", saved);
    }

    @Test
    public void patternComesFromEveryEighthFloatOfThePoints() {
        VibPat screen = Robolectric.buildActivity(VibPat.class,
                new Intent("android.intent.action.VIBPAT").putExtra("vibStrength", 10)).setup().get();
        // The list is cleared so that only the 24 floats below are in it.
        VibPat.points.clear();
        for (float f : new float[] {0, 1, 0, 1, 0, 1, 700, 1, 700, 1, 700, 0, 700, 0, 1900, 0, 1900, 0, 1900, 1,
                1900, 1, 5000, 1}) {
            VibPat.points.add(f);
        }
        screen.buildPattern();
        // The pattern is built from the gaps between the floats at positions 6, 14 and 22, that is
        // 700, 1900 and 5000, counted from 0: 700, then 1900 − 700 = 1200, then 5000 − 1900 =
        // 3100.
        assertEquals("700,1200,3100,", ReflectionHelpers.getField(screen, "patternText"));

        // The text form reads back with its blank last entry as 0.
        screen.parsePattern("700,1200, ");
        // pattern is private too, so it is read reflectively.
        assertArrayEquals(new long[] {700, 1200, 0}, ReflectionHelpers.getField(screen, "pattern"));
    }

    @Test
    public void clearEmptiesAndPointsSurvivePauseAndResume() throws Exception {
        ActivityController<VibPat> pat = Robolectric.buildActivity(VibPat.class,
                new Intent("android.intent.action.VIBPAT").putExtra("vibStrength", 10)).setup();
        Button start = pat.get().findViewById(R.id.bStart);
        start.performClick();
        runClock(300);
        touch(pat.get().findViewById(R.id.tbVib), MotionEvent.ACTION_DOWN);
        runClock(300);
        touch(pat.get().findViewById(R.id.tbVib), MotionEvent.ACTION_UP);
        runClock(300);
        start.performClick();
        waitFor(() -> start.getText().toString().trim().equals("Test"));
        // A snapshot of the recorded floats, taken once recording has closed.
        float[] recorded = toArray();

        // Pausing saves the points and resuming reloads them, so clearing the static list in
        // between must not lose them; the button also comes back as Test.
        pat.pause();
        VibPat.points.clear();
        pat.resume();
        assertArrayEquals(recorded, toArray(), 0f);
        assertEquals("Test", start.getText().toString().trim());

        // Clear empties the points, resets the button to Start and disables saving, since there is
        // nothing left to save.
        pat.get().findViewById(R.id.bClear).performClick();
        assertTrue(VibPat.points.isEmpty());
        assertEquals("Start", start.getText().toString().trim());
        assertFalse(pat.get().findViewById(R.id.bVibPatSave).isEnabled());
        pat.pause().stop().destroy();
    }

    @Test
    public void pauseWhileRecordingClosesTheRecordingOnce() throws Exception {
        ActivityController<VibPat> pat = Robolectric.buildActivity(VibPat.class,
                new Intent("android.intent.action.VIBPAT").putExtra("vibStrength", 10)).setup();
        Button start = pat.get().findViewById(R.id.bStart);
        View hold = pat.get().findViewById(R.id.tbVib);
        start.performClick();
        runClock(300);
        touch(hold, MotionEvent.ACTION_DOWN);
        waitFor(() -> VibPat.points.size() == 12);
        runClock(300);
        touch(hold, MotionEvent.ACTION_UP);
        waitFor(() -> VibPat.points.size() == 20);

        // Pausing while recording ends the recording as Stop does.
        pat.pause();
        waitFor(() -> start.getText().toString().trim().equals("Test"));
        // One closing step at rest: the 8-float stride holds, as saved.
        assertEquals(24, VibPat.points.size());
        // The stored size under "size" in the vibpatsave preferences equals the 24 floats held in
        // memory.
        assertEquals(24, pat.get().getSharedPreferences("vibpatsave", Context.MODE_PRIVATE).getInt("size", 0));
        pat.stop().destroy();
    }

    private static float[] toArray() {
        // A copy, so later changes to the shared list do not alter a snapshot.
        float[] out = new float[VibPat.points.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = VibPat.points.get(i);
        }
        return out;
    }

    @Test
    public void emptyPatternFallsBackToShortOrLong() throws Exception {
        // The same flow runs for both incoming modes, because the fallback depends on the mode
        // VibSelect was opened with.
        for (String mode : new String[] {"Custom", "Long"}) {
            ActivityController<VibSelect> select = Robolectric.buildActivity(VibSelect.class,
                    new Intent("android.intent.action.VIBSELECT").putExtra("input", mode)
                            .putExtra("etPat", "0,500,").putExtra("vibStrength", 4)).setup();
            select.get().findViewById(R.id.rbCustom).performClick();
            ActivityController<VibPat> pat = open(select, "android.intent.action.VIBPAT", 0);
            // With no points recorded, VibPat hands back an empty pattern, which replaces the
            // incoming "0,500,".
            VibPat.points.clear();
            pat.get().onBackPressed();
            assertEquals("", shadowOf(pat.get()).getResultIntent().getStringExtra("etPat"));
            returnResult(select, pat);
            Intent result = shadowOf(select.get()).getResultIntent();
            // An empty custom pattern falls back to Long when VibSelect was opened with Long, and
            // to Short otherwise.
            assertEquals(mode.equals("Long") ? "Long" : "Short", result.getStringExtra("result"));
            // The strength passed in comes back unchanged.
            assertEquals(4, result.getIntExtra("vibStrength", 0));
        }
    }

    @Test
    public void customPatternHelpOpensOnFirstLaunchOnly() throws Exception {
        Intent intent = new Intent("android.intent.action.VIBPAT").putExtra("vibStrength", 10);
        ActivityController<VibPat> first = Robolectric.buildActivity(VibPat.class, intent).setup();
        Intent help = shadowOf(first.get()).getNextStartedActivity();
        assertEquals("android.intent.action.CUSVIBHELP", help.getAction());
        ActivityController<Activity> shown = openStarted(first, help);
        assertTrue(shown.get() instanceof CusVibHelp);
        // There is no pause here, because openStarted has already paused the first screen.
        first.stop().destroy();

        ActivityController<VibPat> second = Robolectric.buildActivity(VibPat.class, new Intent(intent)).setup();
        // The second launch in the same test opens nothing, so the first launch was remembered.
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        second.pause().stop().destroy();
    }

    @Test
    public void graphScalesToItsSizeAndDrawsLoadedPoints() {
        VibPat screen = Robolectric.buildActivity(VibPat.class,
                new Intent("android.intent.action.VIBPAT").putExtra("vibStrength", 10)).setup().get();
        VibPatGraph graph = screen.findViewById(R.id.VibPatGraph);
        // The layout gives the graph its size before it is drawn.
        graph.layout(0, 0, 1085, 500);
        VibPat.points.clear();
        // The points are set as if they had been read back from storage, with loaded marking them
        // as not yet scaled.
        VibPat.points.addAll(Arrays.asList(0f, 1f, 2500f, 1f, 2500f, 1f, 2500f, 0f));
        VibPat.loaded = true;
        Canvas canvas = new Canvas(Bitmap.createBitmap(1085, 500, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        // 20 squares of 54 px across, 9 down.
        assertEquals(1080, VibPat.graphWidth);
        assertEquals(486, VibPat.graphHeight);
        // Loaded points are scaled once: 2500 ms is half the width; rest at the bottom, pulse at the top.
        graph.draw(canvas);
        // The draws clear loaded, so later draws do not scale the same points again.
        assertFalse(VibPat.loaded);
        // On the x axis, 2500 ms maps to 540 of 1080 px, so the width spans 5000 ms; on the y
        // axis, rest maps to 483 and a pulse to 4 within the 486 px height.
        assertArrayEquals(new float[] {0, 483, 540, 483, 540, 483, 540, 4}, VibPat.renderPoints, 0f);
    }
}
