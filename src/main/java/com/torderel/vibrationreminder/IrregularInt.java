package com.torderel.vibrationreminder;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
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

/**
 * Activity for editing a list of intervals. The list is kept as a comma separated string of four
 * digit HHMM entries in a hidden EditText, and it is returned to the caller under "irregularint".
 */
public class IrregularInt extends BaseActivity {

    private Intent outputIntent;
    private Bundle outputBundle, inputBundle;
    private EditText etIrrInt;
    private TextView tvIrrVibIntNum, tvIrrVibChgIntNum;
    private TimePicker tpIrreg;
    private TimePicker tpIrrChg;
    private Toast selNumToast, maxNumToast;
    private int hrPrev, minPrev;
    private int hrChgPrev, minChgPrev;
    private int hr, min;
    private int selIndNum;
    //Number shown for the next interval to add
    private int numVibInt = 2;

    private Spanned[] irrintArr = new Spanned[0];

    //Handler for delayed toast
    private final Handler toastHandler = new Handler();

    private String logTag = "TAG_sampledev IrRegularInt";

    //Function to retrieve the number with its ordinal suffix
    String getNumSuffix(int n)
    {
        // Suffixes are indexed by the last digit, so 1 gives "1st", 22 gives "22nd" and 40 gives
        // "40th".
        String numSuffix[] = { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };

        // Numbers ending in 11, 12 or 13 take "th" even though their last digit is 1, 2 or 3. For
        // example, 112 gives "112th", not "112nd".
        switch (n % 100)
        {
            case 11:
            case 12:
            case 13:
                return n + "th";
            default:
                return n + numSuffix[n%10];
        }
    }

    //Function to change the interval at the given index, or remove it when 00:00 is given
    void edIrrInt(int hr, int min, int index)
    {
        //Old array of intervals
        String irrstrOld[] = etIrrInt.getText().toString().split(",");

        // 00:00 means "remove". The change dialog's picker listener keeps the picker off 00:00, so
        // only the remove button normally reaches this branch.
        if (hr == 0 && min == 0) {

            // Each kept entry is appended with a trailing comma. For example, removing index 1
            // from "0130,0045,0200" leaves "0130,0200,". split(",") later drops the trailing empty
            // string, so no extra entry appears.
            etIrrInt.setText("");

            //Reconstruct the string array without the selected index value
            for(int i = 0; i < irrstrOld.length; ++i)
            {
                if(i == index)
                {
                    continue;
                }
                etIrrInt.setText(etIrrInt.getText() + irrstrOld[i] + ",");
            }
        }
        else{
            etIrrInt.setText("");

            // index must lie within the split entries. Both parts are padded to two digits, so
            // hour 1 and minute 5 become "0105".
            irrstrOld[index] = String.format("%02d", hr) + String.format("%02d", min);

            //Stitch the strings together
            for(int i = 0; i < irrstrOld.length; ++i)
            {
                etIrrInt.setText(etIrrInt.getText() + irrstrOld[i] + ",");
            }
        }

    }

    //Build the formatted list entries from the comma separated interval string
    Spanned[] toListEntries(String intervalsText)
    {
        Spanned[] entries;

        // The empty case needs its own branch. "".split(",") gives one empty element, and the
        // substring calls below would throw on it.
        if(!intervalsText.equals("")) {

            String s[] = intervalsText.split(",");

            entries = new Spanned[s.length];

            for (int i = 0; i < s.length; i++) {
                // Every entry needs at least four characters after trimming: chars 0-1 are hours
                // and chars 2-3 are minutes. For example, entry 0 "0130" is labelled "01." with
                // 01:30.
                s[i] = s[i].trim();
                entries[i] = Html.fromHtml("<small>" + String.format("%02d", (i + 1)) + ".</small>    Hr  <b><font color='#04F7C3'>" + s[i].substring(0, 2) + ":" + s[i].substring(2, 4) + "</font></b>  Min");
            }
        }
        else{
            entries = new Spanned[0];
        }

        return entries;

    }

