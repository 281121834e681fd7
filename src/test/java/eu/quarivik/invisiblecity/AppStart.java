/*
 * Drives the app from its launch intent: each pass builds the started activity, lets it settle and
 * captures it, and the next intent recorded by the application shadow feeds the following pass.
 * The loop ends when no activity starts within the wait, because getNextStartedActivity then
 * returns null.
 */
package eu.quarivik.invisiblecity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a phone's launcher does and follows the activities it starts until it waits for
 * the user, printing each screen's visible texts and saving it as target/screens/NN-Name.png. The
 * start, not a test (surefire's default includes miss its name): {@code mvn -B -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = shadowOf(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null; n++) {
            // The intent must name a component whose class is an Activity subclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its window has a
            // size to draw.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // One second of looper time lets asynchronous loads fill the screen before it is
            // captured.
            settle(1000);
            show(activity, new File(String.format("target/screens/%02d-%s.png", n, type.getSimpleName())));
            // No activity started within a few seconds: the app waits for the user.
            waitFor(() -> system.peekNextStartedActivity() != null, 6000);
            // Takes the intent off the shadow's queue; the peek in the wait only looked at it.
            intent = system.getNextStartedActivity();
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        View window = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getName());
        printTexts(window);
        // The bitmap has the decor view's laid-out size and shows everything drawn; only the text
        // listing skips hidden views.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + png);
    }

    /** The texts of the views shown on screen (not hidden, not scrolled or paged off it). */
    private static void printTexts(View view) {
        // isShown() fails when the view or any ancestor is not visible, and a false visible rect
        // means it lies off screen; its children are skipped with it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
