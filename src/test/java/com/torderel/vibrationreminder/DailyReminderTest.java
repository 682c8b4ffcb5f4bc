/*
 * Drives the daily-reminder tab, the MuteSetup screen, the mute seek bar and the receivers under
 * Robolectric, by clicking views and sending broadcasts, then checks the shadow alarm manager, the
 * saved preferences and the latest toasts. Most tests write settings with saveDaily before
 * startMain, so the activity starts from them. Scheduled alarms are split by request code: 9999 is
 * the daily repeat alarm and every other code is one reminder. Tests that fire the repeat alarm or
 * a boot broadcast first destroy the activity and null `main`, so only the receivers rebuild the
 * alarms.
 */
package com.torderel.vibrationreminder;

import static com.torderel.vibrationreminder.Screens.alarms;
import static com.torderel.vibrationreminder.Screens.app;
import static com.torderel.vibrationreminder.Screens.at;
import static com.torderel.vibrationreminder.Screens.clockAt;
import static com.torderel.vibrationreminder.Screens.open;
import static com.torderel.vibrationreminder.Screens.returnResult;
import static com.torderel.vibrationreminder.Screens.waitFor;
import static com.torderel.vibrationreminder.Screens.text;
import static com.torderel.vibrationreminder.Screens.setPicker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The "Daily Reminder" tab, mute intervals, the mute bar and the receivers: J7-J14, J16. */
@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest extends OnMainScreen {
    /**
     * One hour in milliseconds, the unit the app saves mute lengths in.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * The same preferences file the app reads at start and writes on changes, so tests can seed it
     * before startMain and read it back afterwards.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("vibremindsave", Context.MODE_PRIVATE);
    }

    /** Saves a daily setting as the app keeps it: range in 12-hour form, interval, mute text. */
    private static void saveDaily(int startHr, String startAmPm, int endHr, String endAmPm, int overflow, String mute) {
        // commit() writes synchronously, so the values are stored before the activity is started.
        // The overflow flag is 1 in the tests whose range runs past midnight (10 PM to 2 AM) and 0
        // otherwise.
        prefs().edit().putInt("currentSelectedTab", 2)
                .putInt("actTimeRangeStHr", startHr).putString("actTimeRangeStAMPM", startAmPm)
                .putInt("actTimeRangeEdHr", endHr).putString("actTimeRangeEdAMPM", endAmPm)
                .putInt("overFlowDay", overflow).putString("muteIntText", mute).commit();
    }

    /**
     * Reminder trigger times only: the repeat alarm (code 9999) is left out. Sorting makes the
     * list compare equal whatever order the alarm manager keeps them in.
     */
    private static List<Long> reminderTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() != 9999) {
                times.add(alarm.triggerAtTime);
            }
        }
        times.sort(null);
        return times;
    }

    /**
     * Every request code, the repeat alarm's 9999 included, which always sorts last; an empty list
     * means all alarms were cancelled.
     */
    private static List<Integer> reminderCodes() {
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        codes.sort(null);
        return codes;
    }

    /**
     * Returns the first alarm with code 9999 and fails the test through AssertionError if there is
     * none.
     */
    private static ScheduledAlarm repeatAlarm() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 9999) {
                return alarm;
            }
        }
        throw new AssertionError("no daily repeat alarm");
    }

    /**
     * Whether BootReceiver is switched on: tests expect ENABLED while the daily reminder is on and
     * DISABLED once it is cancelled.
     */
    private static int bootReceiverState() {
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), BootReceiver.class));
    }

    /** Switches the daily reminder on from the screen and waits for its toast. */
    private void toggleOn() throws InterruptedException {
        // Scheduling finishes after the click returns, so both the toast and the boot receiver
        // switch are polled rather than checked at once.
        main.get().findViewById(R.id.tbSetVib).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Daily reminder set."));
        waitFor(() -> bootReceiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * The range dialog keeps one picker and asks first for the start, then for the end; a Set with
     * the end equal to the start is refused and the dialog stays open.
     */
    @Test
    public void rangeDialogTakesStartThenEndAndRefusesEqualTimes() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.tvAlarmRange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TimePicker picker = dialog.findViewById(R.id.tpDRtime);
        setPicker(picker, 0, 30);
        dialog.findViewById(R.id.bDRRangeDialogSet).performClick();
        assertEquals("Select End time", dialogText(dialog, R.id.tvDRalarmRangeStEd));
        assertEquals("Alarm Range: 12:30 AM ~ 11:00 PM", dialogText(dialog, R.id.tvDRalarmRangeText));
        // After the start is taken the picker jumps to 23, which matches the 11:00 PM end shown in
        // the range text.
        assertEquals(23, (int) picker.getHour());

        // Same 00:30 as the start: refused with a toast, the dialog stays up.
        setPicker(picker, 0, 30);
        dialog.findViewById(R.id.bDRRangeDialogSet).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("End time same as start time"));
        assertTrue(dialog.isShowing());

        // A different end closes the dialog, and the main label shows both ends in 12-hour form.
        setPicker(picker, 12, 15);
        dialog.findViewById(R.id.bDRRangeDialogSet).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("12:30 AM ~ 12:15 PM", text(activity, R.id.tvAlarmRange));
    }

    /**
     * Reads a TextView in the dialog as a plain string.
     */
    private static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void rangePastMidnightCarriesToNextDayAndBuildsYesterdayToo() throws Exception {
        // At 08:00 today's 22:00 is still ahead while yesterday's window, which ends at 02:00
        // today, is over.
        clockAt(8, 0);
        MainActivity activity = startMain();
        ((TabHost) activity.findViewById(R.id.thMain)).setCurrentTab(1);
        activity.findViewById(R.id.tvAlarmRange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        setPicker(dialog.findViewById(R.id.tpDRtime), 22, 0);
        dialog.findViewById(R.id.bDRRangeDialogSet).performClick();
        setPicker(dialog.findViewById(R.id.tpDRtime), 2, 0);
        dialog.findViewById(R.id.bDRRangeDialogSet).performClick();
        assertEquals("10:00 PM ~ 02:00 AM", text(activity, R.id.tvAlarmRange));

        toggleOn();
        // Yesterday's window (22:00 .. 02:00 today) is past but still counts codes 1-5.
        assertEquals("Daily reminder set. Total alarm count:10", ShadowToast.getTextOfLatestToast());
        // Hourly from 22:00 to 02:00 inclusive gives five times; they take codes 6 to 10, after
        // the five counted for yesterday's window.
        assertEquals(List.of(at(0, 22, 0), at(0, 23, 0), at(1, 0, 0), at(1, 1, 0), at(1, 2, 0)), reminderTimes());
        assertEquals(List.of(6, 7, 8, 9, 10, 9999), reminderCodes());
    }

    @Test
    public void repeatIntervalStaysWithinOneMinuteAndTwelveHours() {
        // The repeat interval picker stays between 00:01 and 12:00 by correcting the other field.
        MainActivity activity = startMain();
        TimePicker interval = activity.findViewById(R.id.tpDRinterval);
        // Hour 12 with minute 1 is over 12 hours, so the hour becomes 0 and the result is 00:01.
        interval.setHour(12);
        interval.setMinute(1);
        assertEquals(0, (int) interval.getHour());
        assertEquals(1, (int) interval.getMinute());
        // Minute 0 at hour 0 would be 00:00, so the hour goes to 12, giving 12:00.
        interval.setMinute(0);
        assertEquals(12, (int) interval.getHour());
        assertEquals(0, (int) interval.getMinute());
        interval.setHour(11);
        interval.setHour(12);
        interval.setMinute(30);
        // Stepping past 12 wraps the hour to 0 and going down to 23 gives 11, so the hour never
        // leaves 0..12.
        interval.setHour(13);
        assertEquals(0, (int) interval.getHour());
        interval.setHour(23);
        assertEquals(11, (int) interval.getHour());
    }

    @Test
    public void muteIntervalsAreAddedEditedRemovedAndSaved() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.tvDRMuteSetup).performClick();
        // Tapping the mute summary starts MuteSetup, which the test opens as the next screen.
        ActivityController<MuteSetup> screen = open(main, "android.intent.action.MUTESETUP", 3);
        screen.get().findViewById(R.id.bMuteListAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.tpDRMutetime);
        EditText event = dialog.findViewById(R.id.etMuteRangeDialogEvent);
        setPicker(picker, 22, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        assertEquals("Select End time", dialogText(dialog, R.id.tvDRMuteRangeStEd));
        // An end equal to the start is refused with a toast.
        setPicker(picker, 22, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        assertEquals("End time same as start time ", ShadowToast.getTextOfLatestToast());
        // A valid end with empty event text is refused too; setting "Sleep" and pressing Set again
        // closes the dialog.
        setPicker(picker, 6, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        assertEquals("Enter event text", ShadowToast.getTextOfLatestToast());
        event.setText("Sleep");
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        assertFalse(dialog.isShowing());

        screen.get().findViewById(R.id.bMuteListAdd).performClick();
        // The same dialog object is reused for the second Add, so the picker and event field found
        // earlier still apply.
        setPicker(picker, 12, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        setPicker(picker, 13, 0);
        event.setText("Lunch");
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();

        ListView list = screen.get().findViewById(R.id.lvMuteList);
        assertEquals(2, list.getAdapter().getCount());
        // Edit the first row's end to 07:00 AM, then remove the second row.
        list.performItemClick(null, 0, 0);
        assertEquals("Sleep", event.getText().toString());
        assertEquals(22, (int) picker.getHour());
        // In edit mode the first Set keeps the stored start 22:00 and moves the picker to the
        // stored end, 06:00.
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        assertEquals(6, (int) picker.getHour());
        setPicker(picker, 7, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        // Tapping the second row opens the same dialog, where Remove drops that row.
        list.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.bDRMuteRangeDialogRemove).performClick();
        assertEquals(1, list.getAdapter().getCount());

        screen.get().findViewById(R.id.bMuteListSet).performClick();
        returnResult(main, screen);
        // Each interval is saved as start and end in hhmm plus AM or PM, followed by the event
        // text: 22:00 to 07:00 "Sleep" gives "1000PM0700AMSleep".
        assertEquals("1000PM0700AMSleep", prefs().getString("muteIntText", ""));
        assertEquals("1 interval", text(activity, R.id.tvDRMuteIntSummary));
    }

    @Test
    public void muteDialogStartsOverOnAddAndKeepsCommasInTheEvent() throws Exception {
        startMain();
        main.get().findViewById(R.id.tvDRMuteSetup).performClick();
        ActivityController<MuteSetup> screen = open(main, "android.intent.action.MUTESETUP", 3);
        screen.get().findViewById(R.id.bMuteListAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.tpDRMutetime);
        setPicker(picker, 22, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        // Cancelling mid-entry, after only the start was taken, must not carry that start into the
        // next Add.
        dialog.cancel();

        screen.get().findViewById(R.id.bMuteListAdd).performClick();
        assertEquals("Select Start time", dialogText(dialog, R.id.tvDRMuteRangeStEd));
        setPicker(picker, 12, 0);
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        setPicker(picker, 13, 0);
        ((EditText) dialog.findViewById(R.id.etMuteRangeDialogEvent)).setText("Lunch, team");
        dialog.findViewById(R.id.bDRMuteRangeDialogSet).performClick();
        assertEquals(1, ((ListView) screen.get().findViewById(R.id.lvMuteList)).getAdapter().getCount());
        screen.get().findViewById(R.id.bMuteListSet).performClick();
        returnResult(main, screen);
        // The comma in "Lunch, team" is stored as a semicolon.
        assertEquals("1200PM0100PMLunch; team", prefs().getString("muteIntText", ""));
    }

    @Test
    public void muteAfterMidnightAlsoMutesTheNextDaysAlarms() throws Exception {
        clockAt(8, 0);
        // A 10 PM to 2 AM range with a 01:00 to 01:30 mute: tonight's 01:00 reminder falls inside
        // it and is dropped.
        saveDaily(10, "PM", 2, "AM", 1, "0100AM0130AMNap");
        startMain();
        toggleOn();
        // 22:00 comes first and is checked on its own, because the later rebuild at 22:30 no
        // longer has it.
        List<Long> tonight = List.of(at(0, 23, 0), at(1, 0, 0), at(1, 2, 0));
        assertEquals(at(0, 22, 0), (long) reminderTimes().get(0));
        assertEquals(tonight, reminderTimes().subList(1, 4));
        // The activity goes away so that the rebuilds below come from the receivers alone.
        main.pause().stop().destroy();
        main = null;

        clockAt(22, 30);
        // The repeat alarm fired at 22:30: today's 22:00 is past, the three later times stay, and
        // 01:00 is still muted.
        repeatAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tonight, reminderTimes());
        // A boot broadcast rebuilds from the saved settings and gives the same three times.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tonight, reminderTimes());
    }

    @Test
    public void muteFromTheEveningBeforeMutesTheFirstMorningAlarms() throws Exception {
        // Just after midnight today's morning still lies in the mute that started at 22:00
        // yesterday.
        clockAt(0, 52);
        saveDaily(6, "AM", 11, "PM", 0, "1000PM0700AMSleep");
        startMain();
        toggleOn();
        // 06:00 and 07:00 fall in last night's mute, 22:00 and 23:00 in tonight's.
        List<Long> times = reminderTimes();
        assertEquals(at(0, 8, 0), (long) times.get(0));
        assertEquals(at(0, 21, 0), (long) times.get(times.size() - 1));
    }

    @Test
    public void switchingOffWhileSchedulingCancelsEverything() throws Exception {
        clockAt(8, 0);
        saveDaily(9, "AM", 11, "PM", 0, "");
        startMain();
        View toggle = main.get().findViewById(R.id.tbSetVib);
        // Posting to the UI queue takes its lock: holding it stops the scheduling worker at its
        // toast, with its alarms set and the repeat alarm still to come, while the switch goes off.
        synchronized (Looper.getMainLooper().getQueue()) {
            toggle.performClick();
            // 09:00 to 23:00 hourly is 15 reminders; waiting for all 15 shows the worker has set
            // them and is stopped at its toast.
            waitFor(() -> reminderTimes().size() == 15);
            toggle.performClick();
            // Gives the switch-off time to run before the lock is released and the worker goes on.
            Thread.sleep(200);
        }
        // Both toasts must appear: the set toast from the worker once it is released, then the
        // cancel toast.
        waitFor(() -> ShadowToast.showedToast("Daily reminder set. Total alarm count:15")
                && ShadowToast.showedToast("Daily reminder cancelled. Total alarm count:15"));
        Thread.sleep(100);
        // No code is left, not even 9999, so a cancel during scheduling also catches the repeat
        // alarm set afterwards.
        assertEquals(List.of(), reminderCodes());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void dailyRemindersSkipMuteIntervalsAndStop() throws Exception {
        clockAt(8, 0);
        saveDaily(9, "AM", 11, "PM", 0, "1200PM0200PMLunch");
        MainActivity activity = startMain();
        assertEquals("1 interval", text(activity, R.id.tvDRMuteIntSummary));
        toggleOn();
        // 09:00 .. 23:00 hourly, less 12:00, 13:00 and 14:00: both mute ends are inclusive.
        assertEquals("Daily reminder set. Total alarm count:12", ShadowToast.getTextOfLatestToast());
        List<Long> times = reminderTimes();
        assertEquals(12, times.size());
        // Indexes 2 and 3 are 11:00 and 15:00; the gap between them is the muted 12:00 to 14:00.
        assertEquals(at(0, 11, 0), (long) times.get(2));
        assertEquals(at(0, 15, 0), (long) times.get(3));
        // Reminders are numbered 1 upwards in time order, with 9999 for the daily repeat.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 9999), reminderCodes());
        ScheduledAlarm repeat = repeatAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, repeat.interval);
        // Tomorrow 00:52:15; the milliseconds are the moment's.
        assertEquals(at(1, 0, 52) + 15_000, repeat.triggerAtTime / 1000 * 1000);
        // The repeat alarm's intent carries the mute text and the count to DailyReminderReceiver,
        // so it can rebuild the next day without the activity.
        Intent extras = shadowOf(repeat.operation).getSavedIntent();
        assertEquals(DailyReminderReceiver.class.getName(), extras.getComponent().getClassName());
        assertEquals("1200PM0200PMLunch", extras.getStringExtra("muteIntText"));
        assertEquals(12, extras.getIntExtra("drAlarmCnt", 0));
        assertTrue(activity.findViewById(R.id.sbMute).isEnabled());

        // Clicking again cancels every alarm and switches the boot receiver off; the range label
        // can be edited again.
        activity.findViewById(R.id.tbSetVib).performClick();
        waitFor(() -> alarms().getScheduledAlarms().isEmpty());
        waitFor(() -> bootReceiverState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals("Daily reminder cancelled. Total alarm count:12", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.tvAlarmRange).isEnabled());
    }

    @Test
    public void earlyStartAlsoBuildsTomorrow() throws Exception {
        clockAt(8, 0);
        // At 08:00 the whole 05:00 to 07:00 window is over, so the three alarms go to tomorrow
        // with codes 4 to 6; the count of 6 also takes in today's three.
        saveDaily(5, "AM", 7, "AM", 0, "");
        startMain();
        toggleOn();
        assertEquals("Daily reminder set. Total alarm count:6", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(at(1, 5, 0), at(1, 6, 0), at(1, 7, 0)), reminderTimes());
        assertEquals(List.of(4, 5, 6, 9999), reminderCodes());
    }

    @Test
    public void dailyRepeatAlarmRebuildsTheNextDay() throws Exception {
        clockAt(8, 0);
        // The 23:00 to 01:00 mute crosses midnight and covers three of the five hourly times.
        saveDaily(10, "PM", 2, "AM", 1, "1100PM0100AMNight");
        startMain();
        toggleOn();
        // Muted across midnight: 23:00, 00:00 and 01:00 go, 22:00 and 02:00 stay.
        assertEquals(List.of(at(0, 22, 0), at(1, 2, 0)), reminderTimes());
        main.pause().stop().destroy();
        main = null;

        // The receiver's Calendar reads the machine's date, which a test cannot move, so the
        // alarm is fired late on the same day: today's 22:00 is then past and must be cancelled.
        clockAt(22, 30);
        repeatAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Daily reminder set. Total alarm count:4", ShadowToast.getTextOfLatestToast());
        // Only tomorrow's 02:00 is left, still with code 4.
        assertEquals(List.of(at(1, 2, 0)), reminderTimes());
        assertEquals(List.of(4, 9999), reminderCodes());
    }

    @Test
    public void rebootRebuildsFromSavedSettingsWithMuteIntervals() throws Exception {
        clockAt(8, 0);
        // A 21:00 to 23:00 mute removes 21:00, 22:00 and 23:00 from the fifteen times from 09:00
        // to 23:00, leaving 12, the last at 20:00.
        saveDaily(9, "AM", 11, "PM", 0, "0900PM1100PMEvening");
        startMain();
        toggleOn();
        main.pause().stop().destroy();
        main = null;

        // The boot broadcast is handled once the main looper is idled, and it rebuilds the alarms
        // from the saved preferences.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vibration reminder: Reminders reset. Total alarm count:12", ShadowToast.getTextOfLatestToast());
        List<Long> times = reminderTimes();
        assertEquals(12, times.size());
        assertEquals(at(0, 20, 0), (long) times.get(11));
        Intent repeat = shadowOf(repeatAlarm().operation).getSavedIntent();
        // The rebuilt repeat alarm still carries the mute intervals for the days after.
        assertEquals("0900PM1100PMEvening", repeat.getStringExtra("muteIntText"));
    }

    @Test
    public void muteBarCountsDownAndEnds() throws Exception {
        clockAt(8, 0);
        saveDaily(9, "AM", 11, "PM", 0, "");
        MainActivity activity = startMain();
        SeekBar bar = activity.findViewById(R.id.sbMute);
        // The mute bar is off until a reminder is running.
        assertFalse(bar.isEnabled());
        toggleOn();

        // The bar's own listener is fetched by reflection so that a drag can be played as start,
        // move and stop.
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        // clockAt returns the moment it set, used below as the lower bound for the saved mute
        // start.
        long setAt = clockAt(9, 0);
        drag.onStartTrackingTouch(bar);
        // Step 5 is the largest, 8 hours; the label shows it while the drag is still going on.
        bar.setProgress(5);
        assertEquals("8 Hours", text(activity, R.id.tvMuteText));
        drag.onStopTrackingTouch(bar);
        // Both the start moment and the length are saved on release; the start must fall within
        // the first second after 09:00.
        long savedAt = prefs().getLong("muteSetTimeInMilli", 0);
        assertTrue(savedAt >= setAt && savedAt < setAt + 1000);
        assertEquals(8 * HOUR, prefs().getLong("muteTimeInMilli", 0));
        // The countdown thread shows the full 8 hours within its one-second loop.
        waitFor(() -> text(activity, R.id.tvMuteText).equals("08:00:00"));
        assertEquals("Mute - ", text(activity, R.id.tvMuteHeading));

        // Under 4 h left is step 4, under 2 h step 3.
        clockAt(13, 1);
        // 17:00 minus 13:01 leaves 3 h 59 min, under 4 h and over 2 h.
        waitFor(() -> text(activity, R.id.tvMuteText).equals("03:59:00"));
        assertEquals(4, bar.getProgress());
        clockAt(15, 37);
        // 17:00 minus 15:37 leaves 1 h 23 min, under 2 h and over 1 h.
        waitFor(() -> text(activity, R.id.tvMuteText).startsWith("01:2"));
        assertEquals(3, bar.getProgress());
        clockAt(17, 0);
        // At 17:00 nothing is left: the heading loses its dash, the text is cleared and the bar
        // goes back to 0.
        waitFor(() -> text(activity, R.id.tvMuteHeading).equals("Mute"));
        assertEquals("", text(activity, R.id.tvMuteText));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void dailyStateAndMuteBarAreKept() throws Exception {
        clockAt(8, 0);
        saveDaily(10, "PM", 2, "AM", 1, "1100PM0100AMNight");
        // A 30-minute repeat interval is saved as well, to check that the picker shows it after a
        // restart.
        prefs().edit().putInt("drIntervalHR", 0).putInt("drIntervalMin", 30).commit();
        MainActivity activity = startMain();
        toggleOn();
        SeekBar bar = activity.findViewById(R.id.sbMute);
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        drag.onStartTrackingTouch(bar);
        // Step 3 is a 2-hour mute, started at 08:00.
        bar.setProgress(3);
        drag.onStopTrackingTouch(bar);
        main.pause().stop().destroy();

        clockAt(9, 15);
        MainActivity reopened = startMain();
        assertTrue(((ToggleButton) reopened.findViewById(R.id.tbSetVib)).isChecked());
        assertEquals("10:00 PM ~ 02:00 AM", text(reopened, R.id.tvAlarmRange));
        assertEquals("1 interval", text(reopened, R.id.tvDRMuteIntSummary));
        // While running, the interval picker is the layout's second child and is disabled.
        TimePicker shown = (TimePicker) ((android.widget.LinearLayout) reopened.findViewById(R.id.llTpmainDR)).getChildAt(1);
        assertEquals(30, (int) shown.getMinute());
        assertFalse(shown.isEnabled());
        // 2 h set at 08:00, so 45 min are left at 09:15: step 2.
        waitFor(() -> text(reopened, R.id.tvMuteText).equals("00:45:00"));
        assertEquals(2, ((SeekBar) reopened.findViewById(R.id.sbMute)).getProgress());
    }
}
