/*
 * Asks the user for Android runtime permissions grouped into feature-level entries, first showing
 * one explanatory dialog for entries that are not granted and need explaining. requestPermissions
 * filters the entries and builds the dialog. Both dialog buttons lead into getPermissions, which
 * either passes the manifest names to ActivityCompat or, for an empty list, calls the activity's
 * result callback itself. Write storage is judged by a stored preference rather than by the
 * system's grant state.
 */
package com.example.meditech.eVisit.helpers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.example.meditech.eVisit.Preferences
import com.example.meditech.eVisit.Preferences.Preference
import com.example.meditech.eVisit.R

class PermissionHelper(
        val activity: Activity
) {

    enum class Permission(
            val manifestNames: Array<String>,
            val rationale: Rationale
    ) {
        LOCATION(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Rationale(R.string.permission_rationale_location, true)
        ),
        CAMERA(
                arrayOf(Manifest.permission.CAMERA),
                Rationale(R.string.permission_rationale_camera, true)
        ),
        AUDIO(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                Rationale(R.string.permission_rationale_audio, true)
        ),
        WRITE_STORAGE(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Rationale(R.string.permission_rationale_storage, true)
        );

        /**
         * An entry counts as granted if any one of its manifest names is granted, so LOCATION
         * passes with coarse location alone. WRITE_STORAGE ignores the system and reads the stored
         * preference, which defaults to denied.
         */
        fun isGranted(activity: Activity): Boolean {
            return if (this == WRITE_STORAGE) {
                (Preferences.get(activity, Preference.STORAGE_ALLOWED, STORAGE_DENIED) == STORAGE_ACCEPTED)
            } else {
                (manifestNames.any { manifestName ->
                    (ActivityCompat.checkSelfPermission(activity, manifestName) == PackageManager.PERMISSION_GRANTED)
                })
            }
        }

        /**
         * Every entry sets required to true, so entries other than WRITE_STORAGE always report
         * that they need a rationale. WRITE_STORAGE needs one only while its stored value is
         * denied, including when it was never set.
         */
        fun needsRationale(activity: Activity): Boolean {
            return if (this == WRITE_STORAGE) {
                (Preferences.get(activity, Preference.STORAGE_ALLOWED, STORAGE_DENIED) == STORAGE_DENIED)
            } else {
                (rationale.required || manifestNames.any { manifestName ->
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, manifestName)
                })
            }
        }
    }

    fun requestPermissions(permissions: List<Permission>, requestCode: Int) {
        // Only these entries are explained in the dialog and dropped on decline.
        val requirePermissions = permissions.filter {
            !it.isGranted(activity) && it.needsRationale(activity)
        }

        if (!requirePermissions.isNullOrEmpty()) {
            // The dialog message has one line per entry, in the order the caller listed them.
            val rationaleMessage = requirePermissions.joinToString(separator = System.lineSeparator()) { it.rationale.message(activity) }

            AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_rationale_title)
                    .setMessage(rationaleMessage)
                    .setPositiveButton(R.string.permission_rationale_affirm) { dialog, which ->
                        if(permissions.contains(Permission.WRITE_STORAGE)) {
                            // Acceptance is recorded whenever the request includes WRITE_STORAGE,
                            // even if storage was not among the explained entries.
                            Preferences.set(activity, Preference.STORAGE_ALLOWED, STORAGE_ACCEPTED)
                        }
                        getPermissions(permissions, requestCode)
                    }
                    .setNegativeButton(R.string.permission_rationale_decline) { dialog, which ->
                        if(permissions.contains(Permission.WRITE_STORAGE)) {
                            // The denied value keeps storage needing a rationale, so the dialog
                            // appears again on the next request.
                            Preferences.set(activity, Preference.STORAGE_ALLOWED, STORAGE_DENIED)
                        }
                        // Entries that did not need explaining are still requested. If none
                        // remain, getPermissions reports an empty result.
                        getPermissions(permissions - requirePermissions, requestCode)
                    }
                    .show()
        } else {
            // With nothing to explain, the request goes straight to the system without a dialog.
            getPermissions(permissions, requestCode)
        }
    }

    private fun getPermissions(permissions: List<Permission>, requestCode: Int) {
        if (permissions.isNullOrEmpty()) {
            // An empty result is delivered directly so that code waiting on requestCode still
            // receives a callback.
            activity.onRequestPermissionsResult(requestCode, arrayOf(), intArrayOf())
        } else {
            // Manifest names are flattened, so a request for LOCATION and CAMERA sends three names
            // under one request code.
            ActivityCompat.requestPermissions(activity, permissions.flatMap { it.manifestNames.toList() }.toTypedArray(), requestCode)
        }
    }

    /**
     * Pairs a string resource with a flag that forces the dialog. The flag defaults to false, but
     * every entry sets it to true.
     */
    data class Rationale(
            val messageRef: Int,
            val required: Boolean = false
    ) {
        fun message(c: Context) = c.getString(messageRef)
    }

    companion object {
        /**
         * These values are stored under Preference.STORAGE_ALLOWED and compared against it.
         */
        const val STORAGE_ACCEPTED = "accepted"
        const val STORAGE_DENIED = "denied"
    }
}
