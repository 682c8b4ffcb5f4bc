/*
 * Drives the interval tab under Robolectric: choosing a regular interval through RegularInt or
 * custom gaps through IrregularInt, starting and stopping a run, and restoring a run after a
 * restart. Scheduled alarms are checked for their times, their request codes 1..n and their
 * AlarmReceiver target. Broadcasts to AlarmReceiver check the toast and the vibration pattern,
 * inside and outside a saved mute window. Times are checked against the moment the toggle took,
 * recovered from the first alarm, because the clock runs on between clockAt and the click.
 */
package com.torderel.vibrationreminder;

import static com.torderel.vibrationreminder.Screens.alarms;
import static com.torderel.vibrationreminder.Screens.app;
import static com.torderel.vibrationreminder.Screens.clockAt;
import static com.torderel.vibrationreminder.Screens.date;
import static com.torderel.vibrationreminder.Screens.open;
import static com.torderel.vibrationreminder.Screens.returnResult;
import static com.torderel.vibrationreminder.Screens.waitFor;
import static com.torderel.vibrationreminder.Screens.text;
import static com.torderel.vibrationreminder.Screens.setPicker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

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

/** The "Interval based" tab: J1-J6, J15 and J16. */
@RunWith(RobolectricTestRunner.class)
public class IntervalReminderTest extends OnMainScreen {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60_000L;

