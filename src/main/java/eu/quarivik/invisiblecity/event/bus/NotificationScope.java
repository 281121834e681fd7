package eu.quarivik.invisiblecity.event.bus;

/**
 * This Enum defines the scope of the notification.
 * UserNotification means that the notification should not be read by any listener
 * Generic means that the notification is meant for every view
 * Specific means that the notification is meant for a specific view
 * All is meant for every view, notification and fragment
 */
public enum NotificationScope {
    UserNotification,

    /**
     * Dispatcher.dispatch only delivers to Generic and All; a registration with only the other
     * scopes receives nothing from it.
     */
    Generic,

    Specific,

    All,
}
