package com.torderel.vibrationreminder;

import android.widget.TextView;

/**
 * Runs on the UI thread with one snapshot from the countdown thread. It shows the remaining time
 * while mute is active and clears the text once it ends.
 */
class MainActivity$14$1 implements Runnable
{
    final /* synthetic */ MainActivity$14 this$1;
    final /* synthetic */ String val$timeText;
    final /* synthetic */ int val$imgStep;
    
    MainActivity$14$1(MainActivity$14 mainActivity$14, final String val$timeText, final int val$imgStep) {

        this.this$1 = mainActivity$14;
        this.val$timeText = val$timeText;
        this.val$imgStep = val$imgStep;
    }
    
    @Override
    public void run() {
        // The captured step is above 0 exactly while time remains, and agrees with val$timeText.
        if (this.val$imgStep > 0) {
            this.this$1.this$0.muteHeading.setText("Mute - ");
            this.this$1.this$0.muteText.setText(this.val$timeText);
        }
        else {
            this.this$1.this$0.muteHeading.setText("Mute");
            this.this$1.this$0.muteText.setText("");
        }
        //Update the seekbar without triggering its listener
        if (this.this$1.this$0.muteSeekBar.getProgress() != this.val$imgStep) {
            this.this$1.this$0.seekSuppressed = true;
            this.this$1.this$0.muteSeekBar.setProgress(this.val$imgStep);
            this.this$1.this$0.seekSuppressed = false;
        }
    }
}
