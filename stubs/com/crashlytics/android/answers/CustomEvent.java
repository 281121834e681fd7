// Stand-in for Fabric Answers' CustomEvent (see Answers): a named event. getCustomType is stand-in only,
// for tests.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String customType;

    public CustomEvent(String customType) {
        this.customType = customType;
    }

    public String getCustomType() {
        return customType;
    }

    @Override
    public String toString() {
        return "CustomEvent{" + customType + "}";
    }
}
