/*
 * Drives the options-menu screens from the main screen and checks what each one shows and sends.
 * openFromMenu clicks a menu item, checks the implicit action it started and builds the screen
 * that action resolves to, pausing the main screen. mailIn unwraps the feedback chooser and checks
 * the mail inside it, and tap replays a whole touch gesture on a view. Device details come from
 * ShadowBuild values set before the main screen starts, and OnMainScreen tears each main screen
 * down after its test.
 */
package com.torderel.vibrationreminder;

import static com.torderel.vibrationreminder.Screens.app;
import static com.torderel.vibrationreminder.Screens.openStarted;
import static com.torderel.vibrationreminder.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The menu screens: Help, About, Feedback and the notification channel, J20-J23. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends OnMainScreen {
    /**
     * The action is checked before resolving, so a menu item that starts the wrong screen fails
     * here rather than in the resolver.
     */
    private ActivityController<Activity> openFromMenu(int item, String action) throws Exception {
        startMain();
        shadowOf(main.get()).clickMenuItem(item);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(action, started.getAction());
        return openStarted(main, started);
    }

    /**
     * Every feedback path wraps an ACTION_SEND mail in a chooser, and the mail must go to the
     * address in R.string.email under the fixed subject. It is returned so callers can check its
     * body.
     */
    private static Intent mailIn(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {app().getString(R.string.email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Vibration Reminder User feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail;
    }

    @Test
    public void helpShowsTextsAndDemoLink() throws Exception {
        Activity help = openFromMenu(R.id.help, "android.intent.action.HELP").get();
        assertTrue(help instanceof Help);
        // Each help paragraph lives in its own view, so a text landing in the wrong view fails
        // here.
        assertEquals("• Select the desired vibration type and strength", text(help, R.id.tvHelpText1));
        assertTrue(text(help, R.id.tvHelpText2).contains("Long reminder will vibrate for 3 seconds."));
        assertTrue(text(help, R.id.tvHelpText3).contains("Regular interval:"));
        TextView demo = help.findViewById(R.id.tvDemo);
        // The demo text carries its link as a URLSpan; clicking the first span must start an
        // ACTION_VIEW for that same URL.
        URLSpan[] links = ((Spanned) demo.getText()).getSpans(0, demo.length(), URLSpan.class);
        links[0].onClick(demo);
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(links[0].getURL(), view.getDataString());
    }

    @Test
    public void aboutShowsVersionRatesAndMails() throws Exception {
        Activity about = openFromMenu(R.id.about, "android.intent.action.ABOUT").get();
        assertTrue(about instanceof About);
        // The same 1.0 appears as VersionName in the mail body checked below.
        assertEquals("Version: 1.0", text(about, R.id.tvAppVersion));
        assertTrue(text(about, R.id.tvCreditsName1).contains("Rowan Pike"));

        // The rate button shows a toast first, then opens the store page for this package.
        about.findViewById(R.id.bRate).performClick();
        assertEquals("Opening Google Play store", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("market://details?id=com.torderel.vibrationreminder", store.getDataString());

        // The rating bar and the e-mail text react to touch rather than to performClick, so they
        // get the whole down, move and up gesture.
        assertEquals(Intent.ACTION_VIEW, tap(about, R.id.rbRating).getAction());
        assertEquals("Rate the app on Google_Play_Store", ShadowToast.getTextOfLatestToast());
        assertTrue(mailIn(tap(about, R.id.tvEmailText)).getStringExtra(Intent.EXTRA_TEXT).contains("VersionName: 1.0"));
    }

    /** Touches the view down, across and up, and returns the one screen that this tap opened. */
    private static Intent tap(Activity screen, int id) {
        // All three events share one down time, so they form a single gesture at point (1,1).
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        Intent started = shadowOf(screen).getNextStartedActivity();
        // A second started intent would mean the gesture fired its handler twice.
        assertNull("one tap opens one screen", shadowOf(screen).getNextStartedActivity());
        return started;
    }

    @Test
    public void feedbackMailCarriesDeviceDetails() {
        // These are set before startMain so the device details the main screen builds pick them
        // up.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Phone X");
        startMain();
        shadowOf(main.get()).clickMenuItem(R.id.feedback);
        String body = mailIn(shadowOf(main.get()).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        // The lower-case maker comes back with its first letter capitalized, and the model follows
        // "Model:" with no space.
        assertTrue(body, body.startsWith("DEVICE DETAILS:\nManufacturer: Acme\nModel:Phone X\nRelease: "));
        assertTrue(body, body.contains("VersionName: 1.0\nVersionCode: 1\n"));
    }

    @Test
    public void modelThatNamesItsMakerIsShownAlone() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme Phone X");
        startMain();
        assertEquals("Manufacturer: Acme Phone X", main.get().describeDevice());
    }

    @Test
    public void customPatternHelpItemShowsOnlyOnThePatternScreen() throws Exception {
        startMain();
        assertFalse(shadowOf(main.get()).getOptionsMenu().findItem(R.id.cusvibhelp).isVisible());
        Activity pattern = Robolectric.buildActivity(VibPat.class,
                new Intent("android.intent.action.VIBPAT").putExtra("vibStrength", 10)).setup().get();
        // VibPat opens its help screen on its first launch, and taking that intent here leaves the
        // next one to come from the menu click.
        shadowOf(pattern).getNextStartedActivity();
        // The same help item that is hidden on the main screen is shown on the pattern screen.
        assertTrue(shadowOf(pattern).getOptionsMenu().findItem(R.id.cusvibhelp).isVisible());
        shadowOf(pattern).clickMenuItem(R.id.cusvibhelp);
        assertEquals("android.intent.action.CUSVIBHELP", shadowOf(pattern).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationChannelIsRegistered() {
        // Starting the main screen registers the channel, which must then exist with low
        // importance.
        startMain();
        NotificationChannel channel = ((NotificationManager) app().getSystemService(NotificationManager.class))
                .getNotificationChannel("VibrationReminderCHN1");
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }
}