    @Override
    public void onBackPressed() {

        // Back returns the string that was passed in, not the edited one. Edits are only returned
        // through the set button. An empty input is reported as cancelled.
        if (inputBundle.getString("constructirrint").equals("")) {

            setResult(RESULT_CANCELED);
        } else {
            outputBundle.putString("irregularint", inputBundle.getString("constructirrint"));
            outputIntent.putExtras(outputBundle);
            setResult(RESULT_OK, outputIntent);

        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(logTag, " dev oncreate called in irregular int");

        setContentView(R.layout.irrintlist);

        //Retrieve the intent from callee activity
        Intent inputIntent = getIntent();
        //Initialise outputIntent
        outputIntent = new Intent();

        inputBundle = inputIntent.getExtras();

        outputBundle = new Bundle();

        //Hidden edittext holding the interval string
        etIrrInt = findViewById(R.id.etIrrVibInt);
        // The text starts empty here and is filled from init_irrint further down, once the adapter
        // exists.
        etIrrInt.setText("");
        etIrrInt.setVisibility(View.GONE);


        int init_hr = inputBundle.getInt("constructhr");
        int init_min = inputBundle.getInt("constructmin");
        String init_irrint = inputBundle.getString("constructirrint");

        //Get ListView from xml
        ListView intervalList = findViewById(R.id.lvIrr);

        // The text is still empty at this point, so the list starts with no items.
        irrintArr = toListEntries(etIrrInt.getText().toString());

        final ArrayList<Spanned> irrarrlist = new ArrayList<Spanned>(Arrays.asList(irrintArr));

        final Dialog changeDialog = new Dialog(this);

        //Change Interval custom Dialog
        changeDialog.setContentView(R.layout.irrchgdialog);

        changeDialog.setTitle("Custom Interval");

        tpIrrChg = changeDialog.findViewById(R.id.tpIrrChg);
        Button bIrrChgDiaChg = changeDialog.findViewById(R.id.bIrrDiaChg);
        Button bIrrChgDiaRem = changeDialog.findViewById(R.id.bIrrDiaRem);

        tvIrrVibChgIntNum = changeDialog.findViewById(R.id.tvIrrChgIntNum);

        //Set timepicker format as 24hr
        tpIrrChg.setIs24HourView(true);

        selNumToast = Toast.makeText(this, "Please select time interval", Toast.LENGTH_SHORT);

        maxNumToast = Toast.makeText(this, "Maximum number of intervals reached", Toast.LENGTH_LONG);

        // getView reads irrintArr rather than the adapter's own item. Every update reassigns
        // irrintArr before refilling the adapter, which keeps the two the same length.
        final ArrayAdapter<Spanned> adapter = new ArrayAdapter<Spanned>(this, android.R.layout.simple_list_item_1, android.R.id.text1, irrarrlist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;

                textView.setText(irrintArr[position]);

                return view;
            }
        };
        intervalList.setAdapter(adapter);

        intervalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                //Get the selected index number
                selIndNum = position;

                //Get the array of irregular interval items
                String irrstr[] = etIrrInt.getText().toString().split(",");

                //Get the hours and minutes from the concatenated irregular interval string
                hr = Integer.parseInt(irrstr[selIndNum].substring(0,2));
                // Each entry is expected to be four digits, in HHMM form.
                min = Integer.parseInt(irrstr[selIndNum].substring(2,4));


                //Zero interval defaults to 00:01
                if (hr == 0 && min == 0) {
                    tpIrrChg.setCurrentHour(0);
                    tpIrrChg.setCurrentMinute(1);

                    // These must match what the picker shows before the user touches it. The time
                    // listener compares against them to detect wraparound.
                    hrChgPrev = 0;
                    minChgPrev = 1;
                } else {
                    //Set the corresponding hrs and mins in the time picker
                    tpIrrChg.setCurrentHour(hr);
                    tpIrrChg.setCurrentMinute(min);

                    hrChgPrev = hr;
                    minChgPrev = min;
                }

                //Update the numbers corresponding to the irregular interval being edited/added
                tvIrrVibChgIntNum.setText("Change " + getNumSuffix(selIndNum + 1) + " Interval");

                changeDialog.show();
            }
        });


        bIrrChgDiaRem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDialog.dismiss();

                //Remove the selected interval from the interval string
                edIrrInt(0, 0, selIndNum);

                // irrintArr is rebuilt before the adapter is refilled, because getView indexes
                // irrintArr by position.
                irrintArr = toListEntries(etIrrInt.getText().toString());

                //Update the listview
                adapter.clear();

                for (int i = 0; i < irrintArr.length; i++) {
                    adapter.add(irrintArr[i]);
                }

                adapter.notifyDataSetChanged();
            }
        });

        bIrrChgDiaChg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Update the interval string with the picked time
                edIrrInt(tpIrrChg.getCurrentHour(), tpIrrChg.getCurrentMinute(), selIndNum);


                //Update the listview
                irrintArr = toListEntries(etIrrInt.getText().toString());

                adapter.clear();

                for (int i = 0; i < irrintArr.length; i++) {
                    adapter.add(irrintArr[i]);
                }

                adapter.notifyDataSetChanged();

                //Dismiss the custom dialog
                changeDialog.dismiss();
            }
        });

        Button bListSet = findViewById(R.id.bListSet);

        bListSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Get the array of irregular interval items
                String irrstr[] = etIrrInt.getText().toString().split(",");
                // Validation runs before anything is returned. One bad entry blocks the whole
                // save.
                boolean isInvalid = false;

                for(int i = 0; i < irrstr.length; ++i)
                {
                    //Remove any whitespaces around any irregular interval element
                    irrstr[i] = irrstr[i].trim();

                    //Set "0000" in place of ""
                    if(i == irrstr.length - 1)
                    {
                        // An empty list splits into a single "", which becomes "0000" here and is
                        // dropped again when rebuilding, so an empty list is saved as "". A real
                        // 0000 in the last position is dropped as well.
                        if(irrstr[i].equals("")){
                            irrstr[i] = "0000";
                        }
                    }

                    //Check if the irregular int is valid
                    try
                    {
                        // Every entry must be exactly four characters and parse as a number.
                        // Long.valueOf throws NumberFormatException for anything else.
                        if(irrstr[i].length() != 4){
                            isInvalid = true;
                            break;
                        }
                        else
                        {
                            Long.valueOf(irrstr[i]);
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        isInvalid = true;
                        e.printStackTrace();
                    }
                }

                //Only set and save values if irregular intervals are valid
                if (!isInvalid)
                {
                    String resultIrregInt = "";

                    //Reconstruct irregular interval string
                    for(int i = 0; i < irrstr.length; ++i)
                    {
                        // The string is rebuilt with no trailing comma, so ["0130","0200"] gives
                        // "0130,0200".
                        if(i == irrstr.length - 1)
                        {
                            //Exclude ‘0000’ at the end of irregular interval
                            if(!irrstr[i].equals("0000")){
                                resultIrregInt += irrstr[i];
                            }
                            break;
                        }
                        resultIrregInt += irrstr[i] + ",";
                    }

                    //Set the constructed irregular intervals back in
                    outputBundle.putString("irregularint", resultIrregInt);
                    outputIntent.putExtras(outputBundle);
                    setResult(RESULT_OK, outputIntent);
                    finish();
                }
                else
                {
                    // On invalid input nothing is returned and the activity stays open.
                    etIrrInt.selectAll();
                }
            }
        });

        Button bListCan = findViewById(R.id.bListCan);

        bListCan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        tvIrrVibIntNum = findViewById(R.id.tvIrrVibIntNum);

        final Dialog intDialog = new Dialog(this);

        //Irregular Intervals custom Dialog
        intDialog.setContentView(R.layout.irrintdialog);

        intDialog.setTitle("Custom Intervals");

        tpIrreg = intDialog.findViewById(R.id.tpIrreg);
        Button bIrrIntDiaSet = intDialog.findViewById(R.id.bIrrIntDiaSet);
        Button bIrrIntDiaCancel = intDialog.findViewById(R.id.bIrrIntDiaCancel);

        tvIrrVibIntNum = intDialog.findViewById(R.id.tvIrrVibIntNum);

        //Set timepicker format as 24hr
        tpIrreg.setIs24HourView(true);

        //Set the timepicker to the currently set time interval
        if ((init_hr == 0) && (init_min == 0)) {
            //Set the time for the irregular interval to 00:01
            tpIrreg.setCurrentHour(0);
            tpIrreg.setCurrentMinute(1);

            hrPrev = 0;
            minPrev = 1;
        } else {
            //Set the corresponding hrs and mins in the time picker
            tpIrreg.setCurrentHour(init_hr);
            tpIrreg.setCurrentMinute(init_min);

            hrPrev = init_hr;
            minPrev = init_min;
        }

        //Set the irregular interval string if it has been previously created
        if (!init_irrint.equals("")) {
            etIrrInt.setText(init_irrint);

            irrintArr = toListEntries(etIrrInt.getText().toString());

            //Update the listview
            adapter.clear();

            for (int i = 0; i < irrintArr.length; i++) {
                adapter.add(irrintArr[i]);
            }
            adapter.notifyDataSetChanged();
        } else {
            intDialog.show();
        }

        bIrrIntDiaSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //If hr and min not greater than 0, then don't set
                if (tpIrreg.getCurrentHour() == 0 && tpIrreg.getCurrentMinute() == 0) {
                    selNumToast.show();

                    //Hide toast handler after specified interval
                    toastHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selNumToast.cancel();
                        }
                    }, 800);
                }

                //Set the hours and mins in the edit text
                else {
                    // The first entry gets no leading comma, and each later entry is prefixed with
                    // one.
                    if (etIrrInt.getText().toString().equals("")) {
                        etIrrInt.setText(String.format("%02d", tpIrreg.getCurrentHour()) + String.format("%02d", tpIrreg.getCurrentMinute()));

                        irrintArr = toListEntries(etIrrInt.getText().toString());

                        adapter.clear();

                        for (int i = 0; i < irrintArr.length; i++) {
                            adapter.add(irrintArr[i]);
                        }
                    } else {
                        etIrrInt.setText(etIrrInt.getText().toString() + "," + String.format("%02d", tpIrreg.getCurrentHour()) + String.format("%02d", tpIrreg.getCurrentMinute()));

                        irrintArr = toListEntries(etIrrInt.getText().toString());

                        adapter.clear();

                        for (int i = 0; i < irrintArr.length; i++) {
                            adapter.add(irrintArr[i]);
                        }
                    }

                    //Reset the timepicker to 0 and 1
                    tpIrreg.setCurrentHour(0);
                    tpIrreg.setCurrentMinute(1);

                    //Update the numbers corresponding to the irregular interval being edited/added
                    tvIrrVibIntNum.setText("Select " + getNumSuffix(numVibInt) + " Interval");

                    //Increase the number of time intervals by one
                    ++numVibInt;

                    //Once the maximum number of intervals reached, close the dialog
                    if (numVibInt > 101) {
                        intDialog.dismiss();

                        //Show maximum number of intervals reached toast
                        maxNumToast.show();

                        //Hide toast handler after specified interval
                        toastHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                maxNumToast.cancel();
                            }
                        }, 2000);
                    }
                }
            }
        });

        bIrrIntDiaCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intDialog.dismiss();
            }
        });

        //Set the hour and minute event handlers

        tpIrrChg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                //If previously 23:59 and now 00:00, switch to 00:01
                if ((hrChgPrev == 23) && (minChgPrev == 59)) {
                    if ((hourOfDay == 0) && (minute == 0)) {
                        timePicker.setCurrentMinute(1);
                        minute = 1;
                    }
                //If previously 00:01 and now 00:00, switch to 23:59
                } else if ((hrChgPrev == 0) && (minChgPrev == 1)) {
                    if ((hourOfDay == 0) && (minute == 0)) {
                        timePicker.setCurrentMinute(59);
                        timePicker.setCurrentHour(23);
                        hourOfDay = 23;
                        minute = 59;
                    }
                }

                //Check if the values selected are 00:00 -- NOT ALLOWED
                else if ((hourOfDay == 0) && (minute == 0)) {
                    timePicker.setCurrentMinute(1);
                    minute = 1;
                }

                //Remember the previous hrs and mins
                hrChgPrev = hourOfDay;
                minChgPrev = minute;
            }
        });


        // Same wraparound rules as the change picker, tracked with hrPrev and minPrev for the add
        // dialog.
        tpIrreg.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                //If previously 23:59 and now 00:00, switch to 00:01
                if ((hrPrev == 23) && (minPrev == 59)) {
                    if ((hourOfDay == 0) && (minute == 0)) {
                        timePicker.setCurrentMinute(1);
                        minute = 1;
                    }
                //If previously 00:01 and now 00:00, switch to 23:59
                } else if ((hrPrev == 0) && (minPrev == 1)) {
                    if ((hourOfDay == 0) && (minute == 0)) {
                        timePicker.setCurrentMinute(59);
                        timePicker.setCurrentHour(23);
                        hourOfDay = 23;
                        minute = 59;
                    }
                }

                //Check if the values selected are 00:00 -- NOT ALLOWED
                else if ((hourOfDay == 0) && (minute == 0)) {
                    timePicker.setCurrentMinute(1);
                    minute = 1;
                }

                //Remember the previous hrs and mins
                hrPrev = hourOfDay;
                minPrev = minute;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The help item is hidden on this screen.
        menu.findItem(R.id.cusvibhelp).setVisible(false);
        return true;
    }
}
