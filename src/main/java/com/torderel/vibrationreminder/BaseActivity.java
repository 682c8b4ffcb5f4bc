/*
 * Base activity that, when created, builds a text block describing the device and the installed
 * app version, and on Android 8.0 or later gets the notification service and registers a
 * low-importance notification channel. It also inflates the shared options menu with white item
 * titles. Menu selections open help or about screens by action string, or open an email chooser
 * whose body starts with the device details. Subclasses must call super.onCreate before they read
 * deviceDetails, packageInfo, feedbackEmail or notificationManager.
 */
package com.torderel.vibrationreminder;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class BaseActivity extends Activity {
    public String deviceDetails = "DEVICE DETAILS:\n";
    public PackageInfo packageInfo = null;
    public String feedbackEmail;
    NotificationManager notificationManager;
    private String logTag = "TAG_appmaker BaseActivity";

    /**
     * Returns "" for null or empty input and otherwise upper-cases only the first character, so
     * "samsung" becomes "Samsung" while "LG" and the rest of each string stay unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * notificationManager must already be set, which onCreate guarantees by assigning it under the
     * same API check just before this call. Re-registering an existing channel id on every
     * onCreate does not duplicate it, because the platform updates the existing channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Vibraion Reminder";
            String description = "Vibration reminder Low priority channel";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("VibrationReminderCHN1", name, importance);
            channel.setDescription(description);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Avoids naming the maker twice: with manufacturer "Nokia" and model "Nokia 3" the result is
     * "Manufacturer: Nokia 3", while "Google" with "Pixel 5" gives "Manufacturer:
     * Google\nModel:Pixel 5". The startsWith check is case-sensitive.
     */
    String describeDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return "Manufacturer: " + capitalize(model);
        } else {
            return "Manufacturer: " + capitalize(manufacturer) + "\nModel:" + model;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, " dbg onCreate called in " + logTag);
        feedbackEmail = getString(R.string.email);
        // Appends to the header from the field initializer, so each new activity instance builds
        // its own copy of the text once.
        deviceDetails = deviceDetails + describeDevice() + "\n";
        deviceDetails = deviceDetails + "Release: " + Build.VERSION.RELEASE + "\n";

        try {
            // Flag 0 asks for no optional sections; only versionName and versionCode are read from
            // the result.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        deviceDetails = deviceDetails + "VersionName: " + packageInfo.versionName + "\n" + "VersionCode: " + packageInfo.versionCode + "\n";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = getSystemService(NotificationManager.class);

            createNotificationChannel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {//As defined in res.menu main.xml
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        // menu is your menu object
        for (int i = 0; i < menu.size(); i++) {

            MenuItem menuItem = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0); //fix the color to white
            menuItem.setTitle(spanString);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help, custom-vibration help and about are launched by action string, so they reach
        // whichever activity declares that action. Every case that does not return assigns i
        // before startActivity.
        Intent i = null;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.help:
                i = new Intent("android.intent.action.HELP");
                break;

            case R.id.cusvibhelp:
                i = new Intent("android.intent.action.CUSVIBHELP");
                break;

            case R.id.about:
                i = new Intent("android.intent.action.ABOUT");
                break;

            case R.id.feedback:

                // EXTRA_EMAIL takes an array of addresses. The chooser lets the user pick the
                // sending app, and the body starts with deviceDetails so the user's text follows
                // it.
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
                intent1.putExtra(Intent.EXTRA_SUBJECT, "Vibration Reminder User feedback");

                intent1.putExtra(Intent.EXTRA_TEXT, deviceDetails + "\n\nPlease enter your feedback below: \n");

                intent1.setType("plain/text");

                i = Intent.createChooser(intent1, "Select email...");
                break;

            // Returning false for unknown ids leaves the item to the framework's normal handling.
            default:
                return false;
        }

        startActivity(i);

        return false;
    }
}
