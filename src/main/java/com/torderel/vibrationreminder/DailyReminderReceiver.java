/*
 * Rebuilds the set of daily vibration reminder alarms each time a broadcast arrives. onReceive
 * copies the schedule and vibration settings from the intent extras into fields, cancels the
 * alarms numbered 1 to the passed-in count, then calls setDrAlarm. setDrAlarm steps from the start
 * time to the end time by the interval for each day, drops times that fall inside mute intervals,
 * and sets an exact wake-up alarm to AlarmReceiver for each remaining future time. The fields are
 * shared state, so onReceive must set alarmManager and alarmIntent before either scheduling method
 * runs.
 */
package com.torderel.vibrationreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class DailyReminderReceiver extends BroadcastReceiver {
	private AlarmManager alarmManager;
	private String vibType = "Short", muteIntervalText;
	private int vibStrength = 10;
	private long[] vibPattern;
	String remindText;
	
	int startHour = 9, startMinute = 0, endHour=10, endMinute = 0, intervalHours, intervalMinutes;
		
	int muteRangeSlots, muteIntervalCount;
	/**
	 * Holds pairs of start and end epoch milliseconds. The start of mute interval i on the n-th
	 * computed day is at index n*muteIntervalCount*2 + 2*i, and its end is in the next slot.
	 */
	long[] muteRanges;
	private String startAmPm="AM", endAmPm="PM";
	private int alarmCount = 0;
	private String logTag = "TAG_vibrationapp DailyreminderReceiver";
	Intent alarmIntent;

	private int overflowDay = 0;
	/**
	 * Set to -overflowDay in onReceive, so a range that runs past midnight is also scheduled from
	 * yesterday's start.
	 */
	private int firstDayOffset = 0;
	
	/**
	 * Builds the time on today's date shifted by dayOffset, using the 12-hour HOUR and AM_PM
	 * fields. HOUR only takes 0-11, so 12 is stored as 0, which gives midnight for 12 AM and noon
	 * for 12 PM. Any amPm other than "AM" is treated as PM.
	 */
	private long computeTimeMillis(int dayOffset, int hour, int minute, String amPm)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, dayOffset);
		
		if(hour==12)
			calendar.set(Calendar.HOUR, 0);
		else
			calendar.set(Calendar.HOUR, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		if(amPm.equals("AM"))
			calendar.set(Calendar.AM_PM, Calendar.AM);
		else
			calendar.set(Calendar.AM_PM, Calendar.PM);
		
		return calendar.getTimeInMillis();
	}
	
	// computes and saves the start and end dates of all the various intervals
	private void scheduleMuteIntervals(int startDay, int endDay)
	{
		// Each comma-separated entry is read by its first 12 characters as hh mm AM/PM hh mm
		// AM/PM, for example "1000PM0200AM" for 10:00 PM to 2:00 AM.
		if(!muteIntervalText.equals(""))
		{
			String[] muteIntervals = muteIntervalText.split(",");
			Log.i(logTag, " dbg 1115 muteIntervals cnt: " +muteIntervals.length );
			// This counts the days in startDay..endDay. For example, -1..1 gives 3 days, so 2
			// intervals need 3*2*2 = 12 slots.
			int days = endDay - startDay + 1;
			
			muteRangeSlots = days * (muteIntervals.length * 2);
			muteRanges = new long[muteRangeSlots ] ; // an interval and extra day for -1 day
			muteIntervalCount = muteIntervals.length;
			
			// day for loop
			int countDays = 0;
			for(int day = 0 + startDay; day <= endDay; day ++)
			{
				// intervals for loop
				for(int mIntervalNo = 0; mIntervalNo< muteIntervalCount; mIntervalNo++)
				{
					// parse each string from before
					String intText = muteIntervals[mIntervalNo].substring(0, 12);
					
					int startHour = Integer.parseInt(intText.substring(0, 2));
					int startMin = Integer.parseInt(intText.substring(2, 4));
					String startAMPM = intText.substring(4, 6);
					
					int endHour = Integer.parseInt(intText.substring(6, 8));
					int endMin = Integer.parseInt(intText.substring(8, 10));
					String endAMPM = intText.substring(10, 12);
					
					// convert to 24H format for comparison
					int start24H = (startAMPM.equals("PM"))?((startHour != 12)?(startHour + 12):startHour):((startHour == 12)?0:startHour);
					int end24H = (endAMPM.equals("PM"))?((endHour != 12)?(endHour + 12):endHour):((endHour == 12)?0:endHour);
					
					// whether mute interval should end on the next day
					boolean endOnNextDay = ((start24H == end24H && startMin >= endMin) || (start24H > end24H) )?true:false;

					// construct milliseconds and push both values into long[] muteRanges
					muteRanges[muteIntervalCount * countDays * 2  + (2 * mIntervalNo)] = computeTimeMillis(day, startHour, startMin, startAMPM);
					// An end at or before the start on the clock belongs to the next day. For 10
					// PM to 2 AM, 22 > 2, so the end is computed on day+1, and equal start and end
					// times give a full 24-hour mute.
					muteRanges[muteIntervalCount * countDays * 2  + (2 * mIntervalNo) + 1] = computeTimeMillis(endOnNextDay?(day+1):day, endHour, endMin, endAMPM);
					Log.i(logTag, " dbg 1115  mute intervals - cnt: " + (muteIntervalCount * countDays * 2 + (2 * mIntervalNo)) + " muteRangeMilli st "+muteRanges[muteIntervalCount * countDays * 2 + (2 * mIntervalNo)] + "muteRangeMilli ed " + muteRanges[muteIntervalCount * countDays * 2 + (2 * mIntervalNo) +1] );				
				}
				// countDays is the zero-based position of day in the range, and it is used for the
				// array index because day itself can be negative. With 2 intervals, the second
				// interval on the second day (countDays 1) goes to slots 6 and 7.
				countDays++;
			}
		}
		else
		{
			muteRanges = null;
			muteIntervalCount = 0;
		}
	}
	
	// Compares the given alarm time with the pre-computed mute time intervals
	private boolean isOutsideMuteInterval(long alarmTimeInMilli)
	{
		boolean  outsideMuteInterval = true; // returned value
		// Every pair is checked, with both ends widened by 100 ms and inclusive, so an alarm
		// exactly at a mute start or end counts as muted. One matching pair is enough to return
		// false.
		for(int slot = 0; slot < muteRangeSlots/2; slot++)
		{
			if(alarmTimeInMilli >= (muteRanges[2 * slot] -100) && alarmTimeInMilli <= (muteRanges[(2 * slot) + 1] +100) ){
				outsideMuteInterval = false;
				Log.i(logTag, " dbg 1115 alarm inside mute interval skipped alarmTimeInMilli: " + alarmTimeInMilli +  "muteRangeMilli st "+muteRanges[2 * slot] + "muteRangeMilli ed " + muteRanges[(2 * slot) +1] );
			}
		}
				
		return outsideMuteInterval;
	}
	
	private void cancelDrAlarms(Context context)
	{
		/* Cancel previously scheduled alarms before scheduling a new set */
		int index;
		Log.i(logTag," dbg cancelDRAlarm called in "+ logTag);
		// The PendingIntents are rebuilt with the same target class and the same request codes
		// 1..alarmCount that setDrAlarm used. Intent matching ignores extras, so these match the
		// scheduled ones, and both the alarm and the PendingIntent are cancelled.
		Intent cancelIntent = new Intent(context, AlarmReceiver.class);
		for(index = 1; index <= alarmCount; index++)
		{
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index, cancelIntent, 0);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		System.out.println("0630 dbg cancelled dr alarm  cnt:"+ alarmCount);
		Log.i(logTag," dbg DR alarm cancelled - count  " + alarmCount);
		
	}

	public void setDrAlarm(Context context)
    {
		Log.i(logTag," dbg setDRAlarm called in "+ logTag);
		
		Bundle e=new Bundle();
		e.putString("vibtype",vibType);
		e.putLongArray("vibpattern", vibPattern);
		e.putString("remind", remindText);
		e.putInt("vibStrength", vibStrength);
		alarmIntent.putExtras(e);
		
		// A start before 6 AM makes the day loop also cover tomorrow, so tomorrow's early
		// reminders are set ahead of time.
		int endOnNextDay = (startHour < 6 && startAmPm.equals("AM" ))?1:0 ;
		alarmCount = 0;				
		// Mute intervals are built for every day an alarm can fall on, and the day before, whose
		// interval can run past midnight into the first day.
		scheduleMuteIntervals(firstDayOffset - 1, endOnNextDay + overflowDay);
		
		long timeInMilli = System.currentTimeMillis();
		// Days run from firstDayOffset to endOnNextDay, and each day's end time is placed
		// overflowDay days later. For example, overflowDay 1 with 8 PM to 2 AM covers yesterday 8
		// PM to today 2 AM and today 8 PM to tomorrow 2 AM.
		for(int day = 0 + firstDayOffset; day <= endOnNextDay; day ++)
		{
			long  firstAlarmTimeInMilli  = computeTimeMillis(day, startHour, startMinute, startAmPm);
			long endTimeInMilli = computeTimeMillis(day + overflowDay, endHour, endMinute, endAmPm);
			// The first alarm is at the start time, and this is the second one. The interval is
			// added as int milliseconds, so 1 h 30 min adds 5,400,000.
			long alarmTimeInMilli = firstAlarmTimeInMilli + (intervalHours * 60 * 60 * 1000 + intervalMinutes * 60 * 1000);
			
			if(isOutsideMuteInterval(firstAlarmTimeInMilli)) {
				// alarmCount also counts past times that are not scheduled. Each non-muted slot
				// therefore keeps a request code in 1..alarmCount, and a later cancelDrAlarms
				// given this count covers every code used.
				alarmCount++;
				
				// set only future alarms | skip past alarms
				if(timeInMilli < firstAlarmTimeInMilli)
				{
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCount, alarmIntent, 0);
				// From Marshmallow on, setExactAndAllowWhileIdle lets the alarm fire during Doze.
				// From KitKat on, plain set is inexact, so setExact is used to keep the exact
				// time.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstAlarmTimeInMilli, pendingIntent);
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstAlarmTimeInMilli, pendingIntent);
				else
					alarmManager.set(AlarmManager.RTC_WAKEUP, firstAlarmTimeInMilli, pendingIntent);
				System.out.println("0630 dbg first vib at :" + firstAlarmTimeInMilli);
				}
			}
			
			int alarmNo = 2;
			// Times step by the interval until they pass the end time, so an alarm can fall
			// exactly on the end time.
			while(alarmTimeInMilli <= endTimeInMilli)
			{
				if(isOutsideMuteInterval(alarmTimeInMilli)) {
					alarmCount++;
					// set only future alarms | skip past alarms
					if(timeInMilli < alarmTimeInMilli)
					{
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCount, alarmIntent, 0);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeInMilli, pendingIntent);
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeInMilli, pendingIntent);
					else
						alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeInMilli, pendingIntent);
					System.out.println("0630 dbg vib("+alarmNo+ ") at :" + alarmTimeInMilli);
					}
				}
				alarmTimeInMilli = alarmTimeInMilli + (intervalHours * 60 * 60 * 1000 + intervalMinutes * 60 * 1000);
				alarmNo++;
			}
		}
		Toast.makeText(context, "Daily reminder set. Total alarm count:" + alarmCount, Toast.LENGTH_LONG).show();
		System.out.println("0630 dbg DR alarm set - count  " + alarmCount);
		Log.i(logTag," dbg DR alarm set - count  " + alarmCount);
	}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(logTag," dbg onReceive called in "+ logTag);
			
			// extras are added to this alarmIntent in setDrAlarm
			alarmIntent = new Intent(context, AlarmReceiver.class);
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Bundle e=intent.getExtras();
			vibType = e.getString("vibtype", "Short");
			vibStrength = e.getInt("vibStrength");
			vibPattern = e.getLongArray("vibpattern");
			remindText = e.getString("remind");
			startHour = e.getInt("actTimeRangeStHr");
			startMinute = e.getInt("actTimeRangeStMin");
			endHour = e.getInt("actTimeRangeEdHr");
			endMinute = e.getInt("actTimeRangeEdMin");
			startAmPm = e.getString("actTimeRangeStAMPM");
			endAmPm = e.getString("actTimeRangeEdAMPM");
			intervalHours = e.getInt("drIntervalHR");
			intervalMinutes = e.getInt("drIntervalMin");
			// drAlarmCnt tells cancelDrAlarms how many request codes the previous run used. It
			// must be read before cancelDrAlarms runs, because setDrAlarm resets the count.
			alarmCount = e.getInt("drAlarmCnt");
			
			overflowDay = e.getInt("overFlowDay", 0);
			muteIntervalText = e.getString("muteIntText", "");
			
			// scheduling starts this many days before today when the range overflows into the next day
			firstDayOffset = ((-1) * overflowDay);
			
			Log.i(logTag,"DR onReceive overFlowDay: " + overflowDay);
			
			/* Cancel previously scheduled alarms before scheduling a new set */
			cancelDrAlarms(context);

			System.out.println("0821 DR onreceive ended ");
			
			// This call must follow cancelDrAlarms, because it resets alarmCount to 0 and reuses
			// request codes starting from 1.
			setDrAlarm(context);
			Log.i(logTag, "DR onReceive ended successfully daily reminder set. cnt: " + alarmCount);
		}
}
