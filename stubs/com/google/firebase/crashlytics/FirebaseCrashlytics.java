// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, whose getInstance() throws
// without the Google services plugin's configuration and which reports to Google's host): keeps the
// log lines and exceptions it is given in memory, in order; nothing is sent anywhere. getLogs and
// getRecordedExceptions are stand-in only, for tests.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        // A null throwable is stored here, while Crashlytics ignores it and logs a warning.
        exceptions.add(throwable);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
