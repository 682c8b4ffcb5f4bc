/*
 * Schedules vibration reminders in two modes and lets the user start and stop them with one
 * toggle. In the interval tab the reminders start at a chosen offset from the moment the toggle is
 * switched on and then follow either a fixed spacing or a custom list of gaps. In the daily tab
 * they repeat between a start and an end time every day and skip the user's mute intervals. Each
 * reminder is an exact AlarmManager alarm to AlarmReceiver under request codes 1 to N, and the
 * daily mode also sets a daily repeating alarm to DailyReminderReceiver under code 9999. Settings
 * are saved in the "vibremindsave" preferences and reloaded in onResume. Worker threads schedule
 * and cancel the alarms, count down to each reminder in the UI and refresh the first-reminder
 * preview, while static flags let a stop request end a scheduling loop that is still running.
 */
package com.torderel.vibrationreminder;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

/**
 * Relies on BaseActivity's onCreateOptionsMenu to inflate a menu that contains the cusvibhelp
 * item, which onCreateOptionsMenu here looks up and hides.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Set to true by the daily stop worker before it waits for scheduling, and to false at the
	 * start of each daily scheduling worker. setDailyReminderAlarms checks it before each day and
	 * each alarm, so a stop request ends the loop early. Being static, it is shared by every
	 * instance of this activity.
	 */
	private static boolean dailyCancelled;
	/**
	 * Tested by the scheduling loops in setRegularAlarms and setIrregularAlarms before every code
	 * after the first. It is raised when the toggle is switched off and lowered right before a new
	 * run schedules its alarms.
	 */
	private static boolean alarmsCancelled;
	/**
	 * The dr-prefixed views belong to the daily reminder tab. The range dialog views are looked up
	 * in the dialog's own layout in setUpViews.
	 */
	private TextView vibTypeLabel, vibPatternText, remVibText, intTypeText,
			firstRemText, startsAtText, rmdText, hrText, minText, alarmRangeText, alarmRangeHeading, drRepeatIntText,
			drMinText, drHrText, rangeDialogText, rangeStartEndText, drMuteSetup, drMuteSummary;
	private Button rangeSetButton;
	private RadioButton regRadio, irregularRadio;
	private EditText reminderEdit;
	private TimePicker mainTimePicker, tempTimePicker, rangeTimePicker, irrTempPicker;
	private LinearLayout mainTimeLayout, irrPickerLayout;
	private RadioGroup modeGroup;
	private Vibrator vibrator;
	/**
	 * actStartHr and actEndHr are 12-hour values from 1 to 12, paired with startAmPm and endAmPm,
	 * and midnight is stored as 12 with "AM". dialogStep is 1 while the range dialog waits for a
	 * start time and 2 while it waits for an end time. drAlarmCount is the highest request code
	 * used by the last daily scheduling pass, and it is needed to cancel those codes.
	 */
	private int actStartHr = 9, actStartMin = 0, actEndHr = 10, actEndMin = 0, dialogEndHour, dialogEndMinute,
			dialogStep = 1, endDayOffset = 1, drAlarmCount = 0, startHour12, startMinute12,
			dialogHour, dialogMinute;
    /**
     * alarmMode is saved under "alarmSet" and set when the interval reminders start.
     * remainingCount is the number of regular reminders after the first one. irrCount is the
     * number of custom gaps plus one, so it equals the total reminder count. lastHour and
     * lastMinute hold the main picker's previous value, which its listener needs to tell which way
     * the picker wrapped past 00:00.
     */
    private int alarmMode, irrCount, remainingCount, lastHour, lastMinute, drLastHour, drLastMinute, regIntHr, regIntMin;
    /**
     * The 24-hour fields hold the raw values read from the range dialog picker. overflowDay is 1
     * when the chosen end time is not after the start time, meaning the end falls on the next day.
     * negOverflowDay is its negative, which lets the daily loop start one day earlier.
     */
    private int startHour24, startMinute24, endHour24, endMinute24, vibStrength = 10, selectedTab,
            overflowDay = 0, negOverflowDay = 0, drIntervalHr, drIntervalMin;
    /**
     * muteProgress is the mute seek bar step, from 0 to 5. keyboardVisible is 1 while the layout
     * listener in onCreate judges the soft keyboard to be open.
     */
    private int muteProgress, keyboardVisible = 0;
	/**
	 * muteIntervalsText is loaded from the "muteIntText" preference. It is a comma-separated list
	 * that setMuteIntervals parses and setDailyRepeatAlarm forwards.
	 */
	private String vibType = "Short", startAmPm = "AM", endAmPm = "PM", rangeText, dialogStartAmPm, muteIntervalsText;
    /**
     * Each irrIntervals entry comes from splitting irrIntervalsStr on commas, and each entry's
     * first four characters are read as hhmm. An empty irrIntervalsStr means no custom intervals
     * are set.
     */
    private String[] irrIntervals;
    /**
     * patternStr is the comma-separated millisecond list for the custom vibration pattern, and
     * vibPattern is the same list parsed into longs.
     */
    private String irrIntervalsStr, patternStr;
    private long[] vibPattern;
	/**
	 * firstVibOffset is the delay from switching the toggle on to the first reminder, taken from
	 * the main picker's hh:mm. setTimeMillis is the wall-clock time the toggle was switched on.
	 * lastVibTime is the absolute time of the final reminder, and interval is the regular spacing
	 * in milliseconds.
	 */
	private long firstVibOffset, lastVibTime, interval, setTimeMillis, firstDailyAlarm, dailyEndTime, nowMillis, nextDailyAlarm;
	/**
	 * resultReceived is set by onActivityResult, which runs before onResume, so the following
	 * onResume skips reloading the preferences over the new result. suppressListeners makes the
	 * toggle listener skip the next programmatic change and is then cleared. isStarted is true
	 * from onStart until onResume begins.
	 */
	private boolean resultReceived, suppressListeners, isStarted;
	/**
	 * onPause interrupts alarmThread, clockThread and muteThread, and onResume creates new ones.
	 * alarmsOnThread is the latest scheduling worker, which awaitScheduling joins.
	 */
	private Thread alarmThread, clockThread, muteThread, alarmsOnThread;
	private AlarmManager alarmManager;
	private SharedPreferences prefs;
	private String logTag = "TAG_torderel MainActivity";
	private TabHost tabHost;
	private TabWidget tabWidget;
	private FrameLayout tabContent;
	private TabHost.TabSpec tabSpec;
	ToggleButton vibToggle;
	SeekBar muteSeekBar;
	TextView muteHeading;
	TextView muteText;
	/**
	 * muteSetTime is when the mute was chosen and muteDuration is how long it lasts, so the mute
	 * ends at their sum. Both are saved in saveState and in onStopTrackingTouch.
	 */
	long muteSetTime;
	long muteDuration;
	/**
	 * Raised while onResume moves the seek bar programmatically, so onProgressChanged neither
	 * rewrites the labels nor stops the countdown.
	 */
	boolean seekSuppressed;
	Dialog rangeDialog;
	TimePicker drIntervalPicker;
	/**
	 * muteRanges holds start and end millis in pairs, grouped by day, as built by
	 * setMuteIntervals. muteCount is the number of intervals per day, and muteRangeCount is the
	 * total number of longs in the array.
	 */
	long[] muteRanges;
	int muteCount;
	int muteRangeCount;

    /**
     * Builds an absolute time from today's date plus dayOffset days, using a 12-hour hour and an
     * "AM" or "PM" marker. Calendar.HOUR takes 0 to 11, so hour 12 is mapped to 0: 12 AM becomes
     * midnight and 12 PM becomes noon. Any marker other than "AM" is treated as PM. Seconds and
     * milliseconds are zeroed. Example: dayOffset 1, hour 7, minute 30, "PM" gives tomorrow at
     * 19:30:00.000 local time.
     */
    private long computeAlarmTime(int dayOffset, int hour, int minute, String ampm) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        if (hour == 12) {c.set(Calendar.HOUR, 0);} else {c.set(Calendar.HOUR, hour);}
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (ampm.equals("AM")) {c.set(Calendar.AM_PM, Calendar.AM);} else {c.set(Calendar.AM_PM, Calendar.PM);}
        return c.getTimeInMillis();
    }

	/**
	 * Copies the current settings into this activity's own Intent extras. Then it only switches
	 * BootReceiver's enabled state to state, COMPONENT_ENABLED_STATE_ENABLED or
	 * COMPONENT_ENABLED_STATE_DISABLED. DONT_KILL_APP keeps the process running across the change.
	 */
	private void setBootReceiverState(int state){
		Log.i(logTag, " yuv setBootReceiverEnabled called-   state: " + state);
		Bundle bundle = new Bundle();
		bundle.putString("vibtype", vibType);
		bundle.putLongArray("vibpattern", vibPattern);
		bundle.putString("remind", reminderEdit.getText().toString());
		bundle.putInt("vibStrength", vibStrength);
		bundle.putInt("actTimeRangeStHr", actStartHr);
		bundle.putInt("actTimeRangeStMin", actStartMin);
		bundle.putInt("actTimeRangeEdHr", actEndHr);
		bundle.putInt("actTimeRangeEdMin", actEndMin);
		bundle.putString("actTimeRangeStAMPM", startAmPm);
		bundle.putString("actTimeRangeEdAMPM", endAmPm);
		bundle.putInt("drIntervalHR", drIntervalHr);
		bundle.putInt("drIntervalMin", drIntervalMin);
		bundle.putInt("drAlarmCnt", drAlarmCount);
		bundle.putString("muteIntText", muteIntervalsText);
		// These are the same keys setDailyRepeatAlarm puts on its alarm intent, except
		// overFlowDay.
		getIntent().putExtras(bundle);
		ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = getPackageManager();
        // Called from the daily workers: it enables the receiver after the alarms are set and
        // disables it after they are cancelled.
        pm.setComponentEnabledSetting(receiver,
                state,
                PackageManager.DONT_KILL_APP);
	}

	/**
	 * Rebuilds muteRanges, muteCount and muteRangeCount, which isOutsideMute reads, so it has to
	 * run before any isOutsideMute check. The endDayOffset parameter hides the field of the same
	 * name. Each entry must have at least 12 characters, and non-digit hour or minute fields make
	 * Integer.parseInt throw.
	 */
	private void setMuteIntervals(int overFlowDay, int endDayOffset){
		// each entry of muteIntervalsText is hhmmAPhhmmAP (like "0900AM1030AM"); entries are split on ","
		// and turned into start/end millis for every day from overFlowDay to endDayOffset

		if (!muteIntervalsText.equals("")){

			String[] muteIntervals = muteIntervalsText.split(",");
			Log.i(logTag, " yuv 1115 muteIntervals cnt: " + muteIntervals.length);


            // The day span runs from overFlowDay to endDayOffset, and each interval takes two
            // longs per day.
            muteRangeCount = muteIntervals.length * 2 * (endDayOffset - overFlowDay + 1);

            // Worked size: two intervals over days -1 to 1 give 2 * 2 * 3 = 12 longs.
            muteRanges = new long[muteRangeCount];
			muteCount = muteIntervals.length;
			int dayIndex = 0;
			for(int k = 0 + overFlowDay; k<= endDayOffset; k++){

                for(int j = 0; j< muteCount ; j++ ){

                    String temp = muteIntervals[j].substring(0, 12);
                    int firstHourHolder = Integer.parseInt(temp.substring(0, 2));
                    int firstMinuteHolder = Integer.parseInt(temp.substring(2, 4));
                    String firstTimeAMPMHolder = temp.substring(4, 6);
                    int secondHourHolder = Integer.parseInt(temp.substring(6, 8));
                    int secondMinuteHolder = Integer.parseInt(temp.substring(8, 10));
                    String secondTimeAMPMHolder = temp.substring(10, 12);

                    // convert time to 24 hr

                    if (firstTimeAMPMHolder.equals("PM")) {
                        if (firstHourHolder != 12) {
                            firstHourHolder += 12;
                        }
                    } else {
                        if (firstHourHolder == 12) {
                            firstHourHolder = 0;
                        }
                    }

                    if (secondTimeAMPMHolder.equals("PM")) {
                        if (secondHourHolder != 12) {
                            secondHourHolder += 12;
                        }
                    } else {
                        if (secondHourHolder == 12) {
                            secondHourHolder = 0;
                        }
                    }

                    int overFlowDayTemp = 0;

                    // An end not after the start moves the end to the next day. In "1130PM0100AM",
                    // 23 > 1, so the end is computed for day k+1. Equal start and end also count
                    // as overnight, which gives a full 24-hour span.
                    if (firstHourHolder == secondHourHolder && firstMinuteHolder >= secondMinuteHolder) {
                        overFlowDayTemp = 1;
                    } else if (firstHourHolder > secondHourHolder) {
                        overFlowDayTemp = 1;
                    }
                    // The stored times are recomputed from the raw 12-hour fields through
                    // computeAlarmTime. The index is day-major: with muteCount 2, dayIndex 1 and j
                    // 1, the start goes to 2*1*2 + 2 = 6 and the end to 7.
                    muteRanges[muteCount * dayIndex * 2 + j*2]   = computeAlarmTime(k, Integer.parseInt(temp.substring(0, 2))  , Integer.parseInt(temp.substring(2, 4))   , temp.substring(4, 6));
                    muteRanges[muteCount * dayIndex * 2 + j*2 +1] = computeAlarmTime(k+ overFlowDayTemp, Integer.parseInt(temp.substring(6, 8))  , Integer.parseInt(temp.substring(8, 10))  , temp.substring(10, 12));

                    Log.i(logTag, " yuv 1115  mute intervals - cnt: " + (muteCount * dayIndex * 2 + j*2) + " muteRangeMilli st "  + muteRanges[muteCount * dayIndex * 2 + j*2] + "muteRangeMilli ed " + muteRanges[muteCount * dayIndex * 2 + j*2 +1]);
                }
                // dayIndex always starts at 0, even when k starts at a negative overFlowDay, so
                // the array is packed from the front.
                dayIndex++;
			}

		} else {
			// With no mute text the count is 0, so the loop in isOutsideMute never runs and never
			// reads the null array.
			muteRanges = null;
			muteCount = 0;
			muteRangeCount = 0;
		}
	}

    /**
     * Rebuilds PendingIntents with the same target class and the same codes, 1 to
     * remainingCount+1, that setRegularAlarms used. PendingIntent matching ignores extras, so
     * these plain intents find the stored ones. Both the alarm and the PendingIntent are
     * cancelled. This only reaches every alarm if remainingCount still holds the value it had when
     * scheduling ran.
     */
    private void cancelRegularAlarms(){
        Log.i(logTag, " yuv cancel regular alarm called " );
        alarmMode = 0;

        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, intent, 0);
        alarmManager.cancel(pIntent);
        pIntent.cancel();

        for (int i = 2 ; i <= remainingCount +1 ; i++ ) {
            pIntent = PendingIntent.getBroadcast(this, i, intent, 0);
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        }
    }

    /**
     * Recomputes irrCount from irrIntervalsStr and cancels codes 1 to irrCount. If the string is
     * empty, split returns one empty element, so irrCount is 2 and codes 1 and 2 are cancelled.
     */
    private void cancelIrregularAlarms(){
        Log.i(logTag, " yuv cancel irregular alarm called " );
        alarmMode = 0;

        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, intent, 0);
        alarmManager.cancel(pIntent);
        pIntent.cancel();

        irrIntervals = irrIntervalsStr.split(",");
        irrCount = irrIntervals.length + 1;

        for (int i = 2 ; i <= irrCount ; i++ ) {
            pIntent = PendingIntent.getBroadcast(this, i, intent, 0);
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        }
    }

    /**
     * Schedules code 1 at setTimeMillis + firstVibOffset and code i at that time plus interval *
     * (i-1). Example: a 10 min offset, a 30 min interval and remainingCount 2 give codes 1, 2 and
     * 3 at +10, +40 and +70 min. The first alarm is set even if alarmsCancelled is already true,
     * and only the later ones check it.
     */
    private void setRegularAlarms(){
        Log.i(logTag, " yuv set regular alarm called " );
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        Bundle intBndl = new Bundle();
        intBndl.putString("vibtype", vibType);
        intBndl.putLongArray("vibpattern", vibPattern);
        intBndl.putString("remind", reminderEdit.getText().toString());
        intBndl.putLong("lastVib", lastVibTime);
        intBndl.putInt("vibStrength", vibStrength);
        alarmIntent.putExtras(intBndl);
        // With flags 0, an existing PendingIntent for the same code and target is returned as it
        // is, and its earlier extras stay in place.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, alarmIntent, 0);

        // On M and later, setExactAndAllowWhileIdle also fires in Doze. From KitKat, plain set
        // became inexact, so setExact is used. Before KitKat, set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset, pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset, pIntent);
        }

        for (int i = 2 ; i <= remainingCount +1 && !alarmsCancelled ; i++ ) {
            pIntent = PendingIntent.getBroadcast(this, i, alarmIntent, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset + interval * (i - 1), pIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset + interval * (i - 1), pIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset + interval * (i - 1), pIntent);
            }
        }
    }

    /**
     * The custom gaps add up from one alarm to the next. For "0030,0115", irrCount is 3 and codes
     * 1, 2 and 3 fire at T, T+30m and T+1h45m, where T is setTimeMillis + firstVibOffset.
     */
    private void setIrregularAlarms(){
        Log.i(logTag, " yuv set irregular alarm called " );
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        Bundle intBndl = new Bundle();
        irrIntervals = irrIntervalsStr.split(",");
        irrCount = irrIntervals.length + 1;
        intBndl.putString("vibtype", vibType);
        intBndl.putInt("vibStrength", vibStrength);
        intBndl.putLongArray("vibpattern", vibPattern);
        intBndl.putString("remind", reminderEdit.getText().toString());
        intBndl.putLong("lastVib", lastVibTime);
        alarmIntent.putExtras(intBndl);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, alarmIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset, pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, setTimeMillis + firstVibOffset, pIntent);
        }

        long longTemp = setTimeMillis + firstVibOffset;

        for ( int i = 2; i <= irrCount && !alarmsCancelled ; i++ ) {
            pIntent = PendingIntent.getBroadcast(this, i, alarmIntent, 0);
            // The hh and mm of each entry are multiplied in int before the sum is widened. With
            // two-digit hours this stays below 99*3,600,000 = 356,400,000, well inside the int
            // range.
            longTemp = longTemp + Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, longTemp, pIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, longTemp, pIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, longTemp, pIntent);
            }
        }
    }

	/**
	 * Returns false if the time falls inside any stored pair, with 100 ms of tolerance on each
	 * side. For a 09:00 to 10:30 range, an alarm at 10:30:00.050 is still muted. With
	 * muteRangeCount at 0 it always returns true.
	 */
	private boolean isOutsideMute(long alarmTimeInMilli){
		boolean isInsideMuteInterval = false;
		for (int i = 0; i < muteRangeCount /2 ; i++) {
			if (alarmTimeInMilli >= (muteRanges[i * 2] - 100)  && alarmTimeInMilli <= (muteRanges[i * 2 + 1] + 100) ) {
				isInsideMuteInterval = true;
				Log.i(logTag, " yuv 1115 alarm inside mute interval skipped alarmTimeInMilli: " + alarmTimeInMilli + "muteRangeMilli st " + muteRanges[i * 2] + "muteRangeMilli ed " + muteRanges[i * 2 + 1]);
			}
		}
		return !isInsideMuteInterval;
	}

	/**
	 * Walks the days from negOverflowDay to endDayOffset. Each day gets its start time, then one
	 * alarm every drIntervalHr:drIntervalMin up to and including its end time. Alarms inside a
	 * mute range get no code. Alarms already past still consume a code but are not set, so codes 1
	 * to drAlarmCount cover every code that could be in use. The daily repeat alarm is set at the
	 * end.
	 */
	private void setDailyReminderAlarms(){
		Log.i(logTag, " yuv set daily reminder alarm called " );
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        Bundle intBndl = new Bundle();
        intBndl.putString("vibtype", vibType);
        intBndl.putLongArray("vibpattern", vibPattern);
        intBndl.putString("remind", reminderEdit.getText().toString());
        intBndl.putInt("vibStrength", vibStrength);
        alarmIntent.putExtras(intBndl);

        // When the start is before 6 AM, tomorrow is scheduled too. 12 AM is stored as 12, so it
        // does not match. Example: a 5:30 AM start loops over days 0 and 1, and a 9 AM start only
        // over day 0.
        if(actStartHr < 6 && startAmPm.equals("AM")){
            endDayOffset = 1;
        } else {
            endDayOffset = 0;
        }

		drAlarmCount = 0;

		// Mute intervals cover every day an alarm can fall on, and the day before, whose interval
		// can run past midnight into the first day.
		setMuteIntervals(negOverflowDay - 1, endDayOffset + overflowDay);

		// Captured once, so every alarm at or before this moment is counted but skipped.
		nowMillis = System.currentTimeMillis();

        // With overflowDay 1 the loop starts at day -1, which covers an overnight window that
        // began yesterday. For 10 PM to 2 AM, day -1 runs from yesterday 10 PM to today 2 AM, and
        // its past alarms are skipped.
        for (int i = 0 + negOverflowDay; i <= endDayOffset ; i++) {
            if (dailyCancelled) {
                break;
            } else {
                firstDailyAlarm = computeAlarmTime(i, actStartHr, actStartMin, startAmPm);
                dailyEndTime = computeAlarmTime(i + overflowDay, actEndHr, actEndMin, endAmPm);
                // Hours and minutes are multiplied in int. The interval picker keeps hours at 12
                // or below, which stays within range.
                nextDailyAlarm = firstDailyAlarm + drIntervalHr*60*60*1000 + drIntervalMin*60*1000;

                if (isOutsideMute(firstDailyAlarm)) {
                    drAlarmCount += 1;
                    if (nowMillis < firstDailyAlarm) {
                        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent
                        // with this code, so each alarm carries the current settings.
                        PendingIntent pIntent = PendingIntent.getBroadcast(this, drAlarmCount, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstDailyAlarm, pIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstDailyAlarm, pIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, firstDailyAlarm, pIntent);
                        }
                        System.out.println("0630 yuv first vib at :" + firstDailyAlarm);
                    }
                }

                // The end time is inclusive: from 9:00 to 11:00 every hour, the first alarm at
                // 9:00 is followed by 10:00 and 11:00, three per day. j is used only in the log
                // line.
                for (int j = 2; nextDailyAlarm <= dailyEndTime; j++) {
                    if (dailyCancelled) {
                        break;
                    } else {
                        if (isOutsideMute(nextDailyAlarm)) {
                            drAlarmCount += 1;
                            if (nowMillis < nextDailyAlarm) {
                                PendingIntent pIntent = PendingIntent.getBroadcast(this, drAlarmCount, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDailyAlarm, pIntent);
								} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextDailyAlarm, pIntent);
								} else {
									alarmManager.set(AlarmManager.RTC_WAKEUP, nextDailyAlarm, pIntent);
								}
                                System.out.println("0630 yuv vib(" + j + ") at :" + nextDailyAlarm);
                            }
                        }

                        // The step happens even for muted times, so a mute drops alarms without
                        // shifting the ones after it.
                        nextDailyAlarm = nextDailyAlarm + drIntervalHr * 60 * 60 * 1000 + drIntervalMin * 60 * 1000;
                    }
                }
            }
        }

		// This method runs on a worker thread, so the Toast is posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast.makeText(getApplicationContext(), "Daily reminder set. Total alarm count:" + drAlarmCount, Toast.LENGTH_LONG).show();

			}
		});

		System.out.println("0630 yuv DR alarm set - count  " + drAlarmCount);

		setDailyRepeatAlarm();

		System.out.println("0630 yuv daily reminder set");
	}

	/** Waits for the worker that schedules alarms, if one is still running. */
	private void awaitScheduling(){
		try {
			// join blocks the caller until the worker ends. The interval stop path calls this on
			// the UI thread. Because alarmsCancelled is already raised, the worker's loop ends at
			// its next check.
			if (alarmsOnThread != null) alarmsOnThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void setDailyRepeatAlarm(){
		Log.i(logTag, " yuv set daily reminder repeat alarm called " );

		// The first run is tomorrow at 00:52:15, then every INTERVAL_DAY. The milliseconds keep
		// their current value. On KitKat and later, setRepeating is inexact.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 52);
		calendar.set(Calendar.SECOND,15);

		Intent alarmIntent = new Intent(this, DailyReminderReceiver.class );

		// Carries everything setDailyReminderAlarms reads, plus drAlarmCount and overFlowDay.
		Bundle intBndl = new Bundle();
		intBndl.putString("vibtype", vibType);
		intBndl.putLongArray("vibpattern", vibPattern);
		intBndl.putString("remind", reminderEdit.getText().toString());
		intBndl.putInt("vibStrength", vibStrength);
		intBndl.putInt("actTimeRangeStHr",actStartHr);
		intBndl.putInt("actTimeRangeStMin",actStartMin);
		intBndl.putInt("actTimeRangeEdHr",actEndHr);
		intBndl.putInt("actTimeRangeEdMin",actEndMin);
		intBndl.putString("actTimeRangeStAMPM",startAmPm);
		intBndl.putString("actTimeRangeEdAMPM",endAmPm);
		intBndl.putInt("drIntervalHR", drIntervalHr);
		intBndl.putInt("drIntervalMin", drIntervalMin);
		intBndl.putInt("drAlarmCnt", drAlarmCount);
		intBndl.putInt("overFlowDay",overflowDay);
		intBndl.putString("muteIntText", muteIntervalsText);

		alarmIntent.putExtras(intBndl);
		// Code 9999 with DailyReminderReceiver keeps this alarm apart from the AlarmReceiver codes
		// 1 to drAlarmCount.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 9999, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
	}

	/**
	 * Cancels AlarmReceiver codes 1 to drAlarmCount and then the 9999 repeat alarm. It relies on
	 * drAlarmCount still holding the count from the last scheduling pass; onResume restores it
	 * from "drAlarmCnt".
	 */
	private void cancelDailyRepeatAlarm(){
		Log.i(logTag, " yuv cancel daily reminder repeat alarm called " );
		Intent intent = new Intent(this, AlarmReceiver.class);

		for(int i = 1; i<=drAlarmCount; i++){
			PendingIntent pIntent = PendingIntent.getBroadcast(this, i, intent, 0);
			alarmManager.cancel(pIntent);
			pIntent.cancel();
			System.out.println("cancelling daily reminder at pos " + i);
		}

		Intent intent2 = new Intent(this, DailyReminderReceiver.class);
		// Matching ignores extras, so this plain intent finds the repeat alarm set with the full
		// bundle.
		PendingIntent pIntent2 = PendingIntent.getBroadcast(this, 9999, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pIntent2);
		pIntent2.cancel();

		System.out.println("0630 yuv cancelled dr alarm  cnt:" + drAlarmCount );

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast.makeText(getApplicationContext(),"Daily reminder cancelled. Total alarm count:" + drAlarmCount, Toast.LENGTH_LONG).show();

			}
		});

	}

	/**
	 * Replaces any running countdown with a new MuteCountdown, which shows the remaining mute
	 * time each second and puts the bar back to 0 when it ends.
	 */
	private void restartMuteThread(){

		if(muteThread != null && muteThread.isAlive()){
			muteThread.interrupt();
		}
		muteThread = new MuteCountdown(this);
		muteThread.start();
	}
	
	/**
	 * Request code 3. The result is read back from the "muteIntText" preference, not from the
	 * returned intent.
	 */
	private void openMuteSetup(){
		
		// Losing focus fires the reminder text's focus listener, which saves the state before the
		// other screen opens.
		reminderEdit.clearFocus();
		Intent intent = new Intent("android.intent.action.MUTESETUP");
		intent.putExtra("displayTime", rangeText);
		startActivityForResult(intent, 3);

	}

	/**
	 * Builds the HTML list of all bigLoopCnt reminders starting from atTime. Reminders before the
	 * one being waited for are grey, and that one and every later one are orange. smallLoopCnt is
	 * the number left after the awaited one. Custom gaps come from irrIntervals[i-1], while
	 * regular gaps use plusOtherTime. Example: bigLoopCnt 4 and smallLoopCnt 2 give the header
	 * "Reminders remaining: 3", show Reminder_1 grey and Reminder_2 to 4 orange, and post
	 * Reminder_2 as the next one.
	 */
	String buildReminderText(long atTime, long plusFirstTime, long plusOtherTime, int bigLoopCnt, int smallLoopCnt, boolean isIrregular){

		// the first reminder is counted from atTime + firstVibOffset; plusFirstTime is not used
		Time t = new Time(Time.getCurrentTimezone());
		t.set(atTime);
		// Going through toMillis and set keeps t as a Time while the offset is added in millis.
		t.set(t.toMillis(true) + firstVibOffset);
		t.normalize(true);
		String transString, transString2;
		boolean nextReminderPending;

		nextReminderPending = false;
		transString = "Reminders remaining: " + (smallLoopCnt + 1);

		// When every reminder is still ahead, the first one is the next one, so it is drawn orange
		// and posted right away.
		if (bigLoopCnt == smallLoopCnt + 1)	{
			transString2 = " <br/> Reminder_1 &nbsp at: " + t.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + t.format("%I:%M %P") + "</font></b>";
			// This is a copy because t is changed again in the loop below before the posted
			// Runnable runs.
			final Time t2 = new Time(t);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					firstRemText.setText(Html.fromHtml("Next Reminder at: " + t2.format("%Y-%m-%d ") + "<b><font color='#7C390C'>" + t2.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
				}
			});
		} else {
			nextReminderPending = true; // the "next reminder" line is still to be set from the first remaining reminder
			transString2 = " <font color='#4c4c4c'><br/> Reminder_1 &nbsp at: " + t.format("%Y-%m-%d ") + "</font><b><font color='#7C390C'>" + t.format("%I:%M %P") + "</font></b>";
		}

		for ( int i = 1; i < bigLoopCnt ; i++ ) {
			long temp;
			// Reminders with index i below bigLoopCnt - (smallLoopCnt+1) are already past. For 4
			// and 2 that bound is 1, so none of i = 1 to 3 is past.
			if (i < bigLoopCnt - (smallLoopCnt + 1)){
				if (isIrregular) {
					temp = (t.toMillis(true) + Integer.parseInt(irrIntervals[i - 1].substring(0, 2)) * 60 * 60 * 1000 + Integer.parseInt(irrIntervals[i - 1].substring(2, 4)) * 60 * 1000);
				} else {
					temp = (t.toMillis(true) + plusOtherTime );
				}
				t.set(temp);
				t.normalize(true);

				// "&nbsp" pads single-digit numbers so their times line up with Reminder_10 and
				// later.
				if(i+1<10){
					transString2 = transString2 + "<font color='#4c4c4c'><br/> Reminder_"  + (i+1) + " &nbsp at: " + t.format("%Y-%m-%d ") + "</font><b><font color='#7C390C'>" + t.format("%I:%M %P") + "</font></b>";
				} else {
					transString2 = transString2 + "<font color='#4c4c4c'><br/> Reminder_"  + (i+1) + " at: " + t.format("%Y-%m-%d ") + "</font><b><font color='#7C390C'>" + t.format("%I:%M %P") + "</font></b>";
				}
			} else{
				if (isIrregular) {
					temp = (t.toMillis(true) + Integer.parseInt(irrIntervals[i - 1].substring(0, 2)) * 60 * 60 * 1000 + Integer.parseInt(irrIntervals[i - 1].substring(2, 4)) * 60 * 1000);
				} else {
					temp = (t.toMillis(true) + plusOtherTime );
				}
				t.set(temp);
				t.normalize(true);
				if (i+ 1 <10){
					transString2 = transString2 + "<br/> Reminder_" + (i+ 1) + " &nbsp at: " + t.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + t.format("%I:%M %P") + "</font></b>";
					if (nextReminderPending) {
						// first remaining reminder becomes the "next reminder"
						final Time t3 = new Time(t);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								firstRemText.setText(Html.fromHtml("Next Reminder at: " + t3.format("%Y-%m-%d ") + "<b><font color='#7C390C'>" + t3.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
							}
						});
                        nextReminderPending = false;
					}
				}else {
					transString2  = transString2 + "<br/> Reminder_" + (i + 1) + " at: " + t.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + t.format("%I:%M %P") + "</font></b>";
					if (nextReminderPending) {
						// first remaining reminder becomes the "next reminder"
						final Time t4 = new Time(t);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								firstRemText.setText(Html.fromHtml("Next Reminder at: " + t4.format("%Y-%m-%d ") + "<b><font color='#7C390C'>" + t4.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
							}
						});
                        nextReminderPending = false;
					}
				}
			}
		}
		// The header and the list are joined. The caller renders the HTML with Html.fromHtml.
		return transString + transString2;
	}

	/**
	 * Has to run after setContentView. The tab tags "First_Tab" and "Second_Tab" are the ones
	 * onTabChanged compares against. disableControls and enableControls swap the child at index 1
	 * of mainTimeLayout and irrPickerLayout, so these layouts need that order.
	 */
	void setUpViews(){

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		tabHost = findViewById(R.id.thMain);
		tabHost.setup();
		tabSpec = tabHost.newTabSpec("First_Tab");
		tabSpec.setContent(R.id.tab_Interval_based);
		tabSpec.setIndicator("Interval based");
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("Second_Tab");
		tabSpec.setContent(R.id.tab_Dailyreminder);
		tabSpec.setIndicator("Daily Reminder");
		tabHost.addTab(tabSpec);

		vibPatternText = findViewById(R.id.tvVibPat);
		vibTypeLabel = findViewById(R.id.tvVib);
		minText = findViewById(R.id.tvMin);
		hrText = findViewById(R.id.tvHr);
		remVibText = findViewById(R.id.tvRemVib);
		firstRemText = findViewById(R.id.tvFirstRmd);
		startsAtText = findViewById(R.id.tvStartsAt);
		intTypeText = findViewById(R.id.tvIntType);
		rmdText = findViewById(R.id.tvRmd);
		modeGroup = findViewById(R.id.rgMain);
		regRadio = findViewById(R.id.rbReg);
		mainTimePicker = findViewById(R.id.tpMain);
		tempTimePicker = findViewById(R.id.tpTemp);
		mainTimeLayout = findViewById(R.id.llTpmain);
		reminderEdit = findViewById(R.id.etRmd);
		mainTimePicker.setIs24HourView(true);
		tempTimePicker.setIs24HourView(true);
		mainTimeLayout.removeViewAt(2);
		vibToggle = findViewById(R.id.tbSetVib);
		irregularRadio = findViewById(R.id.rbIrr);
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		vibTypeLabel.setText(Html.fromHtml("Vibration Type <font color='#535353'>|</font> Strength"), TextView.BufferType.SPANNABLE);
		// The same default as the patternStr fallback "0,500,300,400" in onResume.
		vibPattern = new long[] {0,500,300,400};
		mainTimePicker.setCurrentHour(0);
		mainTimePicker.setCurrentMinute(0);
		remainingCount = 0;
		regIntHr = 0;
		regIntMin = 0;
		alarmMode = 0;
		irrIntervalsStr = "";
		resultReceived = false;
		remVibText.setText("");
		
		alarmRangeHeading = findViewById(R.id.tvAlarmRangeHeading);
		alarmRangeText = findViewById(R.id.tvAlarmRange);
		drRepeatIntText = findViewById(R.id.tvDRRepeatInt);
		rangeDialog = new Dialog(this);
		rangeDialog.setContentView(R.layout.drrangedialog);
		
		rangeDialog.setTitle("Active Alarm time range");
		drIntervalPicker = findViewById(R.id.tpDRinterval);
		drIntervalPicker.setIs24HourView(true);

		irrTempPicker = findViewById(R.id.tpDRintervalTemp);
		irrTempPicker.setIs24HourView(true);

		irrPickerLayout = findViewById(R.id.llTpmainDR);
		irrPickerLayout.removeViewAt(2);
		drMinText = findViewById(R.id.tvMinDR);
		drHrText = findViewById(R.id.tvHrDR);

		tabContent = findViewById(android.R.id.tabcontent);
		tabWidget = findViewById(android.R.id.tabs);

		// The dialog's views are looked up in the dialog, not in the activity layout.
		rangeTimePicker = rangeDialog.findViewById(R.id.tpDRtime);
		rangeTimePicker.setIs24HourView(false);
		rangeDialogText = rangeDialog.findViewById(R.id.tvDRalarmRangeText);
		rangeStartEndText = rangeDialog.findViewById(R.id.tvDRalarmRangeStEd);
		rangeSetButton = rangeDialog.findViewById(R.id.bDRRangeDialogSet);

		// On the first press the button stores the start time and loads the saved end into the
		// picker. On the second press it validates the range and writes the act* fields.
		rangeSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// first click takes the start time, second click the end time

				if (dialogStep == 1) {
					startHour24 = rangeTimePicker.getCurrentHour();
					startMinute24 = rangeTimePicker.getCurrentMinute();

					// 24-hour to 12-hour: 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 become 1
					// to 11 PM. Example: 00:15 becomes 12:15 AM and 13:05 becomes 1:05 PM.
					if (startHour24 >= 12){
						dialogStartAmPm = "PM";
						startHour12 = startHour24 > 12 ? startHour24 - 12 : startHour24;
					} else {
						dialogStartAmPm = "AM";
						if (startHour24 == 0){
							startHour12 = 12;
						} else {
							startHour12 = startHour24;
						}
					}

					startMinute12 = startMinute24;

					dialogStep = 2;

					// The preview shows the new start with the old end, since the end has not been
					// chosen yet.
					rangeText = String.format("%02d", startHour12) + ":" + String.format("%02d", startMinute12) + " " + dialogStartAmPm + " ~ " + String.format("%02d", actEndHr) + ":" +
							String.format("%02d", actEndMin) + " " + endAmPm;
					rangeDialogText.setText("Alarm Range: " + rangeText);

					rangeStartEndText.setText("Select End time");
					rangeDialog.setTitle("Active Alarm time range");

					// Converts the saved end to 24-hour time to preset the picker: 12 AM becomes 0
					// and 10 PM becomes 22.
					if (endAmPm.equals("PM")) {
						if (actEndHr != 12) {
							dialogEndHour = actEndHr + 12;
						} else {
							dialogEndHour = actEndHr;
						}
					} else {
						if (actEndHr == 12) {
							dialogEndHour = 0;
						} else {
							dialogEndHour = actEndHr;
						}
					}

					dialogEndMinute = actEndMin;
					rangeTimePicker.setCurrentHour(dialogEndHour);
					rangeTimePicker.setCurrentMinute(dialogEndMinute);

				} else {
					endHour24 = rangeTimePicker.getCurrentHour();
					endMinute24 = rangeTimePicker.getCurrentMinute();

					// Equal start and end are rejected, and the dialog stays on step 2 for another
					// end time.
					if (startHour24 == endHour24 && startMinute24 == endMinute24) {

						Toast.makeText(getApplicationContext(),"End time same as start time " + alarmMode, Toast.LENGTH_SHORT).show();

					} else {

						// an end time not after the start time falls on the next day
						if ((startHour24 == endHour24 && startMinute24 >= endMinute24) || startHour24 > endHour24 ){
							// Example: 22:00 to 02:00 gives overflowDay 1 and negOverflowDay -1,
							// so the daily loop covers yesterday's window as well.
							overflowDay = 1;
						} else {
							overflowDay = 0;
						}

						negOverflowDay = overflowDay * -1 ;

						if (startHour24 >= 12) {
							startAmPm = "PM";
							actStartHr = startHour24 > 12 ? startHour24 - 12 : startHour24;
						} else {
							startAmPm = "AM";
							if (startHour24 == 0) {
								actStartHr = 12;
							} else {
								actStartHr = startHour24;
							}
						}
						actStartMin = startMinute24;

						if (endHour24 >= 12) {
							endAmPm = "PM";
							actEndHr = endHour24 > 12 ? endHour24 - 12 : endHour24;
						} else {
							endAmPm = "AM";
							if (endHour24 == 0) {
								actEndHr = 12;
							} else {
								actEndHr = endHour24;
							}
						}
						actEndMin = endMinute24;

						rangeText = String.format("%02d", actStartHr) + ":" + String.format("%02d", actStartMin) + " " + startAmPm + " ~ " + String.format("%02d", actEndHr) + ":" +
								String.format("%02d", actEndMin) + " " + endAmPm;
						alarmRangeText.setText(rangeText);

						// Nothing is written to preferences here. The new range is stored on the
						// next saveState.
						rangeDialog.dismiss();


					}
				}
			}
		});
		
		muteHeading = findViewById(R.id.tvMuteHeading);
		muteText = findViewById(R.id.tvMuteText);
		muteSeekBar = findViewById(R.id.sbMute);
		muteSeekBar.setProgress(0);
		drMuteSetup = findViewById(R.id.tvDRMuteSetup);
		drMuteSummary = findViewById(R.id.tvDRMuteIntSummary);

		drMuteSummary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMuteSetup();
			}
		});

		drMuteSetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMuteSetup();
			}
		});
	}

	/**
	 * Request code 0. The picker gets the current pattern string, strength and type, and
	 * onActivityResult reads back "result", "vibStrength" and, for Custom, "etPat".
	 */
	void openVibrationPicker(){
		reminderEdit.clearFocus();
		Intent intent = new Intent("android.intent.action.VIBSELECT");
		Bundle extras = new Bundle();
		extras.putString("etPat", patternStr);
		extras.putInt("vibStrength", vibStrength);
		extras.putString("input", vibType);
		intent.putExtras(extras);
		startActivityForResult(intent, 0);
	}

	/**
	 * Resets the dialog to step 1 and presets the picker to the saved start in 24-hour time.
	 * Example: 12 AM becomes 0 and 3 PM becomes 15.
	 */
	void openRangeDialog(){

		reminderEdit.clearFocus();
		rangeDialog.setTitle("Active Alarm time range");
		dialogStep = 1;
		rangeStartEndText.setText("Select start time");

		rangeText = String.format("%02d",actStartHr) + ":" + String.format("%02d",actStartMin) + " " + startAmPm + " ~  " + String.format("%02d",actEndHr) + ":" + String.format("%02d",actEndMin) + " " + endAmPm;
		rangeDialogText.setText("Alarm Range: " + rangeText);

		if (startAmPm.equals("PM")){
			dialogHour = 	actStartHr != 12	?
							actStartHr + 12	:
							actStartHr;
		} else {
			dialogHour=	actStartHr == 12 ?
						0
						: actStartHr;
		}
		dialogMinute = actStartMin;
		rangeTimePicker.setCurrentHour(dialogHour);
		rangeTimePicker.setCurrentMinute(dialogMinute);
		rangeDialog.show();

	}

	/**
	 * Writes the keys that onResume reads back. apply writes asynchronously. muteIntervalsText is
	 * not written here, since it is only loaded from "muteIntText".
	 */
	void saveState() {
		prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("etRmd", reminderEdit.getText().toString());
		editor.putInt("tpMainHr",mainTimePicker.getCurrentHour());
		editor.putInt("tpMainMin",mainTimePicker.getCurrentMinute());
		editor.putString("tvVibPat",vibType);
		editor.putString("patternVibStr",patternStr);
		editor.putInt("remCount",remainingCount);
		editor.putInt("regIntHr",regIntHr);
		editor.putInt("regIntMin",regIntMin);
		editor.putInt("alarmSet", alarmMode);
		editor.putString("result2",irrIntervalsStr);
		editor.putBoolean("tbSetVib",vibToggle.isChecked());
		editor.putInt("irrVibCnt", irrCount);
		editor.putInt("remCount", remainingCount);
		editor.putLong("firstVib", firstVibOffset);
		editor.putLong("lastVib", lastVibTime);
		editor.putLong("interval", interval);
		editor.putLong("timeWhenTbset", setTimeMillis);
		editor.putInt("vibStrength", vibStrength);
		editor.putInt("actTimeRangeStHr",actStartHr);
		editor.putInt("actTimeRangeStMin",actStartMin);
		editor.putInt("actTimeRangeEdHr",actEndHr);
		editor.putInt("actTimeRangeEdMin",actEndMin);
		editor.putString("actTimeRangeStAMPM",startAmPm);
		editor.putString("actTimeRangeEdAMPM",endAmPm);
		editor.putInt("currentSelectedTab",selectedTab);
		editor.putInt("drIntervalHR", drIntervalHr);
		editor.putInt("drIntervalMin", drIntervalMin);
		editor.putInt("drAlarmCnt", drAlarmCount);
		editor.putInt("overFlowDay",overflowDay);
		editor.putLong("muteSetTimeInMilli", muteSetTime);
		editor.putLong("muteTimeInMilli", muteDuration);
		editor.apply();
	}

	/**
	 * Locks the settings while reminders run. The editable pickers at index 1 are swapped for
	 * disabled copies set to the same time. The tabs are disabled and the mute bar is switched on.
	 */
	void disableControls(){
        // interval tab
		vibTypeLabel.setEnabled(false);
		vibPatternText.setEnabled(false);

		mainTimeLayout.removeViewAt(1);
		tempTimePicker.setCurrentHour(mainTimePicker.getCurrentHour());
		tempTimePicker.setCurrentMinute(mainTimePicker.getCurrentMinute());
		mainTimeLayout.addView(tempTimePicker, 1);
		tempTimePicker.setVisibility(View.VISIBLE);
		tempTimePicker.setEnabled(false);

		// The first 29 characters of the plain text are kept as the label, and the rest is set
		// bold in dark brown to show the locked state. enableControls sets it back to orange.
		String transString = firstRemText.getText().toString();
		if (transString.length() >29){
			String transString2 = transString.substring(0,29);
			String transString3 = "</font><b><font color='#7C390C'>" + transString.substring(29) + "</font></b>";
			firstRemText.setText(Html.fromHtml(transString2 + transString3), TextView.BufferType.SPANNABLE);
		}
		firstRemText.setEnabled(false);

		minText.setEnabled(false);
		hrText.setEnabled(false);
		irregularRadio.setEnabled(false);
		regRadio.setEnabled(false);
		reminderEdit.setEnabled(false);
		startsAtText.setEnabled(false);
		intTypeText.setEnabled(false);
		rmdText.setEnabled(false);
		
		// Daily reminder tab
		
		irrPickerLayout.removeViewAt(1);
		irrTempPicker.setCurrentHour(drIntervalPicker.getCurrentHour());
		irrTempPicker.setCurrentMinute(drIntervalPicker.getCurrentMinute());
		irrPickerLayout.addView(irrTempPicker, 1);
		irrTempPicker.setVisibility(View.VISIBLE);
		irrTempPicker.setEnabled(false);
		alarmRangeHeading.setEnabled(false);
		alarmRangeText.setEnabled(false);
		drRepeatIntText.setEnabled(false);
		drHrText.setEnabled(false);
		drMinText.setEnabled(false);
		tabHost.setEnabled(false);
		tabWidget.setEnabled(false);
		tabWidget.setClickable(false);
		tabContent.setClickable(false);
		tabContent.setEnabled(false);
		
		// mute
		muteSeekBar.setClickable(true);
		muteSeekBar.setEnabled(true);
		muteSeekBar.setAlpha(1f);
		muteHeading.setEnabled(true);
		
		drMuteSetup.setEnabled(false);
		drMuteSetup.setClickable(false);
		drMuteSummary.setEnabled(false);
		drMuteSummary.setClickable(false);

		Log.i(logTag, "yuv disable controls");

	}

	/**
	 * Reverses disableControls by putting the editable pickers back at index 1, re-enabling the
	 * tabs and settings, and clearing the mute state in memory.
	 */
	void enableControls(){
        // interval tab
		vibTypeLabel.setEnabled(true);
		vibPatternText.setEnabled(true);

		tempTimePicker.setVisibility(View.GONE);
		mainTimeLayout.removeViewAt(1);
		mainTimeLayout.addView(mainTimePicker,1);
		mainTimePicker.setEnabled(true);
		
		String transString = firstRemText.getText().toString();
		if (transString.length() >29){
			String transString2 = transString.substring(0,29);
			String transString3 = "</font><b><font color='#F87217'>" + transString.substring(29) + "</font></b>";
			firstRemText.setText(Html.fromHtml(transString2 + transString3), TextView.BufferType.SPANNABLE);
		}
		
		firstRemText.setEnabled(true);
		minText.setEnabled(true);
		hrText.setEnabled(true);
		mainTimeLayout.setEnabled(true);
		firstRemText.setEnabled(true);
		irregularRadio.setEnabled(true);
		regRadio.setEnabled(true);
		reminderEdit.setEnabled(true);
		startsAtText.setEnabled(true);
		intTypeText.setEnabled(true);
		rmdText.setEnabled(true);
		
		// daily reminder tab
		
		alarmRangeHeading.setEnabled(true);
		alarmRangeText.setEnabled(true);
		drRepeatIntText.setEnabled(true);
		
		irrPickerLayout.removeViewAt(1);
		irrPickerLayout.addView(drIntervalPicker,1);
		irrPickerLayout.setEnabled(true);
		
		drMinText.setEnabled(true);
		drHrText.setEnabled(true);
		
		tabHost.setEnabled(true);
		tabContent.setClickable(true);
		tabContent.setEnabled(true);
		tabWidget.setEnabled(true);
		tabWidget.setClickable(true);
		
		muteSeekBar.setProgress(0);
		muteSeekBar.setClickable(false);
		muteSeekBar.setEnabled(false);
		muteSeekBar.setAlpha(0.5f);
		muteHeading.setText("Mute");
		muteText.setText("");
		muteHeading.setEnabled(false);
		
		muteSetTime = 0;
		muteDuration = 0;

		drMuteSetup.setEnabled(true);
		drMuteSetup.setClickable(true);
		drMuteSummary.setEnabled(true);
		drMuteSummary.setClickable(true);

		Log.i(logTag, "yuv enable controls");

	}

	/**
	 * Starts a thread that only updates the UI for a running interval plan. It finds the first
	 * reminder still ahead, sleeps until it, then sleeps one gap per later reminder, and unchecks
	 * the toggle at the end. The alarms themselves fire through AlarmManager. An interrupt ends
	 * the thread without any message.
	 */
	void startVibrationThread(){
		alarmThread = new Thread(){
			@Override
			public void run() {
				try{
					if (vibToggle.isChecked()){
						if ( alarmMode == 1) {
							// If the last reminder has already passed, the toggle is unchecked and
							// the thread ends.
							if (lastVibTime > System.currentTimeMillis()) {
								// totalOffset is the offset of the last reminder from
								// setTimeMillis.
								long totalOffset = firstVibOffset + interval * remainingCount;
                                boolean firstInterval = true;
                                for (int i = 1; i <= remainingCount + 1; i++) {
                                    long now = System.currentTimeMillis();
                                    long untilLast = lastVibTime - now;
                                    // remainingSpan is the time from reminder i to the last
                                    // reminder, and the first i whose span fits in untilLast is
                                    // the next one due. Example: offset 10m, interval 30m and
                                    // remainingCount 2 give a total of 70m. At 50m, untilLast is
                                    // 20m, i=1 and i=2 (spans 70 and 40) are skipped, and i=3
                                    // (span 0) sleeps 20m.
                                    long remainingSpan = totalOffset - (firstVibOffset + interval * (i - 1));
                                    final int remainingAfter = (remainingCount + 1) - i;

                                    if (firstInterval){
                                        // reminders already past are skipped until the next one is found
                                        if (remainingSpan <= untilLast) {
                                            firstInterval = false;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    remVibText.setText("Reminders remaining: " + (remainingAfter + 1));
                                                }
                                            });
                                            final String txText = buildReminderText(setTimeMillis, untilLast - remainingSpan, interval, remainingCount + 1, remainingAfter, false);
                                            if (vibToggle.isChecked()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        remVibText.setText(Html.fromHtml(txText), TextView.BufferType.SPANNABLE);
                                                    }
                                                });
                                            }

                                            // untilLast - remainingSpan is exactly the time left
                                            // until reminder i.
                                            sleep(untilLast - remainingSpan);
                                        }
                                    } else {
                                        final String txText2 = buildReminderText(setTimeMillis, interval, interval, remainingCount + 1, remainingAfter, false);
                                        if (vibToggle.isChecked()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    remVibText.setText(Html.fromHtml(txText2), TextView.BufferType.SPANNABLE);
                                                }
                                            });
                                        }
                                        sleep(interval);
                                    }
                                }
								// Unchecking the toggle runs its listener, which cancels the
								// remaining alarm codes and enables the controls again.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
								return;
							}
						} else if ( alarmMode ==2) {
                            // elapsedIntervals sums the custom gaps before reminder i, which gives
                            // the same next-due test as the regular branch with uneven spacing.
                            long elapsedIntervals = 0;
							if (lastVibTime > System.currentTimeMillis()) {
								irrIntervals = irrIntervalsStr.split(",");
								irrCount = irrIntervals.length + 1;
								long totalOffset = firstVibOffset;
								for (int i=2; i<=irrCount;i++){
									totalOffset = totalOffset + Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
								}
                                boolean firstInterval = true;

								for(int i = 1; i <= irrCount; i++) {
									long now = System.currentTimeMillis();
									long untilLast = lastVibTime - now;
									if(i > 1){
										elapsedIntervals = elapsedIntervals + Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
									}

									long remainingSpan = totalOffset-(firstVibOffset+elapsedIntervals); // totalOffset = firstVibOffset + all intervals
									final int remainingAfter = irrCount - i;

                                    if (firstInterval){
                                        // reminders already past are skipped until the next one is found
                                        if (remainingSpan <= untilLast) {
                                            firstInterval = false;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    remVibText.setText("Reminders remaining: " + (remainingAfter + 1));
                                                }
                                            });

                                            // Passes 0 for plusOtherTime because buildReminderText
                                            // takes custom gaps from irrIntervals.
                                            final String txText = buildReminderText(setTimeMillis, untilLast - remainingSpan, 0, irrCount, remainingAfter, true);
                                            if (vibToggle.isChecked()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        remVibText.setText(Html.fromHtml(txText), TextView.BufferType.SPANNABLE);
                                                    }
                                                });
                                            }
                                            sleep(untilLast - remainingSpan);
                                        }
                                    } else {
                                        // temp is the gap in front of reminder i, which is also
                                        // how long the thread sleeps.
                                        long temp = Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
                                        final String txText2 = buildReminderText(setTimeMillis, temp, 0, irrCount, remainingAfter, true);

                                        if (vibToggle.isChecked()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    remVibText.setText(Html.fromHtml(txText2), TextView.BufferType.SPANNABLE);
                                                }
                                            });
                                        }
                                        sleep(Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000);
                                    }
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
								return;
							}				
						}
					}
				}catch (InterruptedException e){
				}
			}
		};
		alarmThread.start();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data){
		super.onActivityResult(reqCode, resCode, data);
		resultReceived = true;
        if (reqCode == 0){
            if (resCode == RESULT_OK){
                Bundle extras = data.getExtras();
                String s = extras.getString("result");
                vibStrength = extras.getInt("vibStrength");
                if (s.equals("Long")){
                    vibPatternText.setText(Html.fromHtml("Long<font color='#535353'> | </font>" + vibStrength));
                    vibType = "Long";
                } else if (s.equals("Short")) {
                    vibPatternText.setText(Html.fromHtml("Short<font color='#535353'> | </font>" + vibStrength));
                    vibType = "Short";
                } else if (s.equals("Custom")) {
                    patternStr = extras.getString("etPat");
                    vibPatternText.setText(Html.fromHtml("Custom<font color='#535353'> | </font>" + vibStrength));
                    vibType = "Custom";
                    // Splits on commas and trims each entry, and a blank last entry becomes 0.
                    // Java's split already drops trailing empty strings, so "0,500, " gives [0,
                    // 500, 0]. Any other blank or non-numeric entry makes Long.valueOf throw.
                    String[] temp = patternStr.split(",");
                    vibPattern = new long[temp.length];
                    for (int i = 0; i < temp.length; i++) {
                        temp[i] = temp[i].trim();
                        if (i == temp.length - 1) {
                            if (temp[i].equals("")) {
                                temp[i] = "0";
                            }
                        }
                        vibPattern[i] = Long.valueOf(temp[i]);
                    }
                }
                // If the toggle was checked, unchecking it runs the listener and stops the current
                // reminders. If it was already unchecked, nothing fires.
                vibToggle.setChecked(false);
            }
        } else if (reqCode == 1) {

            if(resCode == RESULT_OK){
                Bundle extras = data.getExtras();
                // The format is hhmm followed by the count. Example: "01305" gives 1h30m, so
                // interval is 90 * 60000 = 5,400,000 ms and remainingCount is 5.
                String regularInterval = extras.getString("regularint");
                regIntHr = Integer.parseInt(regularInterval.substring(0, 2));
                regIntMin = Integer.parseInt(regularInterval.substring(2, 4));
                interval = (regIntHr*60 + regIntMin)*60000;
                remainingCount = Integer.parseInt(regularInterval.substring(4));
                vibToggle.setChecked(false);
                // Regular and custom modes exclude each other, so choosing regular clears the
                // custom list.
                irrIntervalsStr = "";
                regRadio.setText(Html.fromHtml("Regular<small><font color = '#7b7b7b'> (" + remainingCount + ")" + "</font></small>"), TextView.BufferType.SPANNABLE);
                irregularRadio.setText("Custom");

            } else if (resCode == RESULT_CANCELED){

                // On cancel, the radio selection goes back to whichever mode still has settings,
                // or is cleared if neither does.
                if (!vibToggle.isChecked()){

                    if (!irrIntervalsStr.equals("")){
                        modeGroup.clearCheck();
                        irregularRadio.setChecked(true);
                        regRadio.setText("Regular");
                        irregularRadio.setText(Html.fromHtml("Custom<small><font color = '#7b7b7b'> (" + (irrCount -1) + ")</font></small>"), TextView.BufferType.SPANNABLE);
                    } else {
                        regIntHr = 0;
                        regIntMin = 0;
                        remainingCount = 0;
                        modeGroup.clearCheck();
                        regRadio.setText("Regular");
                        irregularRadio.setText("Custom");
                    }

                } else {

                    if (!irrIntervalsStr.equals("")){
                        modeGroup.clearCheck();
                        irregularRadio.setChecked(true);
                        regRadio.setText("Regular");
                        irregularRadio.setText(Html.fromHtml("Custom<small><font color = '#7b7b7b'> (" + (irrCount -1) + ")</font></small>"), TextView.BufferType.SPANNABLE);
                    }

                    if(remainingCount == 0 && regIntHr == 0 && regIntMin == 0 && irrIntervalsStr.equals("")) {
                        modeGroup.clearCheck();
                        regRadio.setText("Regular");
                        irregularRadio.setText("Custom");
                    }

                }

            }

        } else if (reqCode == 2){

            if(resCode == RESULT_OK){

                Bundle extras = data.getExtras();
                irrIntervalsStr = extras.getString("irregularint");

                // An empty result leaves only the first reminder: irrCount becomes 1 and the
                // radios are cleared.
                if (irrIntervalsStr.equals("")){
                    irrCount = 1;
                    modeGroup.clearCheck();
                    regRadio.setText("Regular");
                    irregularRadio.setText("Custom");

                } else {
                    irrIntervals = irrIntervalsStr.split(",");
                    irrCount = irrIntervals.length + 1;
                    regRadio.setText("Regular");
                    irregularRadio.setText(Html.fromHtml("Custom<small><font color = '#7b7b7b'> (" + (irrCount -1) + ")</font></small>"), TextView.BufferType.SPANNABLE);
                }

                vibToggle.setChecked(false);
                // Choosing custom clears the regular settings.
                regIntHr = 0;
                regIntMin = 0;
                remainingCount = 0;

            } else if (resCode == RESULT_CANCELED){

                if (vibToggle.isChecked()){

                    if (remainingCount > 0 && (regIntHr > 0 || regIntMin > 0)){
                        modeGroup.clearCheck();
                        regRadio.setChecked(true);
                        regRadio.setText(Html.fromHtml("Regular<small><font color = '#7b7b7b'> (" + remainingCount + ")" + "</font></small>"), TextView.BufferType.SPANNABLE);
                        irregularRadio.setText("Custom");

                    }

                    if(remainingCount == 0 && regIntHr == 0 && regIntMin == 0 && irrIntervalsStr.equals("")) {
                        modeGroup.clearCheck();

                        regRadio.setText("Regular");
                        irregularRadio.setText("Custom");

                    }

                } else if ( remainingCount <=0 || ( regIntHr<=0 && regIntMin <=0) ) {

                    modeGroup.clearCheck();
                    regRadio.setText("Regular");
                    irregularRadio.setText("Custom");
                    irrIntervalsStr = "";

                } else {

                    modeGroup.clearCheck();
                    regRadio.setChecked(true);
                    regRadio.setText(Html.fromHtml("Regular<small><font color = '#7b7b7b'> (" + remainingCount + ")</font></small>"), TextView.BufferType.SPANNABLE);
                    irregularRadio.setText("Custom");

                }
            }
        } else if (reqCode  == 3){
            if (resCode == RESULT_OK){
                // The mute intervals are taken from preferences rather than from data, so they
                // have to be stored under "muteIntText" by then.
                prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
                muteIntervalsText = prefs.getString("muteIntText", "");

                if(muteIntervalsText.equals("")){
                    drMuteSummary.setText("0 interval");
                } else {
                    int cnt = muteIntervalsText.split(",").length;
                    String s = cnt == 1 ? cnt + " interval" : cnt + " intervals";
                    drMuteSummary.setText( s );
                }
            }
        }
        saveState();
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(logTag, " yuv onCreate called in " + logTag);

		setContentView(R.layout.activity_main);
		setUpViews();

		// check if keyboard is shown or not

		final View root = findViewById(R.id.MainActivityRoot);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				root.getWindowVisibleDisplayFrame(r);
				int screenHeight = root.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - (r.bottom - r.top);

				if (keypadHeight > 100) {
					// keyboard is opened
					keyboardVisible = 1;
				}
				else {
					// keyboard is closed
					keyboardVisible = 0;
				}
			}
		});

		// move focus away from the reminder text and save when it loses focus

		reminderEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(!hasFocus) {
					firstRemText.requestFocus();
				}
				saveState();
			}
		});

        // main time picker

		mainTimePicker.setOnTimeChangedListener( new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				int newHour = 0, newMinute = 0;
				reminderEdit.clearFocus();

				// 00:00 is not allowed; it is turned into 00:01 or, when stepping back from 00:01, into 23:59

				if (lastHour==23 && lastMinute == 59){
					if(hourOfDay==0 && minute ==0){
						newHour = 0;
						newMinute = 1;
						view.setCurrentMinute(newMinute);
					}else {
						newHour = hourOfDay;
						newMinute = minute;
					}
				} else if (lastHour ==0 && lastMinute == 1) {
					if (hourOfDay == 0 && minute == 0){
						newHour = 23;
						newMinute = 59;
						view.setCurrentMinute(newMinute);
						view.setCurrentHour(newHour);
					}else {
						newHour = hourOfDay;
						newMinute = minute;
					}
				} else {
					if (hourOfDay == 0 && minute == 0){
						newHour = 0;
						newMinute = 1;
						view.setCurrentMinute(newMinute);
					}else {
						newHour = hourOfDay;
						newMinute = minute;
					}

				}
				
				lastHour = newHour;
				lastMinute = newMinute;

				// Only a user change unchecks the toggle and refreshes the preview, but
				// firstVibOffset below is recomputed on every change.
				if (!suppressListeners){
					
					vibToggle.setChecked(false);					
					final Time t = new Time(Time.getCurrentTimezone());
					t.setToNow();
					t.minute += mainTimePicker.getCurrentMinute();
					t.hour += mainTimePicker.getCurrentHour();
					t.normalize(true);

					firstRemText.setText(Html.fromHtml("First Reminder at: " + t.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + t.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);

				}
				// Example: 01:30 gives (60 + 30) * 60 * 1000 = 5,400,000 ms.
				firstVibOffset = (mainTimePicker.getCurrentHour()*60 + mainTimePicker.getCurrentMinute())*60*1000;
				
				InputMethodManager iMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);	
				// The keyboard is hidden only when the layout listener has judged it open.
				if(keyboardVisible==1){ 
					iMgr.hideSoftInputFromWindow(mainTimePicker.getWindowToken(), 0);
				}
			}
		});
        // regular radio

		regRadio.setOnClickListener(new RadioButton.OnClickListener(){
			@Override
			public void onClick(View v){
				reminderEdit.clearFocus();
				// Request code 1. The screen gets the current hour, minute and count, and its
				// "regularint" result is parsed in onActivityResult.
				Intent intent = new Intent("android.intent.action.REGULARINT");
				intent.putExtra("constructhr", regIntHr);
				intent.putExtra("constructmin", regIntMin);
				intent.putExtra("constructcnt", remainingCount);
				startActivityForResult(intent, 1);
			}
		});

        // irregular radio

		irregularRadio.setOnClickListener(new RadioButton.OnClickListener(){
			@Override
			public void onClick(View v){
				reminderEdit.clearFocus();
				// Request code 2. The screen gets the current list, and the "irregularint" result
				// replaces irrIntervalsStr.
				Intent intent = new Intent("android.intent.action.IRREGULARINT");
				intent.putExtra("constructirrint", irrIntervalsStr);
				startActivityForResult(intent, 2);
			}
		});

        // vibtype textviews

		vibTypeLabel.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVibrationPicker();
			}
		});

		vibPatternText.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVibrationPicker();
			}
		});

		// vibrate toggle

		vibToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				reminderEdit.clearFocus();

				if (!suppressListeners) {
					if (!isStarted){

						if (selectedTab == 1) {
							//interval based mode
							if (!isChecked) {
								// stop vib
                                alarmsCancelled = true;
								// alarmsCancelled is set before the cancel threads start, so a
								// scheduling loop still running elsewhere stops adding codes; it
								// is waited for, so its alarmMode and codes are final.
								// alarmMode picks which code range to cancel: 1 regular, 2 custom,
								// 0 none.
								awaitScheduling();
								// Cancelling runs on a new thread, but awaitScheduling above has
								// already joined the scheduler on the UI thread.
								if (alarmMode == 1) {
									Thread alarmsOFFThread = new Thread(new Runnable() {
										@Override
										public void run() {
											cancelRegularAlarms();
										}
									});
									alarmsOFFThread.start();
								} else if (alarmMode == 2) {
                                    Thread alarmsOFFThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelIrregularAlarms();
                                        }
                                    });
                                    alarmsOFFThread.start();
                                } else {
									Toast.makeText(getApplicationContext(), "Error to set reminder off " + alarmMode, Toast.LENGTH_SHORT).show();
								}
								remVibText.setText("");
								// Stops the countdown thread so it cannot post more text after the
								// reset.
								if (alarmThread != null && alarmThread.isAlive()) {
									alarmThread.interrupt();
								}
								Time t = new Time(Time.getCurrentTimezone());
								t.setToNow();
								t.minute += mainTimePicker.getCurrentMinute();
								t.hour += mainTimePicker.getCurrentHour();
								t.normalize(true);
								firstRemText.setText(Html.fromHtml("First Reminder at: " + t.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + t.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
								enableControls();
							} else {
								// start vibrate	
								disableControls();
								// Captured on the UI thread before the worker starts. Every
								// reminder time is an offset from it.
								setTimeMillis =System.currentTimeMillis();
								alarmsOnThread = new Thread(new Runnable() {
									@Override
									public void run() {
										// Custom mode needs both the radio checked and a non-empty
										// list, and anything else runs as regular. With
										// remainingCount 0, regular mode sets a single alarm, code
										// 1, at setTimeMillis + firstVibOffset.
										if (irregularRadio.isChecked() && !irrIntervalsStr.equals("")) {
											alarmMode = 2;
											lastVibTime = setTimeMillis + firstVibOffset;
											irrIntervals = irrIntervalsStr.split(",");
											irrCount = irrIntervals.length + 1;

											for ( int i = 2; i <= irrCount ; i++ ) {
                                                lastVibTime = lastVibTime + Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
											}

											// lastVibTime is stored right away so a later onResume
											// can tell whether the run has ended.
											prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
											SharedPreferences.Editor editor = prefs.edit();
											editor.putLong("lastVib", lastVibTime);
											editor.apply();


											// The countdown thread starts before the alarms are
											// set and reads the alarmMode chosen just above.
											startVibrationThread();
                                            alarmsCancelled = false;
											setIrregularAlarms();

										} else {
											alarmMode = 1;
											lastVibTime = setTimeMillis + firstVibOffset + interval*remainingCount;
                                            prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putLong("lastVib", lastVibTime);
                                            editor.apply();

											startVibrationThread();
                                            alarmsCancelled = false;
											setRegularAlarms();
										}
									}
								});
								alarmsOnThread.start();
							}
						} else {
							// daily reminder mode
                            System.out.println("0830 yuv Daily reminder " );

                            Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_LONG).show();

							if (!isChecked){
								// The daily cancel runs fully on a worker, including the wait for
								// any scheduler still running. The controls are enabled at once,
								// without waiting for it to finish.
								new Thread(new Runnable() {
									@Override
									public void run() {
                                        dailyCancelled = true;
										// What a scheduling worker still running sets is then
										// cancelled too, its repeat alarm included.
										awaitScheduling();
										cancelDailyRepeatAlarm();
										setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
									}
								}).start();
								enableControls();
							} else {
								disableControls();
								alarmsOnThread = new Thread(new Runnable() {
									@Override
									public void run() {
                                        dailyCancelled = false;
										setDailyReminderAlarms();
										setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
									}
								});
								alarmsOnThread.start();
							}
						}

					}
				}
				// Clears the flag after each listener run, so one flagged setChecked skips exactly
				// one run. If setChecked does not change the state, the listener does not run and
				// onResume clears the flag instead.
				suppressListeners = false;
			}
		});

        // open range dialog

		alarmRangeHeading.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRangeDialog();
			}
		});

		alarmRangeText.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRangeDialog();
			}
		});
	}
	
	@Override 
	public boolean onCreateOptionsMenu (Menu menu){	
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.cusvibhelp);
		// The help item from the shared menu is hidden on this screen.
		item.setVisible(false);
		return true;
	}

	@Override 
	protected void onPause(){	
		super.onPause();
		Log.i(logTag, " yuv onpause called " );
		saveState();		
		if (alarmThread != null && alarmThread.isAlive())
			alarmThread.interrupt();		
		if (clockThread != null && clockThread.isAlive())
			clockThread.interrupt();
		if (muteThread != null && muteThread.isAlive())
			muteThread.interrupt();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Log.i(logTag, " yuv onresume called " );
		
		isStarted = false;
		if (!resultReceived){
			prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
			String result = prefs.getString("etRmd", "");
			reminderEdit.setText(result);
			vibType = prefs.getString("tvVibPat", "Short");
			patternStr = prefs.getString("patternVibStr","0,500,300,400");
			remainingCount = prefs.getInt("remCount", 0);
			regIntHr = prefs.getInt("regIntHr",0);
			regIntMin = prefs.getInt("regIntMin",0);
			alarmMode = prefs.getInt("alarmSet",0);
			irrIntervalsStr = prefs.getString("result2", "");
			irrCount = prefs.getInt("irrVibCnt", 0);
			remainingCount = prefs.getInt("remCount", 0);
			firstVibOffset = prefs.getLong("firstVib", 0);
			lastVibTime = prefs.getLong("lastVib", 0);
			interval = prefs.getLong("interval", 0);
			setTimeMillis = prefs.getLong("timeWhenTbset", 0);
			vibStrength = prefs.getInt("vibStrength", 10);
			actStartHr = prefs.getInt("actTimeRangeStHr", 9);
			actStartMin = prefs.getInt("actTimeRangeStMin", 0);
			actEndHr = prefs.getInt("actTimeRangeEdHr", 11);
			actEndMin = prefs.getInt("actTimeRangeEdMin", 0);
			startAmPm = prefs.getString("actTimeRangeStAMPM", "AM");
			endAmPm = prefs.getString("actTimeRangeEdAMPM", "PM");
			drAlarmCount = prefs.getInt("drAlarmCnt", 0);
			rangeText = String.format("%02d", actStartHr) + ":" + String.format("%02d", actStartMin) + " " + startAmPm + " ~ " + String.format("%02d", actEndHr) + ":" +
			String.format("%02d", actEndMin) + " " + endAmPm;
			alarmRangeText.setText(rangeText);
			selectedTab = prefs.getInt("currentSelectedTab", 1);
			// selectedTab counts from 1 and tab indexes from 0.
			tabHost.setCurrentTab(selectedTab-1);
			drIntervalHr = prefs.getInt("drIntervalHR", 1);
			drIntervalMin = prefs.getInt("drIntervalMin", 0);
		
			muteSetTime = prefs.getLong("muteSetTimeInMilli",0);
			muteDuration = prefs.getLong("muteTimeInMilli",0);
			muteIntervalsText = prefs.getString("muteIntText", "");
			if(muteIntervalsText.equals("")){
				drMuteSummary.setText("0 intervals");
			} else {
				int cnt = muteIntervalsText.split(",").length;
				String s = cnt == 1 ? cnt + " interval" : cnt + " intervals";
				drMuteSummary.setText( s );
			}
			
			drIntervalPicker.setCurrentHour(drIntervalHr);
			drIntervalPicker.setCurrentMinute(drIntervalMin);
			drLastHour = drIntervalHr;
			drLastMinute = drIntervalMin;
			
			drIntervalPicker.setOnTimeChangedListener( new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					
					// Worked wraps: 12:00 to 12:01 becomes 00:01, and 11:30 to 12:30 becomes
					// 00:30. From 00:01 or 01:00 to 00:00 the value becomes 12:00, and from an
					// hour of 0 a step down to 23 becomes 11. The branches that leave newHour
					// unset store hour 0.
					int newHour = 0, newMinute = minute;
					
					reminderEdit.clearFocus();
					
					// keeps the repeat interval between 00:01 and 12:00 when the picker wraps around
					
					if (drLastHour == 12 && drLastMinute == 0 && hourOfDay == 12 && minute == 1 ){
						view.setCurrentHour(0);
						view.setCurrentMinute(1);
						newMinute = 1;
					} else if (drLastHour == 12 && hourOfDay == 13){
						view.setCurrentHour(0);
						if (minute == 0){
							view.setCurrentMinute(1);
							newMinute = 1;
						}
					} else if ((drLastHour==0 && drLastMinute==1 && hourOfDay == 0 && minute == 0) || (drLastHour==1 && drLastMinute==0 && hourOfDay == 0 && minute == 0)){
						view.setCurrentHour(12);
						view.setCurrentMinute(0);
						newHour = 12;
						newMinute = 0;
					} else if(drLastHour == 11 && hourOfDay == 12 && minute > 0){
						view.setCurrentHour(0);
					} else if (drLastHour == 0 && hourOfDay == 23){
						view.setCurrentHour(11);
						newHour = 11;
					} else {
						newHour = hourOfDay;
					}

					drLastHour = newHour;
					drLastMinute = newMinute;
					drIntervalHr = newHour;
					drIntervalMin = newMinute;

				}
			});
			
			// Records which tab is active so the toggle listener and saveState can use it. Unknown
			// tags are ignored.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				
				@Override
				public void onTabChanged(String tabId) {
					int temp = 1;
					if(tabId.equals("First_Tab")){
						temp = 1;
					}else if(tabId.equals("Second_Tab")){ 
						temp	= 2;
					} else {
						return;
					}
					selectedTab = temp;
				}
			});
			
			vibPatternText.setText(Html.fromHtml(vibType + "<font color='#535353'> | </font>" + vibStrength));
			boolean tbSet = prefs.getBoolean("tbSetVib", false);
			
			// The same parsing as the Custom result in onActivityResult, run here for the saved
			// pattern.
			String[] temp = patternStr.split(",");
			vibPattern = new long[temp.length];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = temp[i].trim();
				if(i == temp.length -1 ){
					if (temp[i].equals("")){
						temp[i] = "0";
					}
				}
				vibPattern[i] = Long.valueOf(temp[i]);
			}

			if(selectedTab == 1){
				// In interval mode, a plan whose last reminder has passed is shown as stopped.
				// lastVibTime is 0 if none was ever set. suppressListeners keeps that unchecking
				// from running the cancel path.
				if(System.currentTimeMillis() >= lastVibTime){
					suppressListeners = true;
					vibToggle.setChecked(false);
					remVibText.setText("");
					enableControls();
				} else {
					suppressListeners = true;
					vibToggle.setChecked(tbSet);
					if(!tbSet){
						enableControls();
					} else {
						disableControls();
					}
				}
			} else {
				suppressListeners = true;
				vibToggle.setChecked(tbSet);
				if(!tbSet){
					enableControls();
				} else {
					disableControls();
				}
			}
			
			int savedHour = prefs.getInt("tpMainHr", 0);
			int savedMinute = prefs.getInt("tpMainMin", 0);
			// A saved 00:00 is shown as 00:01, since the picker never allows 00:00. The picker
			// listener still recomputes firstVibOffset during these calls, and only the toggle
			// reset and preview are skipped.
			if( savedHour == 0 && savedMinute ==0){
				suppressListeners = true;
				mainTimePicker.setCurrentHour(0);
				suppressListeners = true;
				mainTimePicker.setCurrentMinute(1);
				lastHour = 0;
				lastMinute = 1;
			}else{
				suppressListeners = true;
				mainTimePicker.setCurrentHour(savedHour);
				suppressListeners = true;
				mainTimePicker.setCurrentMinute(savedMinute);
				lastHour = savedHour;
				lastMinute = savedMinute;
			}
			tempTimePicker.setCurrentHour(mainTimePicker.getCurrentHour());
			tempTimePicker.setCurrentMinute(mainTimePicker.getCurrentMinute());
			
			if(remainingCount > 0 && (regIntHr >0 || regIntMin > 0)){
				modeGroup.clearCheck();
				regRadio.setChecked(true);
				regRadio.setText(Html.fromHtml("Regular<small><font color = '#7b7b7b'> ("+ remainingCount +")</font></small>"), TextView.BufferType.SPANNABLE);
				irregularRadio.setText("Custom");
			}
			
			if(!irrIntervalsStr.equals("")){
				modeGroup.clearCheck();
				irregularRadio.setChecked(true);
				regRadio.setText("Regular");
				irregularRadio.setText(Html.fromHtml("Custom<small><font color = '#7b7b7b'> (" + (irrCount -1)+ ")</font></small>"), TextView.BufferType.SPANNABLE);
			}

			irrTempPicker.setCurrentHour(drIntervalPicker.getCurrentHour());
			irrTempPicker.setCurrentMinute(drIntervalPicker.getCurrentMinute());
			
			overflowDay = prefs.getInt("overFlowDay", 0);
			negOverflowDay = overflowDay*-1;
			
			long presentTimeInMilli = System.currentTimeMillis();
			// The remaining mute time maps to a bar step: more than 4h gives 5, more than 2h gives
			// 4, more than 1h gives 3, more than 30m gives 2, and anything else gives 1. Example:
			// 90 minutes left shows step 3.
			long muteTimeRemaining = (muteSetTime + muteDuration) - presentTimeInMilli;
			
			if (muteTimeRemaining > 0){
				seekSuppressed = true;
				if(muteTimeRemaining > 4*60*60*1000){
					muteSeekBar.setProgress(5);
				}else if(muteTimeRemaining > 2*60*60*1000){
					muteSeekBar.setProgress(4);
				}else if (muteTimeRemaining > 60*60*1000){
					muteSeekBar.setProgress(3);
				}else if (muteTimeRemaining > 30*60*1000){
					muteSeekBar.setProgress(2);
				}else{
					muteSeekBar.setProgress(1);
				}
			} else {
				seekSuppressed = true;
				muteSeekBar.setProgress(0);
			}
			seekSuppressed = false;
			
			muteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					System.out.println("torderel OnStopTrackingTouch");
					muteSetTime = System.currentTimeMillis();
					muteProgress = seekBar.getProgress();
					System.out.println("torderel OnStopTrackingTouch:" + "muteProgressSet -  " + muteProgress);
					if(muteProgress == 0){
						muteDuration = 0;
					} else if(muteProgress == 1){
						muteDuration = 30*60*1000;
					} else if (muteProgress == 2){
						muteDuration = 60*60*1000;
					} else if (muteProgress == 3){
						muteDuration = 2*60*60*1000;
					} else if (muteProgress == 4){
						muteDuration = 4*60*60*1000;
					} else if (muteProgress == 5){
						muteDuration = 8*60*60*1000;
					}
					System.out.println("torderel OnStopTrackingTouch:" + "muteTimeInMilli -  " + muteDuration);	
					Log.i(logTag, "muteProgressSet:" +  muteProgress);
					Log.i(logTag, "muteTimeInMilli:" +  muteDuration);

					prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("muteSetTimeInMilli", muteSetTime);
					editor.putLong("muteTimeInMilli", muteDuration);
					editor.apply();

					restartMuteThread();					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					System.out.println(" torderel OnStartTrackingTouch");
				}


				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!seekSuppressed){

						System.out.println(" torderel OnProgressChanged progress:" + progress);

						if (muteThread != null && muteThread.isAlive())
						{
							muteThread.interrupt();
						}
						muteProgress = progress;
						
						if( muteProgress == 0){
							muteHeading.setText("Mute");
							muteText.setText("");
						}else if( muteProgress == 1){
							muteHeading.setText("Mute - ");
							muteText.setText("30 Minutes");
						} else if (muteProgress == 2){
							muteHeading.setText("Mute - ");
							muteText.setText("1 Hour");
						} else if (muteProgress == 3){
							muteHeading.setText("Mute - ");
							muteText.setText("2 Hours");
						} else if (muteProgress == 4){
							muteHeading.setText("Mute - ");
							muteText.setText("4 Hours");
						} else if (muteProgress == 5){
							muteHeading.setText("Mute - ");
							muteText.setText("8 Hours");
						}	else {
							return;
						}	
					}					
				}
			});
		}
		// Tracks the same way as startVibrationThread, so a running plan keeps its countdown after
		// onPause interrupted the old thread. It reads the values restored above.
		alarmThread = new Thread(){
			@Override
			public void run() {
				try{
					if (vibToggle.isChecked()){
						if ( alarmMode == 1) {
							if (lastVibTime - System.currentTimeMillis() > 0) {

                                long totalOffset = firstVibOffset + interval * remainingCount;
                                boolean firstInterval = true;

                                for (int i = 1; i <= remainingCount + 1; i++) {
                                    long now = System.currentTimeMillis();
                                    long untilLast = lastVibTime - now;
                                    long remainingSpan = totalOffset - (firstVibOffset + interval * (i - 1));
                                    final int remainingAfter = (remainingCount + 1) - i;

                                    if (firstInterval){
                                        // reminders already past are skipped until the next one is found
                                        if (remainingSpan <= untilLast) {
                                            firstInterval = false;
                                            final String txText = buildReminderText(setTimeMillis, untilLast - remainingSpan, interval, remainingCount + 1, remainingAfter, false);
                                            if (vibToggle.isChecked()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        remVibText.setText(Html.fromHtml(txText), TextView.BufferType.SPANNABLE);
                                                    }
                                                });
                                            }
                                            sleep(untilLast - remainingSpan);
                                        }
                                    } else {
                                        final String txText2 = buildReminderText(setTimeMillis, interval, interval, remainingCount + 1, remainingAfter, false);
                                        if (vibToggle.isChecked()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    remVibText.setText(Html.fromHtml(txText2), TextView.BufferType.SPANNABLE);
                                                }
                                            });
                                        }
                                        sleep(interval);
                                    }
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});

							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
								return;
							}
						} else if ( alarmMode ==2) {
							long elapsedIntervals = 0;
							if (lastVibTime > System.currentTimeMillis()) {
								irrIntervals = irrIntervalsStr.split(",");
								irrCount = irrIntervals.length + 1;
								long totalOffset = firstVibOffset;
								for(int i =2; i<=irrCount;i++){
									totalOffset = totalOffset + Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
								}

                                boolean firstInterval = true;
								for (int i = 1; i <= irrCount; i++) {
									long now = System.currentTimeMillis();
									long untilLast = lastVibTime - now;
									if(i > 1){
										elapsedIntervals = elapsedIntervals + Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
									}

									long remainingSpan = totalOffset-(firstVibOffset+elapsedIntervals); // totalOffset = firstVibOffset + all intervals
									final int remainingAfter = irrCount - i;

                                    if (firstInterval){
                                        // reminders already past are skipped until the next one is found
                                        if (remainingSpan <= untilLast) {
                                            firstInterval = false;
                                            final String txText = buildReminderText(setTimeMillis, untilLast - remainingSpan, 0, irrCount, remainingAfter, true);
                                            if (vibToggle.isChecked()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        remVibText.setText(Html.fromHtml(txText), TextView.BufferType.SPANNABLE);
                                                    }
                                                });
                                            }
                                            sleep(untilLast - remainingSpan);
                                        }
                                    } else {
                                        long tempTime = Integer.parseInt(irrIntervals[i -2].substring(0, 2))*60*60*1000 + Integer.parseInt(irrIntervals[i -2].substring(2, 4))*60*1000;
                                        final String txText2 = buildReminderText(setTimeMillis, tempTime, 0, irrCount, remainingAfter, true);
                                        if (vibToggle.isChecked()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    remVibText.setText(Html.fromHtml(txText2), TextView.BufferType.SPANNABLE);
                                                }
                                            });
                                        }
                                        sleep(Integer.parseInt(irrIntervals[i - 2].substring(0, 2)) * 60 * 60 * 1000 + Integer.parseInt(irrIntervals[i - 2].substring(2, 4)) * 60 * 1000);
                                    }
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										vibToggle.setChecked(false);
										remVibText.setText("");
									}
								});
								return;
							}
						}
					}
				}catch (InterruptedException e){
				}
			}
		};
		// Wakes at each minute boundary and refreshes the first-reminder preview while the toggle
		// is off. Example: at 10:15:42 it sleeps (60 - 42) * 1000 = 18,000 ms.
		clockThread = new Thread(){
			@Override
			public void run() {
				try{
					while(true){
						//wake up every minute
						Time t = new Time(Time.getCurrentTimezone());
						t.setToNow();
						sleep((60-t.second)*1000);
						if (!vibToggle.isChecked()){
							final Time nextTime = new Time(Time.getCurrentTimezone());
							nextTime.setToNow();
							nextTime.minute += mainTimePicker.getCurrentMinute();
							nextTime.hour += mainTimePicker.getCurrentHour();
							nextTime.normalize(true);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									firstRemText.setText(Html.fromHtml("First Reminder at: " + nextTime.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + nextTime.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
								}
							});
						}
					}
				}catch (InterruptedException e){
				}
			}
		};
		alarmThread.start();
		clockThread.start();
				
		// While the toggle is off the preview counts from now. While it is on, the preview counts
		// from setTimeMillis and uses the dark locked colour.
		if(!vibToggle.isChecked()){
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			t.minute += mainTimePicker.getCurrentMinute();
			t.hour += mainTimePicker.getCurrentHour();
			t.normalize(true);
			firstRemText.setText(Html.fromHtml("First Reminder at: " + t.format("%Y-%m-%d ") + "<b><font color='#F87217'>" + t.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
		} else {
			Time t = new Time(Time.getCurrentTimezone());
			t.set(setTimeMillis);
			t.minute += mainTimePicker.getCurrentMinute();
			t.hour += mainTimePicker.getCurrentHour();
			t.normalize(true);
			firstRemText.setText(Html.fromHtml("First Reminder at: " + t.format("%Y-%m-%d ") + "<b><font color='#7C390C'>" + t.format("%I:%M %P") + "</font></b>"), TextView.BufferType.SPANNABLE);
		}
		// Started on every resume, since onPause interrupts the countdown.
		restartMuteThread();
		// Both flags are cleared so the next user change and the next resume behave normally.
		suppressListeners = false;
		resultReceived = false;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		isStarted = true;
	}
}
