/*
 * Screen for choosing a Short, Long or Custom vibration pattern and a strength, started with the
 * extras "etPat", "input" and "vibStrength". It reports back through the extras "result", "etPat"
 * and "vibStrength". Short and Long clicks finish at once. Custom starts the VIBPAT action for a
 * result and finishes or stays depending on what that screen returns. Back returns the mode the
 * screen was launched with, along with the current strength.
 */
package com.torderel.vibrationreminder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

//Vibration pattern select activity file

public class VibSelect extends BaseActivity {

    private EditText patternInput;
    private RadioButton longButton, shortButton, customButton;
    private int vibStrength;
    private TextView strengthSetting;
    /**
     * Holds the launch "input" value and is never changed by radio clicks, so the back press and
     * the cancel path restore or report the original mode.
     */
    private String mode;
    private String logTag = "TAG_appmaker VibSelect";

    /**
     * Wires up the selection screen from the launching extras "etPat",
     * "input" and "vibStrength". The extras and "input" must be present.
     */
    void setUpViews() {

// Gets a handle to the EditText to show the current value
        patternInput = findViewById(R.id.etPat);

        // The field is hidden and starts disabled; it carries the pattern text between this
        // screen, the custom editor and the caller.
        patternInput.setEnabled(false);

        longButton = findViewById(R.id.rbLong);
        shortButton = findViewById(R.id.rbShort);
        customButton = findViewById(R.id.rbCustom);
        RadioGroup vibtype = findViewById(R.id.rgPat);

        patternInput.setVisibility(View.GONE);

        Bundle stateInfo = getIntent().getExtras();

        patternInput.setText(stateInfo.getString("etPat"));

        mode = stateInfo.getString("input");

        vibStrength = stateInfo.getInt("vibStrength");

        // A mode other than these three leaves no radio button checked.
        if (mode.equals("Long")){
            longButton.setChecked(true);
        }else if (mode.equals("Short")){
            shortButton.setChecked(true);
        }else if(mode.equals("Custom")){
            customButton.setChecked(true);
            patternInput.setEnabled(true);
        }

        // Request code 0 matches the only case in onActivityResult. The current strength is passed
        // so the custom editor starts from it.
        customButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent("android.intent.action.VIBPAT");
                in.putExtra("vibStrength", vibStrength);
                startActivityForResult(in, 0);
            }
        });

        // Only toggles whether the hidden pattern field is enabled; returning a result is left to
        // the click listeners.
        vibtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            //Check new value
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get selected item id.
                if (group.getCheckedRadioButtonId() == R.id.rbCustom){
                    patternInput.setEnabled(true);
                }
                else{
                    patternInput.clearFocus();
                    patternInput.setEnabled(false);
                }
    }});

        shortButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent result = new Intent();
                        Bundle b = new Bundle();
                        b.putString("result", "Short");
                        b.putInt("vibStrength", vibStrength);
                        // The pattern text is returned unchanged, so a previously entered custom
                        // pattern survives choosing Short.
                        b.putString("etPat", patternInput.getText().toString());
                        result.putExtras(b);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });

        longButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent result = new Intent();
                        Bundle b = new Bundle();
                        b.putString("result", "Long");
                        b.putInt("vibStrength", vibStrength);
                        b.putString("etPat", patternInput.getText().toString());
                        result.putExtras(b);
                        setResult(RESULT_OK, result);
                        finish();

                    }
                });
    }


    /**
     * On RESULT_OK, an empty pattern from the editor falls back to Long if the launch mode was
     * Long and to Short otherwise, so launch mode "Custom" with an empty pattern returns "Short".
     * A non-empty pattern returns "Custom".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent result2) {
        super.onActivityResult(requestCode, resultCode, result2);
        switch(requestCode) {
            case 0:{
                if (resultCode == RESULT_OK) {
                    Bundle stateInfo = result2.getExtras();
                    String customPat = stateInfo.getString("etPat");
                    patternInput.setText(customPat);
                    if (customPat.equals("")){
                        Intent result = new Intent();
                        Bundle b = new Bundle();
                        if (mode.equals("Long")){
                            longButton.setChecked(true);
                            b.putString("result", "Long");
                        }else{
                            shortButton.setChecked(true);
                            b.putString("result", "Short");
                        }
                        b.putInt("vibStrength", vibStrength);
                        b.putString("etPat",patternInput.getText().toString());
                        result.putExtras(b);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                    else{
                        Intent result = new Intent();
                        // Reuses the editor's bundle, so any extra keys it set reach the caller,
                        // with result, etPat and vibStrength overwritten here.
                        Bundle b = result2.getExtras();
                        b.putString("result", "Custom");
                        b.putString("etPat", patternInput.getText().toString());
                        b.putInt("vibStrength", vibStrength);
                        result.putExtras(b);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
                // On cancel the screen stays open and the radio selection goes back to the launch
                // mode. For Custom, the pattern text is taken from the cancelled intent's extras.
                if (resultCode == RESULT_CANCELED){
                    if (mode.equals("Long")){
                        longButton.setChecked(true);
                    }else if (mode.equals("Short")){
                        shortButton.setChecked(true);
                    }else if(mode.equals("Custom")){
                        Bundle stateInfo = result2.getExtras();
                        String customPat = stateInfo.getString("etPat");
                        patternInput.setText(customPat);
                        customButton.setChecked(true);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Uses RESULT_OK so the caller still receives a strength changed on the seek bar, paired
        // with the unchanged launch mode.
        Intent result = new Intent();
        Bundle b = new Bundle();
        b.putString("result", mode);
        b.putString("etPat", patternInput.getText().toString());
        b.putInt("vibStrength", vibStrength);
        result.putExtras(b);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, " dbg onCreate called in " + logTag);
        setContentView(R.layout.vibpat);
        setUpViews();
        //Get seek bar and setup listener/callback
        SeekBar sb = findViewById(R.id.sbVibChg);
        // Progress is zero-based and strength is progress+1, so strength 5 sets progress 4. This
        // must follow setUpViews, which reads vibStrength.
        sb.setProgress(vibStrength-1);

        // Gets a handle to the TextView to show the value
        strengthSetting = findViewById(R.id.tvSBText);
        strengthSetting.setText("Vibration strength : " + vibStrength);

        // Attached after the initial setProgress, so that call runs without a listener.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps zero-based progress to strength, so progress 0 gives 1 and progress 4 gives
                // 5.
                vibStrength = (1 + progress);
                strengthSetting.setText("Vibration strength : " + vibStrength);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super inflates the shared menu first, which findItem needs; the custom-vibration help
        // item is then hidden on this screen only.
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.cusvibhelp);
        item.setVisible(false);
        return true;
    }
}
