/*
 * Counts down the activity's mute period on a background thread, but only if the vibration toggle
 * is checked when the thread starts. Once per second it recomputes the remaining time from the
 * activity's muteSetTime and muteDuration, formats it as HH:MM:SS, picks a step from 0 to 5, and
 * posts both to the UI thread through MuteCountdownUpdate.
 */
package com.torderel.vibrationreminder;

import java.util.concurrent.TimeUnit;

class MuteCountdown extends Thread
{
    long currentTime;
    long remainingMillis;
    final MainActivity activity;
    
    MuteCountdown(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        try {
            if (this.activity.vibToggle.isChecked()) {
                int muteEnded = 0;
                while (muteEnded == 0) {
                    this.currentTime = System.currentTimeMillis();
                    // Goes to zero or below once the mute period has passed.
                    this.remainingMillis = this.activity.muteSetTime + this.activity.muteDuration - this.currentTime;
                    long totalRemHrs = 0L;
                    long totalRemMins = 0L;
                    long totalRemSecs = 0L;
                    if (this.remainingMillis > 0L) {
                        totalRemHrs = TimeUnit.MILLISECONDS.toHours(this.remainingMillis);
                        // Keeps only the minutes within the current hour, e.g. 5,430,000 ms gives
                        // 90 - 60 = 30 minutes; seconds likewise give 5430 - 5400 = 30, so
                        // "01:30:30".
                        totalRemMins = TimeUnit.MILLISECONDS.toMinutes(this.remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this.remainingMillis));
                        totalRemSecs = TimeUnit.MILLISECONDS.toSeconds(this.remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this.remainingMillis));
                    }
                    else {
                        // This pass still posts "00:00:00" with step 0 before the loop exits.
                        muteEnded = 1;
                    }
                    //Seekbar step for the remaining mute time
                    int imgStep;
                    if (this.remainingMillis > 0L) {
                        // Thresholds are 4 h, 2 h, 1 h and 30 min, so 5,430,000 ms gives step 3.
                        if (this.remainingMillis > 14400000L) {
                            imgStep = 5;
                        }
                        else if (this.remainingMillis > 7200000L) {
                            imgStep = 4;
                        }
                        else if (this.remainingMillis > 3600000L) {
                            imgStep = 3;
                        }
                        else if (this.remainingMillis > 1800000L) {
                            imgStep = 2;
                        }
                        else {
                            imgStep = 1;
                        }
                    }
                    else {
                        imgStep = 0;
                    }
                    final String timeText = String.format("%02d", totalRemHrs) + ":" + String.format("%02d", totalRemMins) + ":" + String.format("%02d", totalRemSecs);
                    this.activity.runOnUiThread(new MuteCountdownUpdate(this, timeText, imgStep));
                    // An interrupt here ends the thread quietly through the catch.
                    sleep(1000L);
                }
            }
        }
        catch (InterruptedException ex) {}
    }
}
