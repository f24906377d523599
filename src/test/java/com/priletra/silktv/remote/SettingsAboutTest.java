/*
 * Exercises the Settings and About screens under Robolectric, which records the intents an
 * activity starts instead of launching them. Each test pairs a MainActivity, taps a drawer row,
 * and builds the target screen from the intent that tap queued. The settings test toggles both
 * check boxes and the language radios. It then rebuilds MainActivity from the intent Settings
 * starts on back, to watch the About row's label change language. The about test checks the
 * version text and the intent each link starts.
 */
package com.priletra.silktv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.priletra.silktv.remote.helper.CurrentState;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14 and 15: the Settings and About screens, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    /**
     * Clears the three prefs the settings test writes, so each test starts with none of them
     * stored.
     */
    @After
    public void leave() throws Exception {
        CurrentState.removePref("vibrate");
        CurrentState.removePref("keepScreenOn");
        CurrentState.removePref("language");
        Phone.leave();
    }

    @Test
    public void settingsAreStoredAndAppliedAndTheLanguageRestartsTheMainScreen() throws Exception {
        MainActivity main = Phone.pair();
        // With no language pref stored, the About row shows its Georgian label; picking radioGeo
        // at the end must bring the same text back.
        assertEquals("პროგრამის შესახებ", aboutRow(main));
        Settings settings = open(main, R.id.settings, Settings.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.vibrate).getVisibility());
        // Each click stores its pref at once, before Settings is left.
        settings.findViewById(R.id.vibrateCheckBox).performClick();
        settings.findViewById(R.id.keepScreenOnCheckBox).performClick();
        assertTrue(CurrentState.getBoolFromPref("vibrate") && CurrentState.getBoolFromPref("keepScreenOn"));
        // Keep-screen-on applies to the Settings window straight away, not only after a restart.
        assertTrue(keepsScreenOn(settings));
        // Picking English changes nothing on the current MainActivity; only the one that restart
        // builds shows it.
        settings.findViewById(R.id.radioEng).performClick();
        assertEquals("English", ((TextView) settings.findViewById(R.id.radioEng)).getText().toString());

        // The old reference is replaced so that later clicks reach the live main screen.
        main = restart(main, settings);
        assertEquals("About", aboutRow(main));
        assertTrue(keepsScreenOn(main));
        main.findViewById(R.id.OK).performClick();
        // With vibrate on, tapping OK vibrates; Robolectric's shadow Vibrator keeps the last
        // duration, expected to be 30 ms.
        assertEquals(30, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        settings = open(main, R.id.settings, Settings.class);
        settings.findViewById(R.id.radioGeo).performClick();
        assertEquals("პროგრამის შესახებ", aboutRow(restart(main, settings)));
    }

    @Test
    public void aboutShowsTheVersionAndItsLinksOpenTheBrowserAndTheDialer() throws Exception {
        About about = open(Phone.pair(), R.id.about, About.class);
        assertEquals("ვერსია 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertBrowses(about, R.id.silknet_link, R.string.silknet_link);
        assertBrowses(about, R.id.priletra_link, R.string.priletra_link);
        about.findViewById(R.id.hotline).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer, so no call is placed by the tap; the number itself is
        // not checked.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
    }

    /** Taps the drawer row and opens the screen it starts. */
    private static <T extends Activity> T open(MainActivity main, int row, Class<T> screen) {
        main.findViewById(row).performClick();
        // getNextStartedActivity takes the intent the tap queued, so the screen gets that intent's
        // extras, and setup drives it through start-up.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Back from Settings after a change closes the main screen and opens a new one. */
    private static MainActivity restart(MainActivity main, Settings settings) {
        settings.onBackPressed();
        // Backing out after a change must finish the old MainActivity as well as Settings; the new
        // main screen comes from the intent Settings started.
        assertTrue(main.isFinishing() && settings.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static String aboutRow(MainActivity main) {
        // The About row is a ViewGroup whose second child is the label, so a change to that row's
        // layout breaks this lookup.
        return ((TextView) ((ViewGroup) main.findViewById(R.id.about)).getChildAt(1)).getText().toString();
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Reads the window flag bit, which is where keep-screen-on lives, rather than any view.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void assertBrowses(About about, int link, int url) {
        about.findViewById(link).performClick();
        Intent browse = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The expected URL comes from the same string resource, so the check holds whatever
        // address the resource holds.
        assertEquals(about.getString(url), browse.getDataString());
    }
}
