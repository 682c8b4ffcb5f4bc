/*
 * Holds one snapshot of a mute countdown, its remaining-time text and a step, and when run writes
 * it to the countdown's activity: the heading and text show the time while the step is above zero,
 * and the mute seekbar is moved to that step.
 */
package com.torderel.vibrationreminder;

class MuteCountdownUpdate implements Runnable
{
    final MuteCountdown countdown;
    final String timeText;
    final int imgStep;
    
    MuteCountdownUpdate(MuteCountdown countdown, final String timeText, final int imgStep) {

        this.countdown = countdown;
        this.timeText = timeText;
        this.imgStep = imgStep;
    }
    
    @Override
    public void run() {
        // The captured step is above 0 exactly while time remains, and agrees with timeText.
        if (this.imgStep > 0) {
            this.countdown.activity.muteHeading.setText("Mute - ");
            this.countdown.activity.muteText.setText(this.timeText);
        }
        else {
            this.countdown.activity.muteHeading.setText("Mute");
            this.countdown.activity.muteText.setText("");
        }
        //Update the seekbar without triggering its listener
        if (this.countdown.activity.muteSeekBar.getProgress() != this.imgStep) {
            this.countdown.activity.seekSuppressed = true;
            this.countdown.activity.muteSeekBar.setProgress(this.imgStep);
            // Cleared straight after, so later seekbar changes are no longer suppressed.
            this.countdown.activity.seekSuppressed = false;
        }
    }
}
