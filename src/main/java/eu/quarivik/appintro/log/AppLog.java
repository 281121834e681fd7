/*
 * Builds Android log tags with a "Log: " prefix, kept within 23 characters, and writes error
 * messages to the Android log by joining the given objects with an optional stack trace.
 */
package eu.quarivik.appintro.log;

import android.util.Log;

public class AppLog {
    private static final int OFFSET = 5;

    private static String prefixTag(String tag) {
        // Tags over 18 characters keep only their first 17: a 20-character name gives 5 + 17 = 22
        // characters.
        if (tag.length() > 23 - OFFSET)
            return "Log: " + tag.substring(0, 23 - OFFSET - 1);
        return "Log: " + tag;
    }

    public static String tagFor(Class klass) {
        return prefixTag(klass.getSimpleName());
    }

    public static void info(String tag, Object... messages) {
    }

    public static void error(String tag, Object... messages) {
        print(tag, Log.ERROR, null, messages);
    }

    private static void print(String tag, int priority, Throwable throwable, Object... objects) {
        String msg;
        // A single object with no throwable is logged by its toString; otherwise all objects are
        // appended with no separator.
        if (throwable != null || objects == null || objects.length != 1) {
            StringBuilder sb = new StringBuilder();
            if (objects != null) {
                for (Object o : objects) {
                    sb.append(o);
                }
            }
            if (throwable != null) {
                sb.append("\n");
                sb.append(Log.getStackTraceString(throwable));
            }
            msg = sb.toString();
        } else {
            msg = objects[0].toString();
        }
        Log.println(priority, tag, msg);
    }
}
