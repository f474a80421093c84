/*
 * Hosts the app's settings screen, built from the pref_general resource, with an Up button that
 * acts as Back. The save-credentials switch is kept in the default shared preferences. The
 * fragment listens for changes to it and, when it turns off, wipes every stored user ID and
 * password through ProviderSiteData. On a device without a secure lock screen the switch is forced
 * off and disabled. Static helpers let other screens read and write the same setting without the
 * fragment.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "MHealth";
    public static final String KEY_SAVE_CREDS = "save_credentials";

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                new GeneralPreferenceFragment()).commit();

        Utilities.setStatusBarColor(this, R.color.primary);

        setupActionBar();
    }


    /**
     * Set up the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            // Held in a field so that onDestroy can unregister this same instance.
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    Log.d(TAG, "onSharedPreferenceChanged key: " + key);

                    // If user has unchecked to save creds then delete all saved user ids and passwords
                    if (key.equals(KEY_SAVE_CREDS)
                            && !findPreference(KEY_SAVE_CREDS).getSharedPreferences().getBoolean(KEY_SAVE_CREDS, false)) {
                        ProviderSiteData.clearSavedUserIDsAndPasswords(getActivity());
                    }
                }
            };

            // Registered before the lock-screen check below, so the forced switch-off there also
            // reaches this listener and clears saved credentials.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .registerOnSharedPreferenceChangeListener(preferenceListener);

            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (keyguardManager.isDeviceSecure()) {
                findPreference(KEY_SAVE_CREDS).setEnabled(true);
            } else {
                // Only a stored true is switched off, so nothing is written when the setting is
                // already false or unset.
                if (settings.getBoolean(KEY_SAVE_CREDS, false)) {
                    // Through the switch, so it shows off as well as storing false.
                    ((SwitchPreferenceCompat) findPreference(KEY_SAVE_CREDS)).setChecked(false);
                }
                findPreference(KEY_SAVE_CREDS).setEnabled(false);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    @SuppressWarnings("ConstantConditions")
    static Boolean getSaveCredentialsSetting(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        if (settings.contains(KEY_SAVE_CREDS)) {
            return settings.getBoolean(KEY_SAVE_CREDS, false);
        } else {
            return null;
        }
    }

    /**
     * apply writes asynchronously, but registered listeners are still notified. While the settings
     * fragment exists, storing false over a true value here therefore also triggers the credential
     * wipe.
     */
    static void setSaveCredentialsSetting(Activity activity, boolean isTrue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SAVE_CREDS, isTrue);
        editor.apply();
    }
}
