/*
 * Lets the user choose a repeating interval as a 24-hour hours:minutes value that may not be
 * 00:00, plus a count from 1 to 100, and returns them as one string under the "regularint" result
 * extra. onCreate seeds the time picker and text field from the "constructhr", "constructmin" and
 * "constructcnt" intent extras. onResume then overwrites them with the values that onPause last
 * saved in the "vibremindsave" preferences. On newer platforms a NumberPicker replaces the text
 * field on screen, but it copies each value back into the hidden EditText, which stays the value
 * that the Set button reads and checks. A layout listener keeps a keyboard-visible flag, and the
 * picker listeners read that flag before they hide the keyboard.
 */
package com.torderel.vibrationreminder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class RegularInt extends BaseActivity  {
		
		private TimePicker timePicker;
		private EditText numVibEditText;
		private NumberPicker intervalPicker;
		private TextView instructionText;
		private TextView rangeText;
		private View dummyViewOne;
		private View dummyViewTwo;
		/**
		 * Count taken from the "constructcnt" extra. It is 0 when the extra is missing, and
		 * setUpNumberPicker later gives it to the picker.
		 */
		private int intervalCount;
		/**
		 * The last accepted hour and minute. onTimeChanged compares the new time against them to
		 * tell which way the user passed 00:00.
		 */
		private int pickedHour;
		private int pickedMinute;
		/**
		 * Set to 1 by the global layout listener while the soft keyboard looks open, and 0
		 * otherwise. The listeners only hide the keyboard when it is 1.
		 */
		private int keyboardVisible = 0;
		private Bundle extras, resultExtras;
		private Intent resultIntent;
		private SharedPreferences prefs;
		private Toast toast;
		private final Handler handler = new Handler();
		private String logTag = "TAG_examplestudio RegularInt";
		private final int sdkVersion = Build.VERSION.SDK_INT;
	

		/**
		 * Must run after onCreate has looked up numVibEditText, rangeText and the dummy views,
		 * because it hides them. Below Honeycomb the picker is hidden and the EditText is used on
		 * its own.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		void setUpNumberPicker() {
			intervalPicker = findViewById(R.id.npNumVib);
			
			if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				intervalPicker.setMinValue(1);
				intervalPicker.setMaxValue(100);
				numVibEditText.setVisibility(View.GONE);
				rangeText.setVisibility(View.GONE);
				dummyViewOne.setVisibility(View.GONE);
				dummyViewTwo.setVisibility(View.GONE);
				instructionText.setText("Select number of Intervals");
				intervalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Copies the picker value into the EditText, because the Set button,
						// onPause and onResume all read that field and not the picker.
						numVibEditText.setText(String.valueOf(intervalPicker.getValue()));
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if(keyboardVisible == 1){
						imm.hideSoftInputFromWindow(intervalPicker.getWindowToken(), 0);
						}
		            }
					
				});
				if((intervalPicker.toString().equals("")))
					intervalPicker.setValue(1);
				else intervalPicker.setValue(intervalCount);
			} else {
				intervalPicker.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Returns the values the activity was opened with, not what is on screen. For example,
		 * constructhr=2, constructmin=30 and constructcnt=5 give "0230" + "5" = "02305". If all
		 * three are 0, the result is RESULT_CANCELED. setResult has to be called before
		 * super.onBackPressed finishes the activity.
		 */
		public void onBackPressed() {
				if((extras.getInt("constructhr") == 0)&&(extras.getInt("constructmin") == 0)&&
						(extras.getInt("constructcnt") == 0)) setResult(RESULT_CANCELED); 
				else {resultExtras.putString("regularint",
						String.format("%02d",extras.getInt("constructhr")) + String.format("%02d", extras.getInt("constructmin")) 
					+ extras.getInt("constructcnt")); resultIntent.putExtras(resultExtras); setResult(RESULT_OK, resultIntent); }
				super.onBackPressed();
		}
		
		//create layout with tp,button and edit text
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			Log.i(logTag, " zed onCreate called in regularInt");
			setContentView(R.layout.regularint);
			extras = getIntent().getExtras();
			resultIntent = new Intent();
			resultExtras = new Bundle();
			
			//create a timepicker and set it 24 hour
			timePicker = findViewById(R.id.tpReg);
			timePicker.setIs24HourView(true);
			// Missing extras default to 0, so a fresh entry lands in the 00:00 branch and starts
			// at 00:01.
			int tpHr = extras.getInt("constructhr", 0); int tpMin = extras.getInt("constructmin", 0);
			
			//by deafult, set minute field to be 1, as 00:00 is an undefined value
			if((tpHr == 0)&&(tpMin == 0)){ 
				timePicker.setCurrentHour(0); timePicker.setCurrentMinute(1);
				pickedHour = 0; pickedMinute = 1;}
			else {timePicker.setCurrentHour(tpHr); timePicker.setCurrentMinute(tpMin);
			pickedHour = tpHr; pickedMinute = tpMin;}
			
			instructionText = findViewById(R.id.tvEntNumVib);
			dummyViewOne = findViewById(R.id.dummyview1);
			dummyViewTwo = findViewById(R.id.dummyview2);
			rangeText = findViewById(R.id.tvRange);
			intervalCount = extras.getInt("constructcnt",0);
			numVibEditText = findViewById(R.id.etNumVib);
			// Prefixing "" turns the int into text. A count of 0 shows as "0", which the focus
			// listener clears once the field gains focus.
			numVibEditText.setText("" + intervalCount);
		
		// set the on changed listener for the time picker
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
	            @Override
	            public void onTimeChanged(TimePicker view, int hourOfDay,
	                    int minute) {
	            	// Keeps the picker off 00:00 and treats it as a wrap. Going forward from 23:59
	            	// to 00:00 moves on to 00:01. Going back from 00:01 to 00:00 jumps to 23:59.
	            	// Reaching 00:00 in any other way becomes 00:01.
	            	if((pickedHour == 23)&&(pickedMinute == 59)){
	            		if((hourOfDay == 0)&&(minute == 0)){view.setCurrentMinute(1); minute = 1;}
	            	}
	            	else if((pickedHour == 0)&&(pickedMinute == 1)){
	            		if((hourOfDay == 0)&&(minute == 0)){view.setCurrentMinute(59); view.setCurrentHour(23); 
	            		hourOfDay = 23; minute = 59;}
	            	} else {if((hourOfDay == 0)&&(minute == 0)){ view.setCurrentMinute(1); minute = 1;}
	            	}
	            	// The corrected values are stored so that the next change is judged against
	            	// what the picker now shows.
	            	pickedHour = hourOfDay;
	            	pickedMinute = minute;  
	             	numVibEditText.clearFocus();
	            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            	if(keyboardVisible == 1){
	    	     	imm.hideSoftInputFromWindow(timePicker.getWindowToken(), 0);
	            	}
	            }
			});
			
			//use viewtreeobserver to check size of root view
			final View rootView = findViewById(R.id.RegActivityRoot);
			ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			     @Override
			     public void onGlobalLayout () {
			    	Rect r = new Rect();
		            rootView.getWindowVisibleDisplayFrame(r);
		            // The keyboard height is the root view height minus the visible frame height.
		            // For example, 1920 - (1100 - 0) = 820, which is above the 100-pixel
		            // threshold, so the keyboard counts as open.
		            int screenHeight = rootView.getRootView().getHeight();
		            // r.bottom is the position above soft keypad or device button.
		            // if keypad is shown, the r.bottom is smaller than that before.
		            int keypadHeight = screenHeight - (r.bottom - r.top);
		            if (keypadHeight > 100) {
		                // keyboard is opened
		                keyboardVisible =1;
		     	    } else {
		            	// keyboard is closed, so it can be opened again
		            	keyboardVisible = 0;
		     	    	}
		     		}
			});
		
			//implement focus listener for the edit text
			numVibEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
											
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if (!hasFocus) 
									{	 
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	     								if(keyboardVisible == 1){
	    					    	     			imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
	    					    	     		}
	    					     		} 	else 
									{	
										// On gaining focus, an empty or zero count is cleared so
										// the user can type a new number without deleting the old
										// one first.
										if ((numVibEditText.getText().toString().equals(""))||(Integer.parseInt(numVibEditText.getText().toString()) == 0)){
												numVibEditText.setText("");}									}		
								}
			});
			
			//set responses to the set time button
			Button setButton = findViewById(R.id.bRegSet);
			setButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//first condition is to check if time is 00:00
								if((timePicker.getCurrentHour()== 0)&&(timePicker.getCurrentMinute() == 0)){
									toast = Toast.makeText(RegularInt.this, "Please select the time interval", Toast.LENGTH_SHORT);
									toast.show();
									// Cancels the toast after 800 ms, shorter than LENGTH_SHORT.
									// Because the toast field is reused, a new toast replaces the
									// one the runnable cancels.
									handler.postDelayed(new Runnable() { @Override public void run() { toast.cancel(); }}, 800);
									}
								//second condition is to check if EditText is within 1-100
								else if(((numVibEditText.getText().toString().equals("")) || !(Integer.parseInt(numVibEditText.getText().toString()) > 0) || !(Integer.parseInt(numVibEditText.getText().toString()) <= 100)))
								{
									toast = Toast.makeText(RegularInt.this, "Please enter a number between 1 and 100", Toast.LENGTH_SHORT);
									toast.show();
									handler.postDelayed(new Runnable() { @Override public void run() { toast.cancel(); }}, 700);
									}
								else {
									//retrieve the time values and number of vibrations
									resultExtras.putString("regularint", 
											String.format("%02d",timePicker.getCurrentHour()) + String.format("%02d",timePicker.getCurrentMinute()) + numVibEditText.getText().toString());
										resultIntent.putExtras(resultExtras);
										setResult(RESULT_OK, resultIntent);
										finish();}
									}
							});
			
			// set responses to cancel button
			Button cancelButton = findViewById(R.id.bRegCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel always returns RESULT_CANCELED, even when the activity was opened
					// with existing values. The back button returns those values instead.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			//methods to create a number picker
			setUpNumberPicker();
		}

		//hide the help item in menu
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			super.onCreateOptionsMenu(menu);
			// Hides the help item that the BaseActivity menu adds, then returns true so the menu
			// is still shown.
			MenuItem item = menu.findItem(R.id.cusvibhelp);
			item.setVisible(false);
			return true;	
		}
		
		//save parameters
		
		protected void onPause() {
		    super.onPause();
		    Log.i(logTag, " zed OnPause called in regular int");
		    prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Saves the time and the raw count text, which may be empty, under fixed keys.
			// onResume reads them back.
			editor.putInt("tpRegHr", timePicker.getCurrentHour());
	        editor.putInt("tpRegMin", timePicker.getCurrentMinute());
	        editor.putString("etNumVib", numVibEditText.getText().toString());
			editor.apply();
		}

		//fetch parameters
		protected void onResume() {
		    super.onResume();
		    Log.i(logTag, " zed Onresume called in regular int");
		    // Runs after onCreate, so saved preferences take priority over the intent extras. With
		    // nothing saved, the screen shows 00:01 with a count of 1.
		    prefs = getSharedPreferences("vibremindsave", MODE_PRIVATE);
		    timePicker.setCurrentHour(prefs.getInt("tpRegHr", 0));
		    timePicker.setCurrentMinute(prefs.getInt("tpRegMin", 1));
	       	numVibEditText.setText(prefs.getString("etNumVib", "1"));
		    numVibEditText.clearFocus();
		    // Syncs the picker from the restored text. On older platforms the picker is hidden, so
		    // this is skipped.
		    if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) intervalPicker.setValue(Integer.parseInt(numVibEditText.getText().toString()));
		}

}
