package eu.quarivik.invisiblecity.dialog

import android.app.Activity

import eu.quarivik.invisiblecity.R

import f.b.a.c

/**
 * Each method builds a new instance and returns it without showing it. The caller decides when to
 * show it.
 */
object DialogFactory {

    @JvmStatic
    fun createNoBrowserDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.browser_dialog_error_no_browser_title, null)
        dialog.a(R.string.browser_dialog_error_no_browser_content, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * The activity is finished from two handlers, so this is only for screens that cannot go on
     * once the event has ended.
     */
    @JvmStatic
    fun createEventEndedDialog(activity: Activity, eventName: String): c {
        val dialog = c(activity)
        dialog.a(null, eventName)
        dialog.a(R.string.generic_screen_dialog_error_event_ended_content, null, null)
        dialog.b(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        // Added alongside the button handler so the screen is also finished by this second route.
        f.b.a.o.a.a(dialog) {
            activity.finish()
        }
        return dialog
    }

    @JvmStatic
    fun createNoCalendarDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.calendar_dialog_error_no_calendar_title, null)
        dialog.a(R.string.calendar_dialog_error_no_calendar_content, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createErrorMessageRetryDialog(activity: Activity, message: String?): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        // A null message falls back to the check-internet text, unlike createErrorMessageDialog,
        // which passes null through.
        dialog.a(null, message ?: activity.getString(R.string.generic_check_internet_retry), null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createDeleteWarningDialog(activity: Activity): c {
        val dialog = c(activity).apply {
            // The body comes from the city_delete_warning layout rather than from string
            // resources.
            f.b.a.q.a.a(this, R.layout.city_delete_warning)

            b(R.string.generic_positive_action_ok)
        }


        return dialog
    }

    @JvmStatic
    fun createErrorMessageDialog(activity: Activity, message: String?): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        dialog.a(null, message, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Same resources and calls as createRetryDialog. Changing one does not change the other.
     */
    @JvmStatic
    fun createGenericErrorDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        dialog.a(R.string.generic_check_internet_retry, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Same resources and calls as createMissingIdFollowErrorDialog. Changing one does not change
     * the other.
     */
    @JvmStatic
    fun createMissingIdFollowDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.action_follow_dialog_error_missing_id_title, null)
        dialog.a(R.string.action_follow_dialog_error_missing_id_content, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createNoEventDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        dialog.a(R.string.generic_screen_dialog_error_no_event_content, null, null)
        dialog.b(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        f.b.a.o.a.a(dialog) {
            activity.finish()
        }
        return dialog
    }

    @JvmStatic
    fun createMissingIdFollowErrorDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.action_follow_dialog_error_missing_id_title, null)
        dialog.a(R.string.action_follow_dialog_error_missing_id_content, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createRetryDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        dialog.a(R.string.generic_check_internet_retry, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Same resources and calls as createNoEventDialog, including finishing the activity from both
     * handlers.
     */
    @JvmStatic
    fun createNoEventAltDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        dialog.a(R.string.generic_screen_dialog_error_no_event_content, null, null)
        dialog.b(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        f.b.a.o.a.a(dialog) {
            activity.finish()
        }
        return dialog
    }

    @JvmStatic
    fun createNoVenueDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.generic_text_error, null)
        dialog.a(R.string.generic_screen_dialog_error_no_venue_content, null, null)
        dialog.b(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        f.b.a.o.a.a(dialog) {
            activity.finish()
        }
        return dialog
    }

    /**
     * No button handlers are set here. LocationPermissionHelper attaches them before showing.
     */
    @JvmStatic
    fun createPermissionsDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.permissions_title, null)
        dialog.a(R.string.permissions_message, null, null)
        return dialog
    }

    @JvmStatic
    fun createNoPhoneDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.phone_dialog_error_no_phone_title, null)
        dialog.a(R.string.phone_dialog_error_no_phone_content, null, null)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createStagingDialog(activity: Activity): c {
        val dialog = c(activity)
        f.b.a.q.a.a(dialog, R.layout.dialog_staging)
        dialog.b(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Same strings as createMissingIdFollowDialog, but with no b(...) call.
     */
    @JvmStatic
    fun createMissingIdDialog(activity: Activity): c {
        val dialog = c(activity)
        dialog.a(R.string.action_follow_dialog_error_missing_id_title, null)
        dialog.a(R.string.action_follow_dialog_error_missing_id_content, null, null)
        return dialog
    }

}
