/*
 * Builds the app's error and notice dialogs for an Activity, each from fixed string or layout
 * resources and mostly with a single OK button. Every method only configures and returns the
 * MaterialDialog, so the caller must call show(). Some dialogs also finish their activity when
 * closed, and LocationPermissionHelper takes the buttonless permissions dialog and adds its own
 * buttons before showing it.
 */
package eu.quarivik.invisiblecity.dialog

import android.app.Activity

import eu.quarivik.invisiblecity.R

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView

object DialogFactory {

    @JvmStatic
    fun createNoBrowserDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.browser_dialog_error_no_browser_title)
        dialog.message(R.string.browser_dialog_error_no_browser_content)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * The activity is finished both from the OK handler and from onDismiss, so leaving the dialog
     * any other way, such as back or a touch outside, also closes the screen.
     */
    @JvmStatic
    fun createEventEndedDialog(activity: Activity, eventName: String): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(text = eventName)
        dialog.message(R.string.generic_screen_dialog_error_event_ended_content)
        dialog.positiveButton(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        dialog.onDismiss {
            activity.finish()
        }
        return dialog
    }

    /**
     * OK has no handler, so the activity stays open, unlike the no-event and no-venue dialogs.
     */
    @JvmStatic
    fun createNoCalendarDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.calendar_dialog_error_no_calendar_title)
        dialog.message(R.string.calendar_dialog_error_no_calendar_content)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * A null message falls back to the generic check-internet text, so the dialog always has a
     * body; createErrorMessageDialog below hands null on to the library instead.
     */
    @JvmStatic
    fun createErrorMessageRetryDialog(activity: Activity, message: String?): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(text = message ?: activity.getString(R.string.generic_check_internet_retry))
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Has no title: all content comes from the city_delete_warning layout, and only OK is added in
     * code.
     */
    @JvmStatic
    fun createDeleteWarningDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity).apply {
            customView(R.layout.city_delete_warning)

            positiveButton(R.string.generic_positive_action_ok)
        }


        return dialog
    }

    @JvmStatic
    fun createErrorMessageDialog(activity: Activity, message: String?): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(text = message)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Builds the same dialog as createRetryDialog: error title, check-internet text and OK.
     */
    @JvmStatic
    fun createGenericErrorDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(R.string.generic_check_internet_retry)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * createMissingIdFollowErrorDialog builds an identical dialog with the same title, message and
     * OK button.
     */
    @JvmStatic
    fun createMissingIdFollowDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.action_follow_dialog_error_missing_id_title)
        dialog.message(R.string.action_follow_dialog_error_missing_id_content)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Like createEventEndedDialog, closing this dialog by any route finishes the activity;
     * createNoEventAltDialog builds the same dialog.
     */
    @JvmStatic
    fun createNoEventDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(R.string.generic_screen_dialog_error_no_event_content)
        dialog.positiveButton(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        dialog.onDismiss {
            activity.finish()
        }
        return dialog
    }

    @JvmStatic
    fun createMissingIdFollowErrorDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.action_follow_dialog_error_missing_id_title)
        dialog.message(R.string.action_follow_dialog_error_missing_id_content)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createRetryDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(R.string.generic_check_internet_retry)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createNoEventAltDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(R.string.generic_screen_dialog_error_no_event_content)
        dialog.positiveButton(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        dialog.onDismiss {
            activity.finish()
        }
        return dialog
    }

    /**
     * The same finish-on-close pattern as the no-event dialogs, with the no-venue message.
     */
    @JvmStatic
    fun createNoVenueDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.generic_text_error)
        dialog.message(R.string.generic_screen_dialog_error_no_venue_content)
        dialog.positiveButton(R.string.generic_positive_action_ok) {
            activity.finish()
        }
        dialog.onDismiss {
            activity.finish()
        }
        return dialog
    }

    /**
     * No buttons are set here: LocationPermissionHelper.showPermissionDialog adds positive and
     * negative buttons that request the permissions or report the denial, so a dialog shown
     * straight from this method offers no choice.
     */
    @JvmStatic
    fun createPermissionsDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.permissions_title)
        dialog.message(R.string.permissions_message)
        return dialog
    }

    /**
     * The phone and email dialogs follow the same title, message and OK pattern with their own
     * string resources.
     */
    @JvmStatic
    fun createNoPhoneDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.phone_dialog_error_no_phone_title)
        dialog.message(R.string.phone_dialog_error_no_phone_content)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    @JvmStatic
    fun createNoEmailDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.email_dialog_error_no_email_title)
        dialog.message(R.string.email_dialog_error_no_email_content)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * The staging notice comes entirely from the dialog_staging layout; only the OK button is
     * added in code.
     */
    @JvmStatic
    fun createStagingDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.customView(R.layout.dialog_staging)
        dialog.positiveButton(R.string.generic_positive_action_ok)
        return dialog
    }

    /**
     * Same strings as createMissingIdFollowDialog, but with no positiveButton call.
     */
    @JvmStatic
    fun createMissingIdDialog(activity: Activity): MaterialDialog {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.action_follow_dialog_error_missing_id_title)
        dialog.message(R.string.action_follow_dialog_error_missing_id_content)
        return dialog
    }

}
