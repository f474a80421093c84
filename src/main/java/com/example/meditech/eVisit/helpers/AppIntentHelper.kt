package com.example.meditech.eVisit.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.example.meditech.eVisit.R

object AppIntentHelper {

    /**
     * Opens the privacy policy page in the browser.
     */
    fun openPrivacyPolicy(activity: Activity) {
        // The address is a string resource, so a resource qualifier can change it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))))
    }
}
