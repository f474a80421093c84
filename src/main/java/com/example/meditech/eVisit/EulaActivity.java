package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class EulaActivity extends BaseActivity {

    private Activity activity;
    private String eulaVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        activity = this;
        // The stored value is tied to the text of the eula_version resource, so changing that
        // string asks for consent again.
        eulaVersion = "eula-" + getString(R.string.eula_version); // if we change the string, we must consent again
        String storedEulaVersion = Preferences.get(activity, Preferences.Preference.EULA_VERSION, "");
        // The layout is set only when consent is needed. Otherwise the activity returns RESULT_OK
        // at once without showing anything.
        if (!eulaVersion.equals(storedEulaVersion))
            {
            setContentView(R.layout.activity_eula);
            Utilities.setStatusBarColor(activity, R.color.primary);
            }
        else
            {
            //we already have consent for this version of the EULA so return positively
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            }
        }

    public void cancel(View view)
        {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
        }

    public void confirm(View view)
        {
        //need to store in Preferences the version of EULA that was agreed to
        Preferences.set(activity, Preferences.Preference.EULA_VERSION, eulaVersion);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        }
    }
