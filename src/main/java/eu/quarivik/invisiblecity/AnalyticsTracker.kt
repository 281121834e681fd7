/*
 * Sends named Firebase Analytics events for user actions, mostly with no parameters; only a search
 * sends one. Tab and city events add the given text to the event name. The companion gives one
 * shared instance built from Main_Application's context.
 */
package eu.quarivik.invisiblecity

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import eu.quarivik.invisiblecity.helpers.LazyValue

class AnalyticsTracker(context: Context) {

  private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

  fun logCalendarAction() {
    analytics.logEvent("ACTION_CALENDAR", Bundle.EMPTY)
  }

  fun logSearch(query: String) {
    val bundle = Bundle()
    // "search_term" is Firebase's standard search parameter key, so the query shows up as the
    // search term.
    bundle.putString("search_term", query)
    analytics.logEvent("SEARCH_EVENT", bundle)
  }

  fun logTab(name: String) {
    // The name is appended as it is, so logTab("MAP") logs "TAB_MAP"; the result must keep to
    // Firebase's event-name rules (letters, digits, underscores).
    analytics.logEvent("TAB_" + name, Bundle.EMPTY)
  }

  fun logGetDirections() {
    analytics.logEvent("ACTION_GET_DIRECTIONS", Bundle.EMPTY)
  }

  fun logGetTicket() {
    analytics.logEvent("ACTION_GET_TICKET", Bundle.EMPTY)
  }

  fun logPhone() {
    analytics.logEvent("ACTION_PHONE", Bundle.EMPTY)
  }

  fun logShare() {
    analytics.logEvent("ACTION_SHARE", Bundle.EMPTY)
  }

  fun logCityPickedClosest() {
    analytics.logEvent("CITY_PICKED_CLOSEST", Bundle.EMPTY)
  }

  fun logCityPickedPlanetEarth() {
    analytics.logEvent("CITY_PICKED_PLANET_EARTH", Bundle.EMPTY)
  }

  fun logNoSearch() {
    analytics.logEvent("NO_SEARCH_EVENT", Bundle.EMPTY)
  }

  fun logCityPicked(location: String) {
    // Same as logTab: logCityPicked("PARIS") logs "CITY_PICKED_PARIS".
    analytics.logEvent("CITY_PICKED_" + location, Bundle.EMPTY)
  }

  fun logEventUnsave() {
    analytics.logEvent("ACTION_EVENT_UNSAVE", Bundle.EMPTY)
  }

  fun logEventSave() {
    analytics.logEvent("ACTION_EVENT_SAVE", Bundle.EMPTY)
  }

  // Shared instance, created on first use from the application context
  companion object : LazyValue<AnalyticsTracker>({
    AnalyticsTracker(Main_Application.instance.applicationContext)
  })
}
