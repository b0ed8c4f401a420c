/*
 * Robolectric tests for the Settings screen. Before each test, open() builds the activity, runs
 * the main looper and picks out the PreferenceFragment at android.R.id.content. All later lookups
 * and clicks go through that fragment, and pressBack() hands back the dialog the activity shows.
 * The tests cover four things: every key Settings reads has a preference, the three player
 * checkboxes exclude one another, back after a change asks about a restart, and back after a
 * net-zero change asks nothing.
 */
package com.garsalor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    private PreferenceFragment prefs;

    @Before
    public void open() {
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Runs whatever the activity queued on the main looper during setup, so that the fragment
        // lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private CheckBoxPreference click(String key) {
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(key);
        // Clicking through the preference screen toggles the box the way a tap would, so the
        // activity's change listeners run as well.
        box.performClick(prefs.getPreferenceScreen());
        return box;
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) prefs.findPreference(key)).isChecked();
    }

    private AlertDialog pressBack() {
        // The back key goes straight to onKeyDown. The looper is then run so that any dialog it
        // opens is actually shown before getLatestDialog reads it; the result is null if no dialog
        // appeared.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void everyKeyThatSettingsReadsIsOnTheScreen() {
        for (String key : new String[] {"KEEP_SCREEN_ON", "IGNORE_NOMEDIA", "HANDLE_HIDDEN_FILES", "USE_IGNORE_LIST",
                "USE_PLAYER_TOUCH_COMMANDS", "AUTOMATICALLY_CHOOSE_PLAYER", "USE_HARDWARE_PLAYER_ONLY",
                "USE_SOFTWARE_PLAYER_ONLY", "FORCE_ONLINE_SOFT_PLAYER", "FULLHD_FAST_DECODE", "NEW_TAG_PERIOD"}) {
            // The key is used as the assertion message, so a failure names the preference that is
            // missing.
            assertTrue(key, prefs.findPreference(key) != null);
        }
    }

    @Test
    public void playerChoicesExcludeEachOther() {
        // Checking software-only must clear automatic. Checking hardware-only must then clear
        // software-only. A second click on hardware-only unchecks it, which leaves all three
        // player boxes off.
        assertTrue(click("USE_SOFTWARE_PLAYER_ONLY").isChecked());
        assertFalse(checked("AUTOMATICALLY_CHOOSE_PLAYER"));
        click("USE_HARDWARE_PLAYER_ONLY");
        assertFalse(checked("USE_SOFTWARE_PLAYER_ONLY"));
        assertFalse(click("USE_HARDWARE_PLAYER_ONLY").isChecked());
        assertFalse(checked("AUTOMATICALLY_CHOOSE_PLAYER") || checked("USE_SOFTWARE_PLAYER_ONLY"));
    }

    @Test
    public void backAfterAChangeRestartsOnYes() {
        click("KEEP_SCREEN_ON");
        pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals("com.garsalor.player.MainActivity", restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backAfterAChangeShowsTwoToastsOnNo() {
        // A value written straight into the default preferences file, with mode 0, still counts as
        // a change when back is pressed.
        settings.getSharedPreferences(settings.getPackageName() + "_preferences", 0).edit()
                .putString("NEW_TAG_PERIOD", "7").commit();
        pressBack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The "no" path shows exactly two toasts, one of them the restart notice, and starts no
        // activity.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.settings_restart)));
        assertNull(shadowOf(settings.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backWithNothingChangedAsksNothing() {
        // Toggling twice restores the starting value, so no dialog is shown.
        click("KEEP_SCREEN_ON");
        click("KEEP_SCREEN_ON");
        assertNull(pressBack());
    }
}
