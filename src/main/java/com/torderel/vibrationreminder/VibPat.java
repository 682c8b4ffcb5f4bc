/*
 * Lets the user record a vibration pattern by holding a toggle button during a five-second window,
 * draws it as a step graph, plays it back with a moving cursor, and returns it as comma-separated
 * text. Touch events set touchState, and a recording thread samples it about every 16 ms, appends
 * segments to points and rebuilds drawPoints. buildPattern turns points into the Vibrator pattern,
 * which runTestVibration plays while animating a cursor over renderPoints. The start button's
 * label (Start, Stop or Test) chooses the next step. Points are saved to preferences in onPause
 * and reloaded in onResume.
 */
package com.torderel.vibrationreminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VibPat extends BaseActivity {
	/**
	 * Set by the recording thread when a press segment opens and cleared when a drag leaves the
	 * button; while it is set, the touch listener consumes events and keeps the motor running.
	 */
	private boolean holding;
	/**
	 * Wall-clock times of the last lift and press; a press more than 10500 ms after the last lift,
	 * or a lift more than 10500 ms after the press, calls reset().
	 */
	private long releaseTime;
	private long pressTime;
	private long pressDurationMs;
	private boolean dirty = true;
	private int touchMode;
	private int touchState; //0=resting, 1=press, 2=lift
	/**
	 * End point of the last stored segment, where addStep starts its next one; level 1 is rest and
	 * 0 is pressed.
	 */
	private static float lastX = 0f, lastY = 1f;
	/**
	 * Time and level of the live segment drawn from the last stored point to the current frame;
	 * the level is touchState - 1, so a press gives 0 and a lift gives 1.
	 */
	private static long segmentStartMs = 0, segmentValue = 1;
	private long elapsedMs = 0;
	/**
	 * Static list holding segments as groups of four floats x1, y1, x2, y2, with x in ms from 0 to
	 * 5000 and y the level.
	 */
	static final ArrayList<Float> points = new ArrayList<Float>();
	private long[] pattern;
	private String patternText;
	static int graphWidth = 400;
	static int graphHeight = 100;
	static int paddingPx;
	/**
	 * Playback cursor position, written by the test thread.
	 */
	static float graphCursorX, graphCursorY;
	/**
	 * Pixel coordinates matching points: x = ms * graphWidth / 5000 and y = level * (graphHeight +
	 * 1) + 4 - 8 * level, so with a height of 100 level 1 maps to 97 and level 0 to 4.
	 * renderPoints is a clone read during playback.
	 */
	static float[] drawPoints = new float[4], renderPoints = new float[4];
	private int pointCount;
	private ToggleButton vibToggle;
	private Button clearButton, startButton, saveButton;
	private long totalDurationMs = 0;
	private VibPatGraph graph;
	private SharedPreferences prefs;
	static boolean loaded = false;
	private int strength;
	private Vibrator vibrator; 
	private static boolean running;
	private static boolean vibrating;
	static int paddingDp = 3;
	private AtomicInteger threadCounter;
	private Thread recordingThread;
	private float cursorX;
	private float cursorY;
	/**
	 * testing is set while a playback thread runs; restartTest asks that thread to restart its
	 * clock and cursor.
	 */
	static boolean testing = false;
	private static boolean pending = false;
	private static boolean restartTest = false;

	/**
	 * Appends a segment from the previous end point to (x, y) and makes (x, y) the new end point,
	 * so consecutive steps always join.
	 */
	void addStep(float x, float y) {
		points.add(lastX);
		points.add(lastY);
		points.add(x);
		points.add(y);
		lastX = x;
		lastY = y;
	}

	/**
	 * Parses a comma-separated pattern into pattern and totalDurationMs. parsePattern("") gives
	 * pattern [0] and a total of 0. Non-numeric entries throw NumberFormatException.
	 */
	void parsePattern(String text) {
		String[] split = text.split(",");
		totalDurationMs = 0;
		pattern = new long[split.length];
		for (int i = 0; i < split.length; i++) {
			split[i] = split[i].trim();
			//a trailing empty entry is read as 0
			if (i == split.length - 1 && split[i].equals("")) {
				split[i] = "0";
			}
			pattern[i] = Long.valueOf(split[i]);
			if (i != 0) {
				totalDurationMs += pattern[i];
			}
		}
	}
	

	/**
	 * Reads points in blocks of eight floats (two steps) and takes the width of the second step,
	 * index 6 minus index 4. A recording that starts at rest, is pressed at 500 ms and lifted at
	 * 800 ms stores (0,1,0,1), (0,1,500,1), (500,1,500,0), (500,0,800,0), (800,0,800,1) and a
	 * closing step from 800. That gives 500, 300 and the tail as the delay, vibrate and pause
	 * entries. The first entry is the delay, so it stays out of totalDurationMs.
	 */
	void buildPattern() {
		int numPoints = points.size();
		totalDurationMs = 0;
		// Integer division drops a lone trailing step that has no partner.
		pattern = new long[numPoints / 8];
		patternText = "";
		int i = 0;
		for (int x = 6; x < numPoints; x += 8) {
			pattern[i] = (long)(points.get(x) - points.get(x - 2));
			if (i != 0) {
				totalDurationMs += pattern[i];
			}
			// Every entry gets a trailing comma; parsePattern reads the resulting empty last entry
			// as 0.
			patternText += pattern[i] + ",";
			i++;
		}
	}

	/**
	 * Appends a raw point without moving lastX and lastY; used when restoring data that is already
	 * in segment form.
	 */
	void addPoint(float x, float y) {
		points.add(x);
		points.add(y);
	}

	/**
	 * Clears the recording and graph and disables Clear and Save; it touches buttons, so the
	 * worker threads post it with runOnUiThread. Clearing running also ends a recording loop.
	 */
	void reset() {
		releaseTime = pressTime = pressDurationMs = 0;
		lastX = 0;
		lastY = 1;
		segmentStartMs = 0;
		segmentValue = 1;
		points.clear();
		touchState = 0;
		dirty = false;
		drawPoints = new float[0];
		renderPoints = new float[0];
		clearButton.setEnabled(false);
		saveButton.setEnabled(false);
		pointCount = 0;
		running = false;
	}
	
	/**
	 * Moves a cursor across the graph for up to five seconds while the vibrator plays the pattern.
	 * nextPointIndex walks renderPoints in steps of eight, starting at 6, the same block ends that
	 * buildPattern measures, so the cursor changes level as each pattern entry ends.
	 */
	void runTestVibration(){
		Thread animation = new Thread(){
			long startTimeMs;
			long lastMs;
			long endTimeMs;
			// 1000 / 60 is 16 in long arithmetic, so frames are 16 ms apart.
			final long frameIntervalMs = 1000L / 60;
			long frameStartMs;
			long nextFrameMs;
			long endLimitMs;
			long elapsedMs = 0;
			@Override
			public void run(){
				frameStartMs = System.currentTimeMillis();
				nextFrameMs = frameStartMs + frameIntervalMs;
				// Wall-clock limit of five seconds plus one frame, checked beside elapsedMs so the
				// loop ends even if elapsedMs lags.
				endLimitMs = frameStartMs + 5000L + frameIntervalMs;
				super.run();
				// Fewer than eight values is less than one two-step block, so there is nothing to
				// animate and the loop is skipped.
				if(renderPoints.length != 8 && renderPoints.length < 8){
					vibrating = false;
				}
				lastMs = startTimeMs = System.currentTimeMillis();
				int nextPointIndex = 6;
				
				while(elapsedMs < 5000 && vibrating && endLimitMs > nextFrameMs){
					try{
						// Set by a second Test press, which has already restarted the vibrator;
						// the clock, cursor and index start over so the animation matches the new
						// playback.
						if(restartTest){
							frameStartMs = System.currentTimeMillis();
							nextFrameMs = frameStartMs + frameIntervalMs;
							endLimitMs = frameStartMs + 5000L + frameIntervalMs;
						    elapsedMs = 0;
						    nextPointIndex = 6;
						    restartTest = false;
							graphCursorX = elapsedMs * graphWidth / 5000;
							graph.postInvalidate();
						}
						
						// Long arithmetic truncates: with a width of 400, 2500 ms gives x = 200.
						cursorX = elapsedMs * graphWidth / 5000;
						int nextY = nextPointIndex + 1;
						if(nextY < renderPoints.length){
							// A y of 4 is the pressed level at the top edge; the cursor is drawn
							// paddingPx - 4 inside whichever edge the level sits on.
							if(renderPoints[nextY] == 4f){
								cursorY = renderPoints[nextY] + (paddingPx - 4);
							}else{
								cursorY = renderPoints[nextY] - (paddingPx - 4);
							}
						}
						// Once the cursor passes the end x of the current block, move on to the
						// next one; running past the array ends playback.
						if(cursorX > renderPoints[nextPointIndex]){
							nextPointIndex += 8;
							if(nextPointIndex + 1 > renderPoints.length){
								vibrating = false;
							}
						}
						graphCursorX = cursorX;
						graphCursorY = cursorY;
						graph.postInvalidate((int) graphCursorX - 25, 0, (int) graphCursorX + 25, graphHeight + paddingPx);
						
						//sleep
						try{
							long tickStartMs = System.currentTimeMillis();
							// Sleep until the next frame; a late frame adds its lateness to
							// elapsedMs and shifts the schedule by it, so the clock follows real
							// time instead of catching up.
							if(tickStartMs < nextFrameMs){
								sleep(nextFrameMs - tickStartMs);
								elapsedMs += frameIntervalMs;
								nextFrameMs += frameIntervalMs;
							}else{
								elapsedMs += frameIntervalMs;
								elapsedMs += tickStartMs - nextFrameMs;
								nextFrameMs += frameIntervalMs + (tickStartMs - nextFrameMs);
							}
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}catch(IndexOutOfBoundsException e){
						e.printStackTrace();		
						runOnUiThread(new Runnable(){
							public void run(){
								reset();
								startButton.setText("    Start    ");
								startButton.setEnabled(true);
							}
						});
						vibrating = testing = false;
						parsePattern("");
						patternText = "";
						graph.postInvalidate();
						vibrator.cancel();
					}
				}
				endTimeMs = System.currentTimeMillis();
				vibrating = testing = false;
				graph.postInvalidate();
			}
		};
		animation.start();
	}
	
	/**
	 * Samples touchState once per 16 ms frame for up to five seconds while running is true. Each
	 * change adds two steps, one flat to the current time and one vertical edge, so presses and
	 * lifts become square steps; the two segment flags ignore a repeated press or lift. Each frame
	 * also rebuilds drawPoints with a live segment. When the window ends, the last segment is
	 * closed, the buttons switch to Test and the pattern is built.
	 */
	void startRecording(){
		Thread animationThread = new Thread(){
			long startTimeMs;
			long lastMs;
			long endTimeMs;
			final long frameIntervalMs = 1000L / 60;
			long frameStartMs;
			long nextFrameMs;
			long endLimitMs;
			// prevTouchState starts at 1, so a recording that begins at rest first stores one
			// zero-length resting step; it pads the first block, and buildPattern then reads the
			// delay from the next step.
			int prevTouchState = 1, index;
			boolean pressSegmentOpen = false;
			boolean releaseSegmentOpen = true;
			@Override
			public void run(){
				frameStartMs = System.currentTimeMillis();
				nextFrameMs = frameStartMs + frameIntervalMs;
				endLimitMs = frameStartMs + 5000L + frameIntervalMs;
				super.run();
				elapsedMs = 0;
				lastMs = startTimeMs = System.currentTimeMillis();
				try{
					while(elapsedMs < 5000 && running && endLimitMs > nextFrameMs){
						if (prevTouchState != touchState) {
//CASE beginning press seg						
							if (touchState == 1 && releaseSegmentOpen) {
								addStep(elapsedMs, 1);
								addStep(elapsedMs, 0);
								dirty = true;
								holding = true;
								runOnUiThread(new Runnable(){
									public void run(){
										startButton.setClickable(false);
									}
								});
								pressSegmentOpen = true;
								releaseSegmentOpen = false;
							}else//CASE beginning release seg
								if (touchState == 2 && pressSegmentOpen) {
								addStep(elapsedMs, 0);
								addStep(elapsedMs, 1);
								dirty = true;
								runOnUiThread(new Runnable(){
									public void run(){
										startButton.setClickable(true);
									}
								});
								pressSegmentOpen = false;
								releaseSegmentOpen = true;
								// The motor runs only while a press segment is open.
								vibrator.cancel();
							}else//CASE resting
								if (touchState == 0) {
								addStep(lastX, lastY);
							}
							prevTouchState = touchState;
						}
						
						// generate drawPoints
						pointCount =  points.size();
						if (pointCount > 0) {
							// Four extra slots hold the live segment from the last stored point to
							// the current time at the current level.
							drawPoints = new float[pointCount + 4];
							for (index = 0; index < pointCount; index+=2) {
								drawPoints[index] = points.get(index) * graphWidth / 5000f;
								drawPoints[index + 1] =  points.get(index + 1) * (graphHeight + 1);
								drawPoints[index + 1] += 4f + (points.get(index + 1) * -8f);
							}
							
							segmentStartMs = elapsedMs;
							if (touchState == 1 && pressSegmentOpen
									&& !releaseSegmentOpen) {
								segmentValue = touchState - 1;
							} else if (touchState == 2 && !pressSegmentOpen
									&& releaseSegmentOpen) {
								segmentValue = touchState - 1;
							}
							if(touchState != 1){
								vibrator.cancel();
							}
							// The loop leaves index equal to pointCount, so these writes fill the
							// extra slots.
							drawPoints[index] = points.get(index - 2) * graphWidth / 5000f;
							drawPoints[index + 1] =  points.get(index - 1) * (graphHeight + 1);
							drawPoints[index + 1] += 4f + (points.get(index - 1) * -8f);
							drawPoints[index + 2] =  segmentStartMs * graphWidth/5000;
							drawPoints[index + 3] =  segmentValue * (graphHeight + 1);
							drawPoints[index + 3] += 4f + (segmentValue * -8);
							renderPoints = drawPoints.clone();

							graph.postInvalidate((int)drawPoints[index + 2] - 25, 0, (int)drawPoints[index + 2] + 25, graphHeight + 4);
						} else {
							runOnUiThread(new Runnable(){
								public void run(){
									reset();
									startButton.setText("    Start    ");
									startButton.setEnabled(true);
								}
							});
							vibrating = testing = false;
							parsePattern("");
							patternText = "";
							graph.postInvalidate();
							vibrator.cancel();
							continue;
						}
						
						//sleep
						try{
							long tickStartMs = System.currentTimeMillis();
							if(tickStartMs < nextFrameMs){
								sleep(nextFrameMs - tickStartMs);
								elapsedMs += frameIntervalMs;
								nextFrameMs += frameIntervalMs;
							}else{
								elapsedMs += frameIntervalMs;
								elapsedMs += tickStartMs - nextFrameMs;
								nextFrameMs += frameIntervalMs + (tickStartMs - nextFrameMs);
							}
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}

					endTimeMs = System.currentTimeMillis();
					vibrator.cancel();
					
//Close the last segment					
					if (!running) {
						addStep(elapsedMs, 1);
					} else {
						running = false;
						if (pressSegmentOpen) {
							addStep(5000, 0);
							releaseTime = System.currentTimeMillis();
							pressDurationMs = releaseTime - pressTime;
							if (pressDurationMs > 10500){
								reset();
							}
						} else {
							if (!releaseSegmentOpen) {
								addStep(5000, 1);
							} else {
								addStep(5000, 1);
								pressTime = System.currentTimeMillis();
								pressDurationMs = pressTime - releaseTime;
								if (pressDurationMs > 10500){
									reset();
								}
							}
						}
					}
					
					
//Regenerate drawPoints array from the final points.
					int size = points.size();
					// The final array has no slots for a live segment.
					drawPoints = new float[size];
					for (index = 0; index < size; index+=2) {
						drawPoints[index] = points.get(index) * graphWidth / 5000f;
						drawPoints[index + 1] =  points.get(index + 1) * (graphHeight + 1);
						drawPoints[index + 1] += 4f + (points.get(index + 1) * -8f);
					}
					renderPoints = drawPoints.clone();
//End of regeneration for rendering vibration.
					
					graph.postInvalidate();
					runOnUiThread(new Runnable(){
						public void run(){
							startButton.setText("    Test    ");
							clearButton.setEnabled(true);
							saveButton.setEnabled(true);
							vibToggle.setChecked(false);
							vibToggle.setEnabled(false);
							startButton.setClickable(true);
						}
					});
					buildPattern();
					graph.postInvalidate();
				}catch(IndexOutOfBoundsException e){
					e.printStackTrace();
					runOnUiThread(new Runnable(){
						public void run(){
							reset();
							startButton.setText("    Start    ");
							startButton.setEnabled(true);
						}
					});
					vibrating = testing = false;
					parsePattern("");
					patternText = "";
					graph.postInvalidate();
					vibrator.cancel();
				}
			}
		};
		animationThread.start();
		// Kept so onPause can join this thread.
		recordingThread = animationThread;
	}
	
	@Override
	public void onBackPressed(){
		// An empty pattern returns OK with an empty string and finishes; a recorded pattern
		// returns RESULT_CANCELED with its text; the default back handling runs after both.
		buildPattern();
		if(totalDurationMs == 0){
			Bundle result = new Bundle();
			result.putString("etPat", "");
			Intent resultIntent = new Intent();
			resultIntent.putExtras(result);
			setResult(RESULT_OK, resultIntent);
			finish();	
		}else{
			Bundle result = new Bundle();
			result.putString("etPat", patternText);
			Intent resultIntent = new Intent();
			resultIntent.putExtras(result);
			setResult(RESULT_CANCELED, resultIntent);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.vibpatdialog);
		
		prefs = this.getSharedPreferences("vibpatsave", MODE_PRIVATE);
		// On first launch only, the flag is stored as false and a help screen is opened through an
		// action string.
		if(prefs.getBoolean("newInstall", true)){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("newInstall", false);
			editor.commit();
			startActivity(new Intent("android.intent.action.CUSVIBHELP"));
		}
		
		threadCounter = new AtomicInteger(0);
		Bundle extras = getIntent().getExtras();
		// Strength is only shown in the label; a launch intent without extras throws here.
		strength = extras.getInt("vibStrength"); 
		
		Resources resources = getResources();
		// 3 dp converted to pixels for the screen's density.
		paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, resources.getDisplayMetrics());
		graph = findViewById(R.id.VibPatGraph);
		graph.invalidate();
		
		vibToggle = findViewById(R.id.tbVib);
		clearButton = findViewById(R.id.bClear);
		startButton = findViewById(R.id.bStart);
		saveButton = findViewById(R.id.bVibPatSave);
		TextView strLabel = findViewById(R.id.tvVibStrength);
		strLabel.setText("Vibration strength : " + strength);
		
		// Turns touches on the toggle into touchState for the recording thread: 1 on press, and 2
		// on lift, cancel, an outside touch or a drag out of the button.
		vibToggle.setOnTouchListener(new View.OnTouchListener() {
			private Rect buttonBounds;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//lifted
				if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					touchMode = 2;
					touchState = 2;
					dirty = false;
					vibToggle.setChecked(false);
					releaseTime = System.currentTimeMillis();
					pressDurationMs = releaseTime - pressTime;
					if (pressDurationMs > 10500){
						reset();
					}
					vibrator.cancel();
					return false;
				}
				//pressed
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressTime = System.currentTimeMillis();
					pressDurationMs = pressTime - releaseTime;
					// A gap over 10500 ms since the last lift clears the recording instead of
					// starting a press.
					if (pressDurationMs > 10500){
						reset();
					}else{
						touchMode = 1;
						// Bounds in parent coordinates; MOVE adds the view's left and top to the
						// event's view-relative position so both are in the same space.
						buttonBounds = new Rect(vibToggle.getLeft(), vibToggle.getTop(),
																		vibToggle.getRight(), vibToggle.getBottom());
						touchState = 1;
						dirty = false;
					    vibToggle.setChecked(true);	
					}
				}
				//dragging outside the button counts as a lift
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (holding && !buttonBounds.contains(vibToggle.getLeft()
							+ (int) event.getX(), vibToggle.getTop()
							+ (int) event.getY())) {
						touchMode = 2;
						touchState = 2;
						dirty = false;
						vibToggle.setChecked(false);
						releaseTime = System.currentTimeMillis();
						pressDurationMs = releaseTime - pressTime;
						if (pressDurationMs > 10500){
							reset();
						}
						holding = false;
						return false;
					}
				}
				// While a press segment is open inside the recording window, each handled event
				// restarts a five-second vibration, and the event is consumed.
				if(holding){
					if(elapsedMs < 5000 && running){
					vibrator.vibrate(5000);
					}
					return true;
				}else{
					vibrator.cancel();
					return false;
				}
			}
		});
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		reset();
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle result = new Bundle();
				result.putString("etPat", patternText);
				Intent resultIntent = new Intent();
				resultIntent.putExtras(result);
				setResult(RESULT_OK, resultIntent);
				finish();		
			}
		});
		
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The label, trimmed of its padding spaces, is the state: Start records, Stop ends
				// the window early, Test plays back.
				if(startButton.getText().toString().trim().equals("Start")){
					reset();
					running = true;
					startRecording();
					// Counts the start as a lift, so the 10500 ms gap is measured from here.
					releaseTime = System.currentTimeMillis();
					vibToggle.setEnabled(true);
					startButton.setText("    Stop    ");
				}else if(startButton.getText().toString().trim().equals("Stop")){
					running = false;
				}else if(startButton.getText().toString().trim().equals("Test")){
					// A Test press during playback restarts the vibrator and signals the running
					// thread to restart, rather than starting a second thread.
					if(testing){
						vibrator.cancel();
						restartTest = true;
						vibrating = true;
						vibrator.vibrate(pattern, -1);
					}else{
						testing = true;
						vibrating = true;
		    			vibrator.vibrate(pattern, -1);
		    			restartTest = false;
						runTestVibration();
					}
				}
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
				vibrating = testing = false;
				parsePattern("");
				patternText = "";
				graph.invalidate();
				startButton.setText("    Start    ");
				startButton.setEnabled(true);
				vibrator.cancel();
			}
		});
		
		vibToggle.setEnabled(false);
		vibToggle.setChecked(false);
		vibToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// During a lift the toggle is forced back to unchecked, so a click cannot leave it
				// checked.
				if(touchState == 2){
					vibToggle.setChecked(false);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops an open recording and waits for its thread to close it at rest before saving, so
		// the stored points end at level 1 and the thread adds nothing after this.
		if (running) {
			running = false;
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		vibrator.cancel();
		buildPattern();
		vibrating = testing = false;
		prefs = this.getSharedPreferences("vibpatsave", MODE_PRIVATE);
		pointCount =  points.size();
		SharedPreferences.Editor editor = prefs.edit();
		// Points are stored flat as size and pts0, pts1 and so on; onResume reads them back in
		// pairs.
		editor.putInt("size", pointCount);
		if (pointCount > 0) {
			for (int i = 0; i < pointCount; i++) {
				editor.putFloat("pts" + i, points.get(i));
			}
		}
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears state field by field rather than with reset(), then reloads saved points; the
		// first pair also becomes lastX and lastY. With saved data the screen opens in Test mode
		// and the graph is redrawn, and in either case the pattern is rebuilt from what was
		// loaded.
		releaseTime = pressTime = pressDurationMs = 0;
		lastX = 0;
		lastY = 1;
		segmentStartMs = 0;
		segmentValue = 1;
		points.clear();
		touchState = 0;
		vibrating = testing = false;
		
		prefs = this.getSharedPreferences("vibpatsave", MODE_PRIVATE);
		pointCount = prefs.getInt("size", 0);
		if (pointCount > 0) {
			lastX = prefs.getFloat("pts" + 0, 0);
			lastY = prefs.getFloat("pts" + 1, 1);
			addPoint(lastX, lastY);
			for (int i = 2; i < pointCount; i+=2) {
				addPoint(prefs.getFloat("pts" + i, 0), prefs.getFloat("pts" + (i + 1), 0));
			}
			startButton.setText("    Test    ");
			clearButton.setEnabled(true);
			saveButton.setEnabled(true);
			vibToggle.setEnabled(false);
			vibToggle.setChecked(false);
			int pointCount =  points.size();
			drawPoints = new float[pointCount + 4];
			for (int index = 0; index < pointCount; index+=2) {
				drawPoints[index] = points.get(index) * graphWidth / 5000f;
				drawPoints[index + 1] =  points.get(index + 1) * (graphHeight + 1);
				drawPoints[index + 1] += 4f + (points.get(index + 1) * -8f);
			}
			renderPoints = drawPoints.clone();
		}
		loaded = true;
		buildPattern();
		graph.invalidate();
	}
}