    /** Chooses a regular interval through RegularInt, the way a user does. */
    private void chooseRegular(int hour, int minute, int count) throws Exception {
        // The radio button starts RegularInt; its result is passed back to the main screen by
        // returnResult.
        main.get().findViewById(R.id.rbReg).performClick();
        ActivityController<RegularInt> regular = open(main, "android.intent.action.REGULARINT", 1);
        setPicker(regular.get().findViewById(R.id.tpReg), hour, minute);
        NumberPicker number = regular.get().findViewById(R.id.npNumVib);
        // Steps the number picker up one at a time through its own private method; a count at or
        // below the current value leaves it as it is.
        while (number.getValue() < count) {
            ReflectionHelpers.callInstanceMethod(number, "changeValueByOne",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        regular.get().findViewById(R.id.bRegSet).performClick();
        returnResult(main, regular);
    }

    /**
     * Waits until exactly `count` alarms exist, then sorts them with ScheduledAlarm's own
     * ordering; the tests then treat index 0 as the earliest.
     */
    private static List<ScheduledAlarm> scheduled(int count) throws InterruptedException {
        waitFor(() -> alarms().getScheduledAlarms().size() == count);
        List<ScheduledAlarm> list = alarms().getScheduledAlarms();
        list.sort(null);
        return list;
    }

    /**
     * The moment the toggle took, from the first alarm: within a second of `now`, as the clock
     * moves a few milliseconds while the screen works.
     */
    private static long setTime(long now, ScheduledAlarm first, long offset) {
        // The first alarm fires `offset` after the toggle, so subtracting it gives the toggle
        // moment; on failure the message shows how far it is from `now` in ms.
        long setAt = first.triggerAtTime - offset;
        assertTrue(setAt - now + " ms", setAt >= now && setAt < now + 1000);
        return setAt;
    }

    @Test
    public void firstReminderOffsetRefreshesPreviewAndRefusesZero() {
        clockAt(8, 0);
        MainActivity activity = startMain();
        TimePicker picker = activity.findViewById(R.id.tpMain);
        // An offset of 1 h 15 min from 08:00 puts the first reminder at 09:15.
        setPicker(picker, 1, 15);
        assertEquals("First Reminder at: " + date(0) + " 09:15 am", text(activity, R.id.tvFirstRmd));

        // 00:00 is refused: reached from another time it becomes 00:01 ...
        setPicker(picker, 0, 30);
        picker.setMinute(0);
        assertEquals(0, (int) picker.getHour());
        assertEquals(1, (int) picker.getMinute());
        // The preview follows the corrected offset: 08:00 plus 1 minute.
        assertEquals("First Reminder at: " + date(0) + " 08:01 am", text(activity, R.id.tvFirstRmd));
        // ... and stepping back from 00:01 wraps to 23:59.
        picker.setMinute(0);
        assertEquals(23, (int) picker.getHour());
        assertEquals(59, (int) picker.getMinute());
    }

    @Test
    public void regularIntervalScreenReturnsIntervalAndCount() throws Exception {
        clockAt(8, 0);
        startMain();
        // A 1 h 30 min interval with a count of 5; the radio label then shows the count.
        chooseRegular(1, 30, 5);
        RadioButton regular = main.get().findViewById(R.id.rbReg);
        assertEquals("Regular (5)", regular.getText().toString());

        // Reopened, it refuses a count outside 1..100, and Back returns what it was given.
        regular.performClick();
        ActivityController<RegularInt> screen = open(main, "android.intent.action.REGULARINT", 1);
        // The screen opens with the previous choice in its extras.
        Intent started = screen.get().getIntent();
        assertEquals(1, started.getIntExtra("constructhr", -1));
        assertEquals(30, started.getIntExtra("constructmin", -1));
        assertEquals(5, started.getIntExtra("constructcnt", -1));
        ((EditText) screen.get().findViewById(R.id.etNumVib)).setText("101");
        screen.get().findViewById(R.id.bRegSet).performClick();
        assertEquals("Please enter a number between 1 and 100", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
        screen.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // Back returns the values it was given, joined as hour, minute and count: "01", "30" and
        // "5".
        assertEquals("01305", shadowOf(screen.get()).getResultIntent().getStringExtra("regularint"));
    }

    @Test
    public void regularIntervalCancelClearsAnUnsetChoice() throws Exception {
        startMain();
        main.get().findViewById(R.id.rbReg).performClick();
        ActivityController<RegularInt> screen = open(main, "android.intent.action.REGULARINT", 1);
        // Cancel with no earlier choice leaves the radio button unchecked and its label without a
        // count.
        screen.get().findViewById(R.id.bRegCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        returnResult(main, screen);
        assertFalse(((RadioButton) main.get().findViewById(R.id.rbReg)).isChecked());
        assertEquals("Regular", text(main.get(), R.id.rbReg));
    }

    @Test
    public void customIntervalsAreAddedChangedAndRemoved() throws Exception {
        startMain();
        main.get().findViewById(R.id.rbIrr).performClick();
        ActivityController<IrregularInt> screen = open(main, "android.intent.action.IRREGULARINT", 2);
        // With no intervals yet, the add dialog opens by itself.
        Dialog add = ShadowDialog.getLatestDialog();
        TimePicker addPicker = add.findViewById(R.id.tpIrreg);
        setPicker(addPicker, 0, 30);
        add.findViewById(R.id.bIrrIntDiaSet).performClick();
        // After the first Set the same dialog asks for the next interval.
        assertEquals("Select 2nd Interval", ((TextView) add.findViewById(R.id.tvIrrVibIntNum)).getText().toString());
        setPicker(addPicker, 1, 15);
        add.findViewById(R.id.bIrrIntDiaSet).performClick();
        setPicker(addPicker, 2, 0);
        add.findViewById(R.id.bIrrIntDiaSet).performClick();
        // The add picker refuses 00:00 as the others do.
        setPicker(addPicker, 0, 5);
        addPicker.setMinute(0);
        assertEquals(1, (int) addPicker.getMinute());
        // The 00:01 still in the picker is not added, since the dialog is closed with Cancel.
        add.findViewById(R.id.bIrrIntDiaCancel).performClick();

        ListView list = screen.get().findViewById(R.id.lvIrr);
        assertEquals(3, list.getAdapter().getCount());
        // Change the second row to 00:45, then remove the third.
        list.performItemClick(null, 1, 1);
        Dialog change = ShadowDialog.getLatestDialog();
        assertEquals("Change 2nd Interval", ((TextView) change.findViewById(R.id.tvIrrChgIntNum)).getText().toString());
        setPicker(change.findViewById(R.id.tpIrrChg), 0, 45);
        change.findViewById(R.id.bIrrDiaChg).performClick();
        list.performItemClick(null, 2, 2);
        change.findViewById(R.id.bIrrDiaRem).performClick();
        assertEquals(2, list.getAdapter().getCount());

        screen.get().findViewById(R.id.bListSet).performClick();
        // Gaps are returned as hhmm joined by commas: the changed 00:45 replaced the second, and
        // the third was removed.
        assertEquals("0030,0045", shadowOf(screen.get()).getResultIntent().getStringExtra("irregularint"));
        returnResult(main, screen);
        assertEquals("Custom (2)", text(main.get(), R.id.rbIrr));
    }

    @Test
    public void reminderTextIsCarriedByEveryAlarm() throws Exception {
        clockAt(8, 0);
        startMain();
        // A count of 2 gives three alarms: the first reminder and two more.
        chooseRegular(0, 20, 2);
        ((EditText) main.get().findViewById(R.id.etRmd)).setText("Drink water");
        main.get().findViewById(R.id.tbSetVib).performClick();
        for (ScheduledAlarm alarm : scheduled(3)) {
            assertEquals("Drink water", shadowOf(alarm.operation).getSavedIntent().getStringExtra("remind"));
        }
    }

    @Test
    public void regularRemindersStartAndStop() throws Exception {
        long now = clockAt(8, 0);
        MainActivity activity = startMain();
        chooseRegular(0, 30, 2);
        // The first reminder comes 10 minutes after the toggle.
        setPicker(activity.findViewById(R.id.tpMain), 0, 10);
        ToggleButton toggle = activity.findViewById(R.id.tbSetVib);
        // The clock moves to 09:00 before the click, so the times follow the toggle moment, not
        // startMain.
        now = clockAt(9, 0);
        toggle.performClick();

        List<ScheduledAlarm> list = scheduled(3);
        long setAt = setTime(now, list.get(0), 10 * MIN);
        for (int i = 0; i < 3; i++) {
            // First at +10 min, then every 30 min: +10, +40 and +70 minutes.
            assertEquals(setAt + 10 * MIN + 30 * MIN * i, list.get(i).triggerAtTime);
            assertEquals(i + 1, shadowOf(list.get(i).operation).getRequestCode());
            assertEquals(AlarmReceiver.class.getName(),
                    shadowOf(list.get(i).operation).getSavedIntent().getComponent().getClassName());
        }
        // The remaining-reminders text is filled in after scheduling, so the test polls for the
        // last name.
        waitFor(() -> text(activity, R.id.tvRemVib).contains("Reminder_3"));
        assertTrue(text(activity, R.id.tvRemVib).startsWith("Reminders remaining: 3"));
        assertTrue(text(activity, R.id.tvFirstRmd).startsWith("Next Reminder at: " + date(0) + " 09:10"));
        LinearLayout pickers = activity.findViewById(R.id.llTpmain);
        // While running, the picker shown at index 1 is disabled, as are the text and the radio
        // buttons; the mute bar is enabled.
        assertFalse(pickers.getChildAt(1).isEnabled());
        assertFalse(activity.findViewById(R.id.etRmd).isEnabled());
        assertFalse(activity.findViewById(R.id.rbReg).isEnabled());
        assertTrue(activity.findViewById(R.id.sbMute).isEnabled());

        toggle.performClick();
        waitFor(() -> alarms().getScheduledAlarms().isEmpty());
        assertEquals("", text(activity, R.id.tvRemVib));
        // After stopping, index 1 holds the tpMain view itself again.
        assertSame(activity.findViewById(R.id.tpMain), pickers.getChildAt(1));
        assertTrue(activity.findViewById(R.id.etRmd).isEnabled());
        assertTrue(activity.findViewById(R.id.rbReg).isEnabled());
    }

    @Test
    public void customRemindersFollowEachGapAndCancelEveryCode() throws Exception {
        long now = clockAt(8, 0);
        // Two saved gaps with a count of 3 and a first-reminder offset of 5 minutes.
        app().getSharedPreferences("vibremindsave", Context.MODE_PRIVATE).edit()
                .putString("result2", "0030,0115").putInt("irrVibCnt", 3)
                .putInt("tpMainHr", 0).putInt("tpMainMin", 5).commit();
        MainActivity activity = startMain();
        assertEquals("Custom (2)", text(activity, R.id.rbIrr));
        now = clockAt(9, 0);
        activity.findViewById(R.id.tbSetVib).performClick();

        List<ScheduledAlarm> list = scheduled(3);
        long setAt = setTime(now, list.get(0), 5 * MIN);
        // 5 min, then 5 + 30 = 35, then 35 + 75 = 110 minutes after the toggle.
        long[] times = {setAt + 5 * MIN, setAt + 35 * MIN, setAt + 110 * MIN};
        for (int i = 0; i < 3; i++) {
            assertEquals(times[i], list.get(i).triggerAtTime);
            assertEquals(i + 1, shadowOf(list.get(i).operation).getRequestCode());
        }
        // Turning off cancels all three codes.
        activity.findViewById(R.id.tbSetVib).performClick();
        waitFor(() -> alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void finishedRunTurnsItselfOffOnResume() throws Exception {
        clockAt(8, 0);
        MainActivity activity = startMain();
        setPicker(activity.findViewById(R.id.tpMain), 0, 10);
        // The default settings give a single alarm 10 minutes ahead.
        activity.findViewById(R.id.tbSetVib).performClick();
        scheduled(1);
        main.pause();
        // Resumed at 08:11, after the only reminder, the run switches itself off and the inputs
        // come back.
        clockAt(8, 11);
        main.resume();
        assertFalse(((ToggleButton) activity.findViewById(R.id.tbSetVib)).isChecked());
        assertTrue(activity.findViewById(R.id.etRmd).isEnabled());
    }

    @Test
    public void settingsAndRunningStateAreKept() throws Exception {
        clockAt(8, 0);
        startMain();
        // A count of 4 gives five alarms, checked below before the screen is destroyed.
        chooseRegular(0, 30, 4);
        ((EditText) main.get().findViewById(R.id.etRmd)).setText("Stretch");
        setPicker(main.get().findViewById(R.id.tpMain), 0, 10);
        main.get().findViewById(R.id.tbSetVib).performClick();
        scheduled(5);
        main.pause().stop().destroy();

        // The new activity reads the saved run: still on, with its text, count and offset, and the
        // countdown names all five reminders.
        MainActivity reopened = startMain();
        assertTrue(((ToggleButton) reopened.findViewById(R.id.tbSetVib)).isChecked());
        assertEquals("Stretch", text(reopened, R.id.etRmd));
        assertEquals("Regular (4)", text(reopened, R.id.rbReg));
        TimePicker shown = (TimePicker) ((LinearLayout) reopened.findViewById(R.id.llTpmain)).getChildAt(1);
        assertEquals(10, (int) shown.getMinute());
        assertFalse(shown.isEnabled());
        waitFor(() -> text(reopened, R.id.tvRemVib).contains("Reminder_5"));
    }

    @Test
    public void alarmShowsTextAndVibratesOutsideMuteOnly() throws Exception {
        clockAt(8, 0);
        startMain();
        ((EditText) main.get().findViewById(R.id.etRmd)).setText("");
        main.get().findViewById(R.id.tbSetVib).performClick();
        ScheduledAlarm alarm = scheduled(1).get(0);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The countdown has its say before the clock moves: it would end the run at 08:01, and its
        // screen updates cost the clock a frame.
        waitFor(() -> text(main.get(), R.id.tvRemVib).contains("Reminder_1"));

        // Inside the mute window, its last millisecond included, the alarm does nothing.
        long fireAt = clockAt(8, 1);
        // A 30-minute mute set 30 minutes before the fire time ends exactly at it, which still
        // counts as muted.
        app().getSharedPreferences("vibremindsave", Context.MODE_PRIVATE).edit()
                .putLong("muteSetTimeInMilli", fireAt - 30 * MIN).putLong("muteTimeInMilli", 30 * MIN).commit();
        // Clearing the toasts lets a null latest toast show that the receiver did nothing.
        ShadowToast.reset();
        alarm.operation.send();
        waitFor(() -> true);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shadowOf(vibrator).isVibrating());

        // One millisecond shorter, the mute has ended and the alarm acts.
        app().getSharedPreferences("vibremindsave", Context.MODE_PRIVATE).edit()
                .putLong("muteTimeInMilli", 30 * MIN - 1).commit();
        alarm.operation.send();
        waitFor(() -> true);
        // With empty reminder text the toast falls back to the app's name.
        assertEquals("Vibration reminder", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new long[] {0, 1500, 100, 0}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void alarmVibratesLongAndCustomPatterns() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibtype extra picks the pattern; "Long" ignores the vibpattern extra.
        Intent alarm = new Intent(app(), AlarmReceiver.class).putExtra("vibtype", "Long")
                .putExtra("remind", "Stand up").putExtra("vibpattern", new long[] {0, 500, 300, 400});
        app().sendBroadcast(alarm);
        // The broadcast is only delivered when the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Stand up", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new long[] {0, 3000, 100, 0}, shadowOf(vibrator).getPattern());

        // "Custom" plays the pattern carried in the intent as it is.
        app().sendBroadcast(alarm.putExtra("vibtype", "Custom"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new long[] {0, 500, 300, 400}, shadowOf(vibrator).getPattern());
    }
}
