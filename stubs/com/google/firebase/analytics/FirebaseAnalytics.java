// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, which needs the Google services
// plugin's configuration and reports to Google's host): keeps the events it is given, with a copy of
// their parameters, in memory; nothing is sent anywhere. Like Firebase, it drops an event whose name is
// not 1-40 letters, digits and underscores starting with a letter. Event and getLoggedEvents are
// stand-in only, for tests.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Names with a reserved prefix such as firebase_, google_ or ga_ are kept here, while
        // Firebase Analytics drops them.
        if (name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
