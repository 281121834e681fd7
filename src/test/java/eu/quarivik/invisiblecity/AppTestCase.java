/*
 * Subclasses get one backend per test class, started after the JDK's method list is patched, and a
 * fresh store per test: leftover Realms are closed before it, and cancelling, deletion and a final
 * looper idle follow it. waitFor is the loop every helper that expects asynchronous work goes
 * through, mixing looper time with real sleeps so that posted messages and background threads both
 * advance. The read helpers return empty values rather than fail.
 */
package eu.quarivik.invisiblecity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.data.SystemUser;

import io.realm.Realm;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the app's tests share: the backend stand-in on the port the app's string resources name, a
 * store emptied after each test, waiting for the work the app does on other threads (Volley, async
 * Realm transactions) while its main looper runs, and reading what the app stored and shows.
 */
public abstract class AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Must come before the first PATCH the app sends, so it runs before the backend starts.
        allowPatch();
        BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    /**
     * A Realm left open on this thread by an earlier test keeps a delivery flag whose message the
     * looper reset dropped, and would never notify again: close it, so the app opens a fresh one.
     */
    @Before
    public void closeLeftRealm() {
        // getDefaultInstance adds a reference on this thread, so the loop closes that one too and
        // ends only when every reference is released.
        Realm realm = Realm.getDefaultInstance();
        while (!realm.isClosed()) {
            realm.close();
        }
    }

    @After
    public void emptyStore() {
        // a request still on its way would store its answer in the next test's store
        RequestManager.getInstance(Main_Application.instance).getRequestQueue().cancelAll(request -> true);
        // Lets answers already handed to the main looper run before the store is deleted.
        settle(300);
        Realm.deleteRealm(Main_Application.realmConfig);
        // The store's last delivery must run before Robolectric drops the looper's messages.
        shadowOf(Looper.getMainLooper()).idle();
        Main_Application.targetServer = 0;
    }

    /**
     * Runs the main looper, its clock moving on with real time so that delayed posts come due, until
     * the condition holds; false when the time is up first.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Example: millis 300 gives about seven rounds, each moving the looper clock 20 ms and
        // sleeping 20 ms of real time for background threads.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after each idle, so work the looper just ran is seen at once.
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /** Runs the main looper for the given time. */
    public static void settle(long millis) {
        // The condition never holds, so this always runs for the whole time.
        waitFor(() -> false, millis);
    }

    /** Whether the stored user passes the test. */
    public static boolean userIs(Predicate<SystemUser> test) {
        Realm realm = Realm.getDefaultInstance();
        try {
            SystemUser user = realm.where(SystemUser.class).findFirst();
            // With no stored user the test is not called and the answer is false.
            return user != null && test.test(user);
        } finally {
            realm.close();
        }
    }

    /** Berlin as the user's city, stored as the city picker stores it. */
    public static void chooseBerlin() {
        // The city can only be set once the app has created its user.
        assertTrue(waitFor(() -> userIs(user -> true), 5000));
        SystemUser.updateCity(1, "Berlin");
        // cityId changes only after the update has been stored and delivered.
        assertTrue(waitFor(() -> Main_Application.cityId == 1, 5000));
    }

    /** The text of a TextView of the activity, "" when it has none with that id. */
    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The message of the dialog shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.md_text_message);
        return message == null ? "" : message.getText().toString();
    }

    /** The visible venue names of a list, in order (the separator row has none). */
    public static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = nameOf(list.getChildAt(i));
            if (name.getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    public static TextView nameOf(View row) {
        TextView name = row.findViewById(R.id.viewholder_navigation_venues_list_venues_name);
        // Rows of the other venue layout carry their name under a different id.
        return name != null ? name : row.findViewById(R.id.viewholder_navigation_venues_list_quarivik_venues_name);
    }

    /** The venues the backend lists as followed by the user (GET /follow?user=). */
    public static String followed(int user) {
        try (InputStream in = new URL(Main_Application.getServerUrl() + "/follow?user=" + user).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, an unreachable backend or a bad answer, yields an empty string.
            return "";
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH (the app updates /users/self with it); the JDK's,
     * which Robolectric hands the app, knows no PATCH. Its list of methods takes it in place of TRACE.
     */
    private static void allowPatch() throws Exception {
        // The static array is shared by the whole JVM, so the patch stays for later test classes;
        // the contains check keeps a second run from looking up TRACE, which is gone by then.
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        if (!Arrays.asList(methods).contains("PATCH")) {
            methods[Arrays.asList(methods).indexOf("TRACE")] = "PATCH";
        }
    }
}
