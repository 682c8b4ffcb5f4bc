/*
 * Lets the user keep a list of named mute intervals and stores it in shared preferences under the
 * key muteIntText as one comma separated string. intervalsText holds the list. After each change
 * it is split again into the intervals array and copied into the list adapter, whose rows read
 * their text back from that array by position. A single dialog with a time picker serves both
 * adding and editing: the first Set press takes the start time, and the second takes the end time
 * and writes the entry. The string is written out in onPause and read back in onResume.
 */
package com.torderel.vibrationreminder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class MuteSetup extends BaseActivity {
    TextView heading, statusText;
    TextView alarmRangeText;
    TimePicker timePicker;
    Button setButton, removeButton, saveButton, addButton;
    EditText eventText;
    private String summaryText;

    /**
     * Entry times in 12-hour form, hour 1 to 12 with an AM or PM marker; these are the values that
     * get padded and written into stored entries.
     */
    private int startHour = 9, startMinute = 0, endHour = 10, endMinute = 0;
    private String startAmPm = "AM", endAmPm = "PM";
    /**
     * 1 while the dialog waits for the start time, 2 while it waits for the end time; the Set
     * handler branches on this value.
     */
    private int pickStep = 1;
    /**
     * 24-hour values from 0 to 23, converted from the 12-hour fields and pushed into the time
     * picker.
     */
    private int pickerStartHour, pickerStartMinute, pickerEndHour, pickerEndMinute;
    /**
     * startPick and endPick values are read back from the picker in 24-hour form; dialogStart
     * holds the start converted back to 12-hour form for the summary text.
     */
    private int startPickHour, startPickMinute, endPickHour, endPickMinute, dialogStartHour, dialogStartMinute;
    private String pickedAmPm;
    /**
     * Split copy of intervalsText. getView and onItemClick index it by row position, so it must
     * hold the same entries in the same order as the adapter.
     */
    private String[] intervals = {};
    private String intervalsText = "";
    private String displayTime;
    private SharedPreferences preferences;
    ListView muteList;
    ArrayAdapter<String> muteAdapter;
    /**
     * True when the dialog was opened from a row, so the second Set press replaces the entry at
     * selectedIndex instead of appending a new one.
     */
    private boolean editingExisting = false;
    /**
     * Row last tapped; read by both the edit path of the Set handler and the remove button.
     */
    private int selectedIndex = 0;
    private String logTag = "TAG_sampledev MuteSetup";
    private Bundle launchExtras, resultExtras;
    private Intent resultIntent;

    // Splits the comma separated list; each entry is "hhmmAMhhmmPM" followed by the event text.
    String[] splitIntervals(String intString) {
        String[] holder;
        Log.i(logTag, " yuv 1115 getlistcontent : " + intString);
        // The empty check matters because splitting an empty string on commas yields one empty
        // element, which would give a phantom row and make getView call substring(12) on it and
        // throw. An empty list must give a zero-length array.
        if (!(intString.equals(""))) {
            holder = intString.split(",");
            Log.i(logTag, " yuv 1115 getlistcontent cnt: " + holder.length);
            return holder;
        } else {
            holder = new String[0];
            return holder;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag," yuv oncreate");
        setContentView(R.layout.muteintlist);
        // Only displayTime is read from the launch extras, and it is only shown as text inside the
        // dialog.
        launchExtras = getIntent().getExtras();
        resultIntent = new Intent();
        resultExtras = new Bundle();
        displayTime = launchExtras.getString("displayTime","");
        heading = findViewById(R.id.tvDRMuteListHeading);
        muteList = findViewById(R.id.lvMuteList);
        // intervalsText is still empty at this point, so this gives an empty array; the stored
        // list is loaded from preferences a few lines below.
        intervals = splitIntervals(intervalsText);
        editingExisting = false;

        // One dialog is built once and reused for every add and edit; its child views are looked
        // up here and shared by all the handlers below.
        final Dialog dialog = new Dialog(MuteSetup.this);
        dialog.setContentView(R.layout.mutedialog);
        dialog.setTitle("Mute Interval");

        eventText = dialog.findViewById(R.id.etMuteRangeDialogEvent);
        alarmRangeText = dialog.findViewById(R.id.tvMuteDRalarmRangeText);
        statusText = dialog.findViewById(R.id.tvDRMuteRangeStEd);
        timePicker = dialog.findViewById(R.id.tpDRMutetime);
        setButton = dialog.findViewById(R.id.bDRMuteRangeDialogSet);
        removeButton = dialog.findViewById(R.id.bDRMuteRangeDialogRemove);
        alarmRangeText.setText("Alarm Range: " + displayTime);
        preferences = getSharedPreferences("vibremindsave", Context.MODE_PRIVATE);
        intervalsText = preferences.getString("muteIntText", "");
        intervals = splitIntervals(intervalsText);
        // The adapter starts from a copy of intervals; every later change refills it through clear
        // and add instead of changing this list directly.
        muteAdapter = new ArrayAdapter<String>(MuteSetup.this,
                android.R.layout.simple_list_item_2,
                android.R.id.text1,
                new ArrayList<String>(Arrays.asList(intervals))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                Log.i(logTag," yuv 1115 array adapter getview called pos:" + position);
                Log.i(logTag, " yuv 1115 array adapter : muteIntervals.len" + intervals.length);
                // Everything after the 12-character time prefix is the event text, shown on the
                // first line in gray.
                text1.setText(intervals[position].substring(12));
                text1.setTextColor(Color.GRAY);
                text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                String time = intervals[position].substring(0,12);
                // Rebuilds the prefix as two clock times, for example "0905AM1000PM" is shown as
                // 09:05 AM ~ 10:00 PM.
                text2.setText(Html.fromHtml("<b><font color='#04F7C3'>"+time.substring(0,2)+":"+
                        time.substring(2,4)+" "+time.substring(4,6)+" </font></b> ~ "
                        + "<b><font color='#04F7C3'>"+time.substring(6,8)+":"+
                        time.substring(8,10)+" "+time.substring(10,12)+"</font></b>"));
                text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                return view;
            }
        };
        muteList.setAdapter(muteAdapter);
        muteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remember the row so Set can replace it and Remove can drop it; the Remove button
                // is shown only when an existing row is opened.
                selectedIndex = position;
                removeButton.setVisibility(View.VISIBLE);
                String name = intervals[position].substring(12);
                String time = intervals[position].substring(0,12);
                // Fixed offsets: hour at 0-2, minute at 2-4, marker at 4-6 for the start, and the
                // same at 6-12 for the end.
                startHour = Integer.parseInt(time.substring(0,2));
                startMinute = Integer.parseInt(time.substring(2,4));
                startAmPm = time.substring(4,6);
                endHour = Integer.parseInt(time.substring(6,8));
                endMinute = Integer.parseInt(time.substring(8,10));
                endAmPm = time.substring(10,12);
                // Converts the stored 12-hour start to the picker's 24-hour hour: 3 PM becomes 15,
                // 12 PM stays 12, 12 AM becomes 0, and other AM hours are unchanged.
                if(startAmPm.equals("PM")) {
                    if (startHour != 12) {
                        pickerStartHour = startHour + 12;
                    }
                    else {
                        pickerStartHour = startHour;
                    }
                }
                else {
                    if (startHour == 12) {
                        pickerStartHour = 0;
                    } else {
                        pickerStartHour = startHour;
                    }
                }
                pickerStartMinute = startMinute;
                timePicker.setCurrentHour(pickerStartHour);
                timePicker.setCurrentMinute(pickerStartMinute);
                eventText.setText(name);
                editingExisting = true;
                // Opening a row always starts at the start step, even if the dialog was last
                // closed after only one Set press.
                statusText.setText("Select Start time");
                pickStep = 1;
                dialog.show();
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickStep == 1) {
                    // First press: read the start in 24-hour form and keep it in the startPick
                    // fields, because the second press compares it with the end and stores it.
                    startPickHour = timePicker.getCurrentHour();
                    startPickMinute = timePicker.getCurrentMinute();
                    // Back to 12-hour form: 15 becomes 3 PM, 12 stays 12 PM, and 0 becomes 12 AM.
                    if(startPickHour >= 12){
                        pickedAmPm = "PM";
                        dialogStartHour = startPickHour > 12 ? startPickHour - 12 : startPickHour;
                    }else{
                        pickedAmPm = "AM";
                        if(startPickHour == 0){
                            dialogStartHour = 12;
                        }else{
                            dialogStartHour = startPickHour;
                        }
                    }
                    dialogStartMinute = startPickMinute;
                    pickStep = 2;
                    statusText.setText("Select End time");
                    summaryText = String.format("%02d", dialogStartHour) + ":" + String.format("%02d", dialogStartMinute)
                            + " " + pickedAmPm + " ~ " +
                            String.format("%02d", endHour) + ":" + String.format("%02d", endMinute) + " " + endAmPm;

                    // A new entry's end time starts at 9:00 PM. When editing, the end fields still
                    // hold the values parsed from the tapped row, so the picker shows the old end
                    // time.
                    if(!editingExisting) {
                        endHour = 9;
                        endMinute = 0;
                        endAmPm = "PM";
                    }
                    // Same 12-to-24-hour conversion as for the start; the 9 PM default becomes 21.
                    if(endAmPm.equals("PM")) {
                        if (endHour != 12) {
                            pickerEndHour = endHour + 12;
                        }
                        else{
                            pickerEndHour = endHour;
                        }
                    }
                    else {
                        if (endHour == 12) {
                            pickerEndHour = 0;
                        } else {
                            pickerEndHour = endHour;
                        }
                    }
                    pickerEndMinute = endMinute;
                    timePicker.setCurrentHour(pickerEndHour);
                    timePicker.setCurrentMinute(pickerEndMinute);
                } else {
                    // Second press: the start chosen on the first press is still held in
                    // startPickHour and startPickMinute.
                    endPickHour = timePicker.getCurrentHour();
                    endPickMinute = timePicker.getCurrentMinute();

                    // Only an end equal to the start, compared in 24-hour form, is rejected; an
                    // end earlier than the start is accepted. After either toast the dialog stays
                    // open at the end step.
                    if (startPickHour == endPickHour && startPickMinute == endPickMinute) {
                        Toast.makeText(getApplicationContext(), "End time same as start time ", Toast.LENGTH_SHORT).show();

                    } else  if(eventText.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), "Enter event text", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Convert both 24-hour picks to 12-hour form for storage, for example
                            // 0:30 becomes 12 AM with minute 30, and 13:45 becomes 1 PM with
                            // minute 45.
                            if (startPickHour >= 12) {
                                startAmPm = "PM";
                                startHour = startPickHour > 12 ? startPickHour - 12 : startPickHour;
                            } else {
                                startAmPm = "AM";
                                if (startPickHour == 0) {
                                    startHour = 12;
                                } else {
                                    startHour = startPickHour;
                                }
                            }
                            startMinute = startPickMinute;
                            if (endPickHour >= 12) {
                                endAmPm = "PM";
                                endHour = endPickHour > 12 ? endPickHour - 12 : endPickHour;
                            } else {
                                endAmPm = "AM";
                                if (endPickHour == 0) {
                                    endHour = 12;
                                } else {
                                    endHour = endPickHour;
                                }
                            }
                            endMinute = endPickMinute;
                            summaryText = String.format("%02d", startHour) + ":" + String.format("%02d", startMinute) + " " + startAmPm + " ~ "
                                            + String.format("%02d", endHour) + ":" + String.format("%02d", endMinute) + " " + endAmPm;

                            // Go back to the start step so the next opening of the dialog begins
                            // with the start time.
                            statusText.setText("Select Start time");
                            pickStep = 1;
                            if (!editingExisting) {
                                if(intervalsText.equals(""))
                                {
                                    // Each part is padded with %02d so the time prefix stays
                                    // exactly 12 characters. For example, 9:05 AM becomes
                                    // "0905AM". The substring offsets in getView and onItemClick
                                    // depend on that width. A comma in the event text would split
                                    // the entry, so it is stored as a semicolon.
                                    intervalsText = String.format("%02d", startHour) + String.format("%02d", startMinute) + startAmPm
                                            + String.format("%02d", endHour) + String.format("%02d", endMinute) + endAmPm +
                                            eventText.getText().toString().replace(',', ';');
                                    intervals = splitIntervals(intervalsText);
                                    Log.i(logTag," yuv 1115 add dialog : muteIntervals.len" + intervals.length);
                                    muteAdapter.clear();
                                    for (int i = 0; i < intervals.length; i++) {
                                        muteAdapter.add(intervals[i]);
                                    }
                                } else {
                                    // Appending keeps the existing entries and their order, so the
                                    // new entry becomes the last row; for example "A" plus a new
                                    // entry B gives "A,B".
                                    intervalsText = intervalsText + ","+String.format("%02d", startHour) + String.format("%02d", startMinute) + startAmPm
                                            + String.format("%02d", endHour) + String.format("%02d", endMinute) + endAmPm +
                                            eventText.getText().toString().replace(',', ';');
                                    intervals = splitIntervals(intervalsText);
                                    Log.i(logTag," yuv 1115 add dialog : muteIntervals.len" + intervals.length);
                                    muteAdapter.clear();
                                    for (int i = 0; i < intervals.length; i++) {
                                        muteAdapter.add(intervals[i]);
                                    }
                                }
                                Log.i(logTag,  " yuv 1115 add dialog : notify triggered" );
                            }else {
                                // Split again, replace the tapped entry in place and join again.
                                // The empty check in the loop keeps a comma from appearing before
                                // the first entry.
                                intervals = splitIntervals(intervalsText);
                                intervals[selectedIndex]= String.format("%02d", startHour) + String.format("%02d", startMinute) + startAmPm
                                        + String.format("%02d", endHour) + String.format("%02d", endMinute) + endAmPm +
                                        eventText.getText().toString().replace(',', ';');
                                intervalsText ="";
                                for (int i = 0; i < intervals.length; i++) {
                                    if(intervalsText.equals(""))
                                    {
                                        intervalsText = intervals[i];
                                    }else {
                                        intervalsText = intervalsText + "," + intervals[i];
                                    }
                                }
                                intervals = splitIntervals(intervalsText);
                                Log.i(logTag," yuv 1115 change dialog : muteIntervals.len" + intervals.length);
                                // Refilling the adapter from intervals keeps its rows in the same
                                // order as the array that getView and onItemClick read.
                                muteAdapter.clear();
                                for (int i = 0; i < intervals.length; i++) {
                                    muteAdapter.add(intervals[i]);
                                }
                                Log.i(logTag,  " yuv 1115 chnage dialog : notify triggered" );
                            }
                            // Tells the list to redraw after either the add or the edit path has
                            // refilled the adapter.
                            muteAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }
                }
            });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusText.setText("Select Start time");
                pickStep = 1;
                // Rebuilds the string without the entry at selectedIndex: with entries A,B,C and
                // index 1 the result is "A,C". Removing the only entry leaves an empty string,
                // which splits to zero rows.
                intervals = splitIntervals(intervalsText);
                intervalsText = "";
                for (int i = 0; i < intervals.length; i++) {
                    if (selectedIndex != i) {
                        if(intervalsText.equals(""))
                        {
                            intervalsText = intervals[i];
                        }else {
                            intervalsText = intervalsText + "," + intervals[i];
                        }
                    }
                }
                intervals = splitIntervals(intervalsText);
                Log.i(logTag," yuv 1115 delete dialog : muteIntervals.len" + intervals.length);
                muteAdapter.clear();
                for (int i = 0; i < intervals.length; i++) {
                    muteAdapter.add(intervals[i]);
                }
                Log.i(logTag, " yuv 1115 delete dialog : notify triggered");
                muteAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        // Nothing is written here; finishing the activity runs onPause, which stores
        // intervalsText.
        saveButton = findViewById(R.id.bMuteListSet);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        addButton = findViewById(R.id.bMuteListAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the dialog left over from any earlier edit: empty event text, no Remove
                // button, and the append path for the second Set press.
                eventText.setText("");
                removeButton.setVisibility(View.GONE);
                editingExisting = false;
                // A dialog closed after its first Set starts over from the start step.
                statusText.setText("Select Start time");
                pickStep = 1;
                // New entries start at 9:00 AM, so the conversion below leaves the picker at hour
                // 9 and minute 0.
                startHour = 9;
                startMinute = 0;
                startAmPm = "AM";
                if (startAmPm.equals("PM")) {
                    if (startHour != 12) {
                        pickerStartHour = startHour + 12;
                    } else {
                        pickerStartHour = startHour;
                    }
                } else {
                    if (startHour == 12) {
                        pickerStartHour = 0;
                    } else {
                        pickerStartHour = startHour;
                    }
                }
                pickerStartMinute = startMinute;
                timePicker.setCurrentHour(pickerStartHour);
                timePicker.setCurrentMinute(pickerStartMinute);
                dialog.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Relies on the super call having put an item with id cusvibhelp in the menu, since
        // findItem is used on it right away.
        menu.findItem(R.id.cusvibhelp).setVisible(false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs whenever the screen leaves the foreground, including after Save calls finish, so
        // this is the place where the list is stored. apply writes in the background.
        preferences = getSharedPreferences("vibremindsave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("muteIntText", intervalsText);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences = getSharedPreferences("vibremindsave", Context.MODE_PRIVATE);
        // Reads the string back from the same key that onPause writes and splits it into intervals
        // again.
        intervalsText = preferences.getString("muteIntText", "");
        intervals = splitIntervals(intervalsText);
    }
}
