/*
 * Launches the app the way the launcher does and checks its first screen. The test resolves the
 * single MAIN/LAUNCHER activity in the package and sets Robolectric's clock to the JDK wall time.
 * It then builds that activity up to resumed and prints a text dump of the screen, made from the
 * tab specs and from collectTexts' walk of the view tree. The dump must show the tab labels and
 * the first reminder time. The options menu is checked before the activity is torn down.
 */
package com.torderel.vibrationreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The app's start (J0), as Android does it: the launcher activity is resolved from the manifest
 * through the package manager and brought up to resumed; what its screen shows is printed.
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Appends one line per visible, non-empty TextView, Buttons included since they extend
     * TextView, in depth-first order, each as its class's simple name, a colon and its text.
     */
    static void collectTexts(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree, and isShown is also false when any
        // ancestor is hidden.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        // TextView does not extend ViewGroup, so each view is either printed or descended into,
        // never both.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherOpensMainScreen() throws Exception {
        // The package restriction keeps the query to this app's own launcher entries.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one launcher entry must exist, or the class taken from found.get(0) below would
        // be an arbitrary pick.
        assertEquals(1, found.size());
        // A device's clock reads the wall time; the JDK's Calendar is not instrumented, so it does.
        long now = Calendar.getInstance().getTimeInMillis();
        // With both clocks on the same instant, the reminder time the screen shows can be
        // predicted from now.
        SystemClock.setCurrentTimeMillis(now);
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        StringBuilder screen = new StringBuilder("Title: " + activity.getTitle() + "\n");
        // Robolectric's TabHost keeps the tabs as specs rather than indicator views.
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(R.id.thMain));
        screen.append("Tabs: ").append(shadowOf(tabs.getSpecByTag("First_Tab")).getIndicatorLabel())
                .append(" | ").append(shadowOf(tabs.getSpecByTag("Second_Tab")).getIndicatorLabel())
                .append(" (open: ").append(shadowOf(tabs.getCurrentTabSpec()).getIndicatorLabel())
                .append(")\n");
        // Starting at the decor view also takes in the title bar and any other window-level views.
        collectTexts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);

        assertTrue(activity instanceof MainActivity);
        String text = screen.toString();
        // The first tab is the one open right after launch.
        assertTrue(text, text.contains("Tabs: Interval based | Daily Reminder (open: Interval based)"));
        // The first reminder is the default 00:01 picker offset from now.
        assertTrue(text, text.contains("First Reminder at: " + new SimpleDateFormat(
                "yyyy-MM-dd hh:mm a", Locale.US).format(now + 60000).toLowerCase(Locale.US)));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Help", menu.findItem(R.id.help).getTitle().toString());
        assertTrue(menu.findItem(R.id.about).isVisible());
        assertTrue(menu.findItem(R.id.feedback).isVisible());
        // The custom-pattern help item is in the menu but stays hidden on the main screen.
        assertFalse(menu.findItem(R.id.cusvibhelp).isVisible());
        // Tearing the activity down stops the threads it started, so none run into the next test.
        controller.pause().stop().destroy();
    }
}
