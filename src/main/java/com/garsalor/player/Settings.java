/*
 * Shows the app preferences in a PreferenceFragment and, when the user presses Back, checks
 * whether any watched setting differs from its value at start. onCreate snapshots the watched keys
 * into i-prefixed fields, and onKeyDown rereads them into f-prefixed fields and compares each
 * pair. If any pair differs, a dialog offers to restart the app through its launch intent or to
 * just close with notices. The fragment keeps the three player-choice checkboxes mutually
 * exclusive whenever one is turned on.
 */
package com.garsalor.player;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

public class Settings extends AppCompatActivity {

    /**
     * Default shared preferences, read twice to detect changes made in the fragment.
     */
    SharedPreferences sp;
    boolean iKeepOn,fKeepOn,iIgnoreNoMedia,fIgnoreNoMedia,iHiddenFiles,fHiddenFiles,iUseIgnoreList,fUseIgnoreList;
    boolean iUseTouchControls, fUseTouchControls,iAutoChoosePlayer,fAutoChoosePlayer, iUseHW,fUseHW,iUseSW,fUseSW,iForceOnlineSW,fForceOnlineSW;
    boolean iFastDecode,fFastDecode;
    int iTagPeriod,fTagPeriod;
    Context appContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        appContext = getApplicationContext();
        // Replacing android.R.id.content puts the fragment in the activity's own content area,
        // with no layout file.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new PrefsFragment());
        transaction.commit();
        // The defaults here must match those in onKeyDown; otherwise a key that was never written
        // would read differently in the two snapshots and count as changed.
        iKeepOn = sp.getBoolean("KEEP_SCREEN_ON",true);
        iIgnoreNoMedia = sp.getBoolean("IGNORE_NOMEDIA",false);
        iHiddenFiles = sp.getBoolean("HANDLE_HIDDEN_FILES",false);
        iUseIgnoreList = sp.getBoolean("USE_IGNORE_LIST",true);
        iUseTouchControls = sp.getBoolean("USE_PLAYER_TOUCH_COMMANDS",true);
        iAutoChoosePlayer = sp.getBoolean("AUTOMATICALLY_CHOOSE_PLAYER",true);
        iUseHW  = sp.getBoolean("USE_HARDWARE_PLAYER_ONLY",false);
        iUseSW  = sp.getBoolean("USE_SOFTWARE_PLAYER_ONLY",false);
        iForceOnlineSW  = sp.getBoolean("FORCE_ONLINE_SOFT_PLAYER",true);
        iFastDecode  = sp.getBoolean("FULLHD_FAST_DECODE",true);
        // The tag period is stored as a string, so a value that is not an integer makes parseInt
        // throw.
        iTagPeriod = Integer.parseInt(sp.getString("NEW_TAG_PERIOD","1"));
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back runs the comparison, and other keys go straight to the default handling.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            boolean changed = false;
            fKeepOn = sp.getBoolean("KEEP_SCREEN_ON",true);
            fIgnoreNoMedia = sp.getBoolean("IGNORE_NOMEDIA",false);
            fHiddenFiles = sp.getBoolean("HANDLE_HIDDEN_FILES",false);
            fUseIgnoreList = sp.getBoolean("USE_IGNORE_LIST",true);
            fUseTouchControls = sp.getBoolean("USE_PLAYER_TOUCH_COMMANDS",true);
            fAutoChoosePlayer = sp.getBoolean("AUTOMATICALLY_CHOOSE_PLAYER",true);
            fUseHW  = sp.getBoolean("USE_HARDWARE_PLAYER_ONLY",false);
            fUseSW  = sp.getBoolean("USE_SOFTWARE_PLAYER_ONLY",false);
            fForceOnlineSW  = sp.getBoolean("FORCE_ONLINE_SOFT_PLAYER",true);
            fFastDecode  = sp.getBoolean("FULLHD_FAST_DECODE",true);
            fTagPeriod = Integer.parseInt(sp.getString("NEW_TAG_PERIOD","1"));
            // A single differing pair is enough to show the dialog; all eleven pairs are checked
            // either way.
            if(iKeepOn!=fKeepOn) changed = true;
            if(iIgnoreNoMedia!=fIgnoreNoMedia) changed = true;
            if(iHiddenFiles!=fHiddenFiles) changed = true;
            if(iUseIgnoreList!=fUseIgnoreList) changed = true;
            if(iUseTouchControls!=fUseTouchControls) changed = true;
            if(iAutoChoosePlayer!=fAutoChoosePlayer) changed = true;
            if(iUseHW!=fUseHW) changed = true;
            if(iUseSW!=fUseSW) changed = true;
            if(iForceOnlineSW!=fForceOnlineSW) changed = true;
            if(iFastDecode!=fFastDecode) changed = true;
            if(iTagPeriod!=fTagPeriod) changed = true;
            if(changed){
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                finish();
                                // With CLEAR_TOP, if the launch activity is already in the task,
                                // the activities above it are closed instead of a second copy
                                // being stacked on top.
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                break;

                            // Declining keeps the saved values, closes the screen and shows two
                            // toasts, settings_saved and then settings_restart.
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                Toast.makeText(appContext,getString(R.string.settings_saved),Toast.LENGTH_SHORT).show();
                                Toast.makeText(appContext,getString(R.string.settings_restart),Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.settings))
                        .setMessage(getString(R.string.settings_perform_restart))
                        .setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
        }
        // The default key handling still runs, including right after the dialog has been shown.
        return super.onKeyDown(keyCode,event);
    }
    /**
     * Loads the preference screen from R.xml.preferences and links the three player-choice
     * checkboxes.
     */
    public static class PrefsFragment extends PreferenceFragment {
        CheckBoxPreference cAutoSelect,cForceHW,cForceSW;
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The casts require these three keys to be checkbox preferences in the XML.
            cAutoSelect = (CheckBoxPreference) findPreference("AUTOMATICALLY_CHOOSE_PLAYER");
            cForceHW = (CheckBoxPreference) findPreference("USE_HARDWARE_PLAYER_ONLY");
            cForceSW = (CheckBoxPreference) findPreference("USE_SOFTWARE_PLAYER_ONLY");
            Preference.OnPreferenceChangeListener autoSelectChange = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // For a checkbox, newValue is a Boolean whose text is "true" or "false"; only
                    // turning this one on clears the other two, so all three can end up off.
                    if(newValue.toString().equals("true")){
                        cForceHW.setChecked(false);
                        cForceSW.setChecked(false);
                    }
                    // Returning true lets the new value be stored.
                    return true;
                }
            };
            Preference.OnPreferenceChangeListener forceHWChange = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.toString().equals("true")){
                        cAutoSelect.setChecked(false);
                        cForceSW.setChecked(false);
                    }
                    return true;
                }
            };
            Preference.OnPreferenceChangeListener forceSWChange = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.toString().equals("true")){
                        cAutoSelect.setChecked(false);
                        cForceHW.setChecked(false);
                    }
                    return true;
                }
            };
            cAutoSelect.setOnPreferenceChangeListener(autoSelectChange);
            cForceHW.setOnPreferenceChangeListener(forceHWChange);
            cForceSW.setOnPreferenceChangeListener(forceSWChange);
        }
    }
}
