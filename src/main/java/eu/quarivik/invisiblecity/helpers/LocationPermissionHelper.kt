/*
 * Drives the coarse and fine location permission request for an Activity: showPermissionDialog
 * explains the need in a dialog and asks the system, and the activity must forward its
 * onRequestPermissionsResult here so the answer reaches it. Results go only to activities that
 * implement PermissionCallback; any other activity gets no notice.
 */
package eu.quarivik.invisiblecity.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import eu.quarivik.invisiblecity.R
import eu.quarivik.invisiblecity.dialog.DialogFactory

object LocationPermissionHelper {

    /**
     * Request code that ties a system result back to this helper; results carrying any other code
     * are ignored.
     */
    private const val RC_HANDLE_LOCATION_PERM = 500

    interface PermissionCallback {
        fun onPermissionDenied()
        fun onPermissionGranted()
    }

    /**
     * Does nothing when both permissions are already held, so no callback fires in that case;
     * otherwise the dialog's positive button starts the system request and its negative button
     * reports a denial at once.
     */
    @JvmStatic
    fun showPermissionDialog(activity: Activity) {
        if (hasLocationPermissionDenied(activity)) {
            // we do not have the permissions, but we can ask for them
            if (shouldShowRationale(activity)) {
                val dialog = DialogFactory.createPermissionsDialog(activity)
                dialog.positiveButton(R.string.permissions_btn_positive, null) {
                    requestPermissions(activity)
                }
                dialog.negativeButton(R.string.permissions_btn_negative, null) {
                    notifyDenied(activity)
                }

                dialog.show()
            } else {
                // we do not have the permissions, but we can ask silently
                requestPermissions(activity)
            }

        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == RC_HANDLE_LOCATION_PERM) {
            // An empty result array, which the system returns when the request is interrupted,
            // counts as a denial, as does any single refusal.
            if (grantResults.isNotEmpty()
                    && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                notifyGranted(activity)
            } else {
                notifyDenied(activity)
            }
        }
    }

    @JvmStatic
    fun hasLocationPermissionDenied(context: Context): Boolean {
        // True when either permission is missing, so one granted permission alone is not enough.
        return (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
    }

    @JvmStatic
    fun isPermissionGranted(activity: Activity?): Boolean {
        // A null activity gives null, which is not equal to false, so the result is false; true
        // only when both permissions are granted.
        return activity?.let { hasLocationPermissionDenied(it) } == false
    }

    private fun requestPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                RC_HANDLE_LOCATION_PERM
        )
    }

    private fun notifyGranted(activity: Activity) {
        if (activity is PermissionCallback) {
            activity.onPermissionGranted()
        }
    }

    private fun notifyDenied(activity: Activity) {
        if (activity is PermissionCallback) {
            activity.onPermissionDenied()
        }
    }

    private fun shouldShowRationale(activity: Activity): Boolean {
        // the rationale dialog is always shown before asking
        return true
    }
}
