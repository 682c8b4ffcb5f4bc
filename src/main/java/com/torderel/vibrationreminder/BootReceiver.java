/*
 * Rebuilds the reminder schedule after the device restarts. onReceive loads every setting from the
 * "vibremindsave" preferences into the fields and, for a boot-completed broadcast, cancels the
 * alarms registered earlier. It then schedules fresh one-shot alarms to AlarmReceiver across the
 * active range and registers a daily repeating alarm to DailyReminderReceiver carrying the same
 * settings. The methods share state through the fields, so order matters: cancelling uses the
 * saved alarmCount, setDailyAlarms recounts it, and the repeating alarm passes the new count on.
 */
package com.torderel.vibrationreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * Request codes 1..alarmCount belong to alarm PendingIntents; the count includes slots whose
     * time had already passed, so cancelling by this range reaches every code handed out.
     */
    private int alarmCount=0;
    private int activeStartHour =9, activeEndHour =10, intervalHours;
    private int activeStartMinute =0, activeEndMinute =0, intervalMinutes;
    private String vibType ="Short", patternString;
    private long[] vibPattern;
    String reminderText;
    private int vibStrength=10, overflowDays, firstDayOffset;
    private String activeStartAmPm ="AM", activeEndAmPm ="PM", muteIntervalText;
    private SharedPreferences prefs;
    Intent alarmIntent;
    private AlarmManager alarmManager;
    private String logTag = "TAG_sampledev BootReceiver";
    int muteIntervalCount;
    long[] muteTimestamps;
    int muteRangeCount;

    /**
     * Builds the epoch time for today plus offset days at a 12-hour clock time, using
     * Calendar.HOUR, which takes 0-11 within the half day set by AM_PM. For example, 9 PM sets
     * HOUR 9 and PM, giving 21:00; 12 AM sets HOUR 0 and AM, giving 00:00; 12 PM sets HOUR 0 and
     * PM, giving 12:00. Seconds and milliseconds are zeroed, so equal inputs give equal times.
     */
    private long computeTimeMillis(int offset, int hourOfDay, int minute, String amPm)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add( Calendar.DATE, offset);
        // set the hour 0-11 within the AM/PM half
        if( hourOfDay == 12 )// 12 o'clock is hour 0 of its half day
        {
            calendar.set( Calendar.HOUR, 0 );
        }
        else
        {
            calendar.set( Calendar.HOUR, hourOfDay );
        }

        calendar.set( Calendar.MINUTE, minute);
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        // if selected time is AM i.g. 12.00AM(00:00) -> 00:00   10.00AM -> 10:00
        if ( amPm.equals( "AM" ) ){
            calendar.set( Calendar.AM_PM, Calendar.AM ); }
        else // if selected time is PM i.g. 12.00PM (12:00)  ->   12:00
        {
            calendar.set( Calendar.AM_PM, Calendar.PM );}
        return calendar.getTimeInMillis();
    }

    /**
     * Expands muteIntervalText into start/end timestamp pairs for each day offset from
     * firstDayOffset to lastDayOffset, filling muteTimestamps and muteRangeCount for
     * isOutsideMute. Each comma-separated entry is read as a code hhmmAPhhmmAP, e.g. 1000PM0630AM
     * for 10:00 PM to 6:30 AM.
     */
    private void scheduleMuteIntervals(int firstDayOffset, int lastDayOffset)
    {
        if(!muteIntervalText.equals("")) // if muting is enabled
        {
            String[] muteIntervals = muteIntervalText.split(",");
            Log.i(logTag, " dev 1115 muteIntervals cnt: "+muteIntervals.length);
            // E.g. 2 entries with offsets -1..1 give 3 days × 2 × 2 = 12 slots.
            int muteIntervalDays=lastDayOffset-firstDayOffset+1;// number of days covered by the mute intervals
            muteRangeCount=muteIntervals.length*2;
            muteRangeCount*=muteIntervalDays;
            muteTimestamps = new long[muteRangeCount];// a start and an end per interval and day
            muteIntervalCount =muteIntervals.length ;
            int muteDayOffset=0;

            for(int offset=firstDayOffset + 0;offset<=lastDayOffset;offset++)
            {
                for (int i=0;i< muteIntervalCount;i++)
                {
                    // Each entry needs at least 12 characters, with digits at positions 0-3 and
                    // 6-9; a shorter entry makes substring throw and a non-digit makes parseInt
                    // throw. Characters after the twelfth are ignored.
                    String muteIn=muteIntervals[i].substring(0,12);
                    int muteStHr=Integer.parseInt(muteIn.substring(0,2));
                    int muteStMin=Integer.parseInt(muteIn.substring(2,4));
                    String muteStAPM=muteIn.substring(4,6);
                    int muteEdHr=Integer.parseInt(muteIn.substring(6,8));
                    int muteEdMin=Integer.parseInt(muteIn.substring(8,10));
                    String muteEdAPM=muteIn.substring(10,12);

                    // The 24-hour conversion only feeds the cross-day test below; the stored
                    // timestamps are built from the raw 12-hour fields through computeTimeMillis.
                    if(muteStAPM.equals("PM"))
                    {
                        if(muteStHr!=12)//12.00PM -> hr12 else->hr24
                        {
                            muteStHr+=12;
                        }
                    }
                    else
                    {
                        if(muteStHr==12)//12.00AM -> hr0
                        {
                            muteStHr=0;
                        }
                    }

                    if(muteEdAPM.equals("PM"))
                    {
                        if(muteEdHr!=12)//12.00PM -> hr12 else->hr24
                        {
                            muteEdHr+=12;
                        }
                    }
                    else
                    {
                        if(muteEdHr==12)//12.00AM -> hr0
                        {
                            muteEdHr=0;
                        }
                    }

                    int endDayOffset=0;
                    // The end falls on the next day when it is not later than the start. For
                    // 1000PM0630AM, 22 > 6, so the interval ends at 6:30 the next day. An equal
                    // start and end, such as 0900AM0900AM, also counts as crossing and gives a
                    // 24-hour window.
                    if( muteStHr==muteEdHr ?muteStMin>=muteEdMin:muteStHr>muteEdHr) // cross day
                    {
                        endDayOffset =1;
                    }

                    // The slot index is muteIntervalCount*muteDayOffset*2 + i*2, with
                    // muteDayOffset counting days from 0 whatever offset starts at. With 2
                    // entries, the second entry on the second day writes its start at index 6 and
                    // its end at index 7.
                    muteTimestamps[muteIntervalCount*muteDayOffset*2+(i*2)]= computeTimeMillis(offset,Integer.parseInt(muteIn.substring(0,2)) ,Integer.parseInt(muteIn.substring(2,4)) ,muteIn.substring(4,6) );
                    muteTimestamps[muteIntervalCount*muteDayOffset*2+(i*2)+1]= computeTimeMillis(offset+endDayOffset,Integer.parseInt(muteIn.substring(6,8)),Integer.parseInt(muteIn.substring(8,10)) ,muteIn.substring(10,12) );
                    Log.i(logTag, " dev 1115  mute intervals - cnt: "+(muteIntervalCount*muteDayOffset*2+(i*2))+ " muteRangeMilli st "+muteTimestamps[muteIntervalCount*muteDayOffset*2+(i*2)]+"muteRangeMilli ed "+muteTimestamps[muteIntervalCount*muteDayOffset*2+(i*2)+1]);
                }
                muteDayOffset++;

            }


        }
        else //if muting disabled
        {
            muteTimestamps=null;
            muteIntervalCount=0;
       }
    }

    /**
     * Returns true unless the time lies inside some mute pair widened by 100 ms on each side, with
     * both ends inclusive. For a pair 1000 to 5000, times 900 through 5100 count as muted and 899
     * does not. Every pair is checked with no early exit, reading muteRangeCount/2 pairs, so
     * scheduleMuteIntervals must have run first.
     */
    private boolean isOutsideMute(long timeToCompare)
    {

        boolean inside=false;
        for (int i=0;i< muteRangeCount/2  ;i++)
        {
            // use <> to find alarm NOT to schedule  rather than finding alarm to schedule
            if ( !(timeToCompare < (muteTimestamps[i * 2] - 100) || timeToCompare > (muteTimestamps[i * 2 + 1] + 100)) )
            {
                Log.i(logTag, " dev 1115 alarm inside mute interval skipped alarmTimeInMilli: " + timeToCompare + "muteRangeMilli st " + muteTimestamps[i * 2] + "muteRangeMilli ed " + muteTimestamps[i * 2 + 1]);

                inside =true;
            }

        }

        return !inside;
    }

    /**
     * Recreates the PendingIntents from the last scheduling run and cancels each one both in
     * AlarmManager and on the PendingIntent itself. The rebuilt intents carry no extras and still
     * match, because PendingIntent lookup compares action, data, type, component and categories
     * but not extras. The request code must match too, which is why codes 1..alarmCount and 9999
     * are covered.
     */
    private void cancelDailyAlarms(Context context )
    {
        System.out.println("0821 dev cancel dralarm boot completed started ");
        Log.i(logTag, " dev cancelDRAlarm called in "+ logTag);

        PendingIntent pendingIntent;
        Intent intent = new Intent( context, AlarmReceiver.class );
        //cancel the daily repeating reminders
        for( int i =1;i<= alarmCount;i++)//if alarmcount is 0 , no task for this loop
        {
            pendingIntent= PendingIntent.getBroadcast( context, i, intent, 0 );
            alarmManager.cancel( pendingIntent);
            pendingIntent.cancel();

        }

        //Cancel daily alarm to set a new one next day
        intent = new Intent( context, DailyReminderReceiver.class );
        // Request code 9999 is the one setDailyRepeatingAlarm uses, kept apart from the
        // 1..alarmCount codes.
        pendingIntent = PendingIntent.getBroadcast( context, 9999, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        alarmManager.cancel( pendingIntent);
        pendingIntent.cancel();

        System.out.println("0630 dev cancelled dr alarm  cnt:"+alarmCount);
        Log.i(logTag,  "BR onReceive - cancelled dr alarm  cnt:"+alarmCount);

    }

    /**
     * Registers a repeating wake-up alarm to DailyReminderReceiver, first at 00:52:15 tomorrow and
     * then every INTERVAL_DAY, carrying all schedule settings under the same keys as the
     * preferences. It reads alarmCount, so calling it after setDailyAlarms passes on the newly
     * computed count.
     */
    private void setDailyRepeatingAlarm(Context context )
    {

        Log.i(logTag, " dev setDRRepeatingAlarm called in "+ logTag);
        System.out.println("0821 dev set dr repeat alarm boot completed started ");
        // use calendar to set repeating reminder start time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);

        // Set time to 00:52:15
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 52);
        // MILLISECOND is not set, so it keeps the current time's value within that second.
        calendar.set( Calendar.SECOND, 15);

        // Set DailyAlarm with Intent to DailyReminderReceiver
        Intent intent = new Intent( context, DailyReminderReceiver.class );
        Bundle bundle = new Bundle();
        bundle.putString( "vibtype",vibType);
        bundle.putLongArray("vibpattern", vibPattern);// wave pattern
        bundle.putString( "remind", reminderText );
        bundle.putInt("vibStrength", vibStrength);
        bundle.putInt("actTimeRangeStHr", activeStartHour);
        bundle.putInt("actTimeRangeStMin", activeStartMinute);
        bundle.putInt("actTimeRangeEdHr", activeEndHour);
        bundle.putInt("actTimeRangeEdMin", activeEndMinute);
        bundle.putString( "actTimeRangeStAMPM", activeStartAmPm );
        bundle.putString("actTimeRangeEdAMPM", activeEndAmPm);
        bundle.putInt("drIntervalHR",intervalHours);
        bundle.putInt("drIntervalMin",intervalMinutes);
        bundle.putInt("drAlarmCnt",alarmCount);
        bundle.putInt("overFlowDay",overflowDays);
        bundle.putString("muteIntText", muteIntervalText);
        intent.putExtras( bundle );


        // Set DRA with Intent to DailyReminderReceiver
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 9999, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent );

        Log.i(logTag,  "BR onReceive - set repeating alarm ended ");
    }

    /**
     * Schedules one-shot exact alarms to AlarmReceiver for each day offset from firstDayOffset to
     * daysToGenerate. Each day gets an alarm at the active start time, then one every interval up
     * to and including the active end time, which lies overflowDays days after its start day.
     * Alarms inside a mute pair are skipped and not counted; alarms already past are counted but
     * not set, so each non-muted slot owns request code alarmCount.
     */
    public void setDailyAlarms(Context context )
    {

        Log.i(logTag, " dev setDRAlarm called in "+ logTag);
        System.out.println("0821 dev setdralarm boot completed started ");

        Bundle bundle = new Bundle();
        bundle.putString( "vibtype",vibType);
        bundle.putLongArray("vibpattern", vibPattern);// wave pattern
        bundle.putString( "remind", reminderText );
        bundle.putInt("vibStrength",vibStrength);
        alarmIntent.putExtras( bundle );

        int daysToGenerate;
        // A start before 6 AM also schedules tomorrow's run. An hour stored as 12 with AM fails
        // the < 6 test, so it schedules today only.
        if(activeStartHour <6&&activeStartAmPm.equals("AM"))
        {
            daysToGenerate=1;
        }
        else
        {
            daysToGenerate=0;
        }

        alarmCount=0; // reset the alarm count before scheduling


        // Mute intervals cover every day an alarm can fall on, and the day before, whose
        // interval can run past midnight into the first day.
        scheduleMuteIntervals(firstDayOffset-1,daysToGenerate+overflowDays);

        long currentTime = System.currentTimeMillis();

        // Example with overflowDays 1, start 10 PM and end 2 AM: offsets -1 and 0 run. Offset -1
        // covers yesterday 22:00 to today 02:00, so the alarms still remaining after a reboot past
        // midnight are set.
        for(int offset=firstDayOffset + 0;offset<=daysToGenerate;offset++)
        {

            // set start on alarm
            long firstAlarmMillis = computeTimeMillis(offset,activeStartHour, activeStartMinute, activeStartAmPm);

            // set on stop alarm
            long activeEndMillis = computeTimeMillis(offset+overflowDays, activeEndHour, activeEndMinute, activeEndAmPm);


            // count start at 1 for first every
            int alarmNo = 2;

            //  create the sequence of alarm times and setExactAlarm to trigger
            long nextAlarmMillis= firstAlarmMillis + intervalHours *3600000 +intervalMinutes*60000;

            if(!isOutsideMute(firstAlarmMillis))
            {
                // inside mute period, skip.
            }
            else
            {

                alarmCount++;
                // need to skip those alarms before current time
                if (currentTime < firstAlarmMillis)
                {
                    // alarmIntent and its extras are shared by all alarms; the distinct request
                    // code alarmCount is what keeps each PendingIntent separate.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCount, alarmIntent, 0);

                    // setExactAndAllowWhileIdle from API 23 can fire during Doze, and setExact
                    // covers API 19-22. Before API 19, plain set is already exact.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstAlarmMillis, pendingIntent);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstAlarmMillis, pendingIntent);
                    }
                    else
                    {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, firstAlarmMillis, pendingIntent);
                    }


                    System.out.println("0630 dev first vib at :" + firstAlarmMillis);

                }
            }


            // Needs a positive interval. With both intervalHours and intervalMinutes at 0,
            // nextAlarmMillis never advances.
            while (nextAlarmMillis<=activeEndMillis)
            {

                if(!isOutsideMute(nextAlarmMillis))
                {
                    // inside mute period, skip.
                }
                else
                {
                    // The count goes up before the past-time check, so request codes stay aligned
                    // with the range that cancelDailyAlarms later walks.
                    alarmCount++;
                    if (currentTime < nextAlarmMillis) //ignore past alarm
                    {

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCount, alarmIntent, 0);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmMillis, pendingIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmMillis, pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmMillis, pendingIntent);
                        }


                        System.out.println("0630 dev vib(" + alarmNo + ") at :" + nextAlarmMillis);

                    }
                }
                nextAlarmMillis=nextAlarmMillis + intervalHours *3600000 +intervalMinutes*60000;
                alarmNo++;

            }

        }

        System.out.println("0630 dev DR alarm set - count  "+alarmCount);
        Log.i(logTag, "BR onreceive - DR alarm set - count  "+alarmCount);

    }


    /**
     * Loads the settings with defaults for missing keys, then acts only on ACTION_BOOT_COMPLETED.
     * Any other action only reads the preferences and shows the first toast.
     */
    @Override
    public void onReceive( Context context, Intent intent )
    {

        Log.i(logTag, " dev onReceive called in "+ logTag);

        System.out.println("0821 dev onreceive boot completed started ");
        prefs = context.getSharedPreferences( "vibremindsave", Context.MODE_PRIVATE );

        reminderText = prefs.getString( "etRmd", "Vibration Reminder" );
        vibType = prefs.getString( "tvVibPat", "Short" );
        Toast.makeText(context, "Vibration reminder: Device rebooted. Resetting alarms. "+vibType, Toast.LENGTH_LONG).show();
        patternString = prefs.getString( "patternVibStr", "0,500,300,400" );
        // Parses the saved pattern, so "0, 500 ,300" becomes {0, 500, 300} after trimming. Only
        // the last element gets the empty-to-0 substitution; an empty middle element, as in
        // "0,,300", makes Long.valueOf throw.
        String[] items = patternString.split(",");
        vibPattern = new long[items.length];

        for (int i = 0; i < items.length; i++)
        {
            items[i]=(items[i]).trim();
            if(i==items.length-1)//last element is trimmed to be ""  [0,500,300,]
            {
                if(items[i].equals("")){items[i]=("0");}     //parsing an empty string throws NumberFormatException
            }
            vibPattern[i]=Long.valueOf(items[i]);
        }
        vibStrength = prefs.getInt("vibStrength", 10);

        activeStartHour = prefs.getInt( "actTimeRangeStHr", 9 );
        activeStartMinute =prefs.getInt( "actTimeRangeStMin", 0 );
        activeEndHour = prefs.getInt( "actTimeRangeEdHr", 11);
        activeEndMinute= prefs.getInt( "actTimeRangeEdMin", 0 );
        activeStartAmPm = prefs.getString( "actTimeRangeStAMPM", "AM" );
        activeEndAmPm = prefs.getString( "actTimeRangeEdAMPM", "PM" );
        // This is the saved count from the last scheduling run, which cancelDailyAlarms needs
        // before setDailyAlarms resets it.
        alarmCount=prefs.getInt("drAlarmCnt",0);


        intervalHours =prefs.getInt( "drIntervalHR", 1 );// keep 1 hr in case not set
        intervalMinutes =prefs.getInt( "drIntervalMin", 0 );
        overflowDays=prefs.getInt( "overFlowDay",0 );
        muteIntervalText=prefs.getString("muteIntText","");
        // With overflowDays 1 the first offset is -1, so a range that began yesterday and runs
        // past midnight still gets its remaining alarms.
        firstDayOffset=overflowDays*-1;// used as the first day to generate initial alarms

        alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarmIntent = new Intent( context, AlarmReceiver.class );

        Log.i(logTag, "BR onReceive overFlowDay: "+ overflowDays );

        //If the device has rebooted, we want the alarm to restart
        if (intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED ))
        {
            System.out.println("dev device rebooted.. resetting alarm");
            Log.i( logTag,"BR onReceive device rebooted ");
            // Cancel first, while alarmCount still holds the saved count. Then reschedule, and
            // register the repeating alarm last so it carries the new count.
            cancelDailyAlarms(context);
            setDailyAlarms(context);
            setDailyRepeatingAlarm(context);

            Toast.makeText(context, "Vibration reminder: Reminders reset. Total alarm count:"+alarmCount, Toast.LENGTH_LONG).show();
        }

        System.out.println("0821 dev bootreceiver  onreceive ended ");


    }// end onReceive

}
