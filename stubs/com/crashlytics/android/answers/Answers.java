// Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers, no longer served and reporting to a
// closed host): keeps the custom events it is given in memory, in order; nothing is sent anywhere.
// getLoggedEvents is stand-in only, for tests.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }

    public synchronized List<CustomEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
