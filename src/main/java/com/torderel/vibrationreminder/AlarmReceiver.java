/*
 * Handles one reminder alarm broadcast. It first checks the mute window saved in the
 * "vibremindsave" preferences and does nothing if that window is still running. Otherwise it reads
 * the reminder extras from the intent, shows the reminder text as a toast and vibrates once. The
 * vibration is the intent's own pattern for type "Custom", or a fixed single buzz for "Long" or
 * "Short". From API 26 on it goes through VibrationEffect with alarm audio attributes; below that
 * it uses the older pattern call.
 */
package com.torderel.vibrationreminder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver
{

    private String logTag = "TAG_sampledev AlarmReceiver";
    private SharedPreferences prefs;
    private final Handler handler = new Handler();
    private Toast toast;
    private long vibDurationMilli = 5000;
    private long currentTimeMilli, muteSetTimeMilli, muteDurationMilli;
    private int vibStrength;

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive( Context context, Intent intent )
    {
        System.out.println("0821  dev alarmreceiver onreceived started");

          Log.i(logTag, " dev onreceive started");

          prefs = context.getSharedPreferences( "vibremindsave", Context.MODE_PRIVATE );
          muteSetTimeMilli = prefs.getLong( "muteSetTimeInMilli", 0 );
          muteDurationMilli = prefs.getLong( "muteTimeInMilli", 0 );
          currentTimeMilli = System.currentTimeMillis();

          // The mute window starts at muteSetTimeInMilli, lasts muteTimeInMilli and includes its
          // end: set at 1,000,000 with 600,000, it skips every alarm up to 1,600,000. With both
          // keys absent, the defaults 0 and 0 end the window at the epoch, so no alarm is skipped.
          if (currentTimeMilli <= (muteSetTimeMilli + muteDurationMilli))
          {
             // skip the alarm if muted
             Log.i(logTag, "Inside mute period, alarm skipped");
          }
        else {

              Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

              // The extras vibtype, vibpattern and remind are expected to be present, since they
              // are dereferenced below with no null check.
              Bundle bundle = intent.getExtras();
              String vibType = bundle.getString("vibtype");
              vibStrength = bundle.getInt("vibStrength");

              System.out.println("1211 alarreceiver  vibtype" + vibType+vibStrength);


              long[] vibPattern = bundle.getLongArray("vibpattern");
              String remindText = bundle.getString("remind");


              // Reset before summing, because the field starts at 5000; the pattern
              // {0,500,300,400} sums to 1200 ms.
              vibDurationMilli = 0;
              for (int i = 0; i < vibPattern.length; i++) {

                  vibDurationMilli += vibPattern[i];
                  System.out.print(" " + vibPattern[i]);

              }
              //If vibDurationMilli computed to be 0 due to whatever reason, which should never happen:[0,0,0,0], default vibration milli duration will be used
              if (vibDurationMilli == 0)
                  vibDurationMilli = 5000;

              //if no remindText input, use "reminder" as default remindText
              if (remindText.equals(""))
                  remindText = "Vibration reminder";

              // The toast appears before the vibration and for any vibType, so a type other than
              // Custom, Long or Short gets the toast and no vibration.
              toast = Toast.makeText(context, remindText, Toast.LENGTH_LONG);
              toast.show();

              if (vibType.equals("Custom")) {
                  // Only the Custom branch catches exceptions; any exception from building or
                  // playing the pattern is answered with a plain fallback toast instead of a
                  // vibration.
                  try {

                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                          // USAGE_ALARM tags the vibration as alarm usage for the system, and the
                          // same attributes are built in each branch below.
                          AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                  .setUsage(AudioAttributes.USAGE_ALARM)
                                  .build();

                          v.vibrate(VibrationEffect.createWaveform(vibPattern, -1), audioAttributes);
                      } else {
                          v.vibrate(vibPattern, -1); //  -1 means vibrate alarm only once
                      }
                  } catch (Exception e) {
                      Toast.makeText(context, "Vibration reminder", Toast.LENGTH_LONG).show();
                  }

              } else if (vibType.equals("Long")) {
                  // Timings alternate off and on: wait 0, vibrate 3000 ms, pause 100, vibrate 0,
                  // so the effect is one 3 s buzz.
                  long[] pattern = new long[]{0, 3000, 100, 0};

                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                      v.vibrate(pattern, -1); //  -1 means vibrate alarm only once
                  } else {

                      AudioAttributes audioAttributes = new AudioAttributes.Builder()
                              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                              .setUsage(AudioAttributes.USAGE_ALARM)
                              .build();

                      v.vibrate(VibrationEffect.createWaveform(pattern, -1), audioAttributes);
                  }

              } else if (vibType.equals("Short")) {

                  // Same shape as the Long pattern, with a 1500 ms buzz.
                  long[] pattern = new long[]{0, 1500, 100, 0};

                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                      v.vibrate(pattern, -1); //  -1 means vibrate alarm only once
                  } else {

                      AudioAttributes audioAttributes = new AudioAttributes.Builder()
                              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                              .setUsage(AudioAttributes.USAGE_ALARM)
                              .build();

                      v.vibrate(VibrationEffect.createWaveform(pattern, -1), audioAttributes);
                  }
              }

              System.out.println("0821 dev alarmreceiver onreceive ended ");
          }

                Log.i(logTag, " dev onrecieve ended");


    }
    // end onReceive

}
