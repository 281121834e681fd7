package eu.quarivik.invisiblecity.view.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.view.change_location.Activity_ChangeLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends AppTestCase {

    @Test
    public void slidesPageThroughToDoneWhichOpensCityPickerForResult() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        View skip = tutorial.findViewById(R.id.intro_skip);
        TextView done = tutorial.findViewById(R.id.intro_done);
        assertEquals(View.GONE, done.getVisibility());

        skip.performClick();
        settle(100);
        assertEquals(1, tutorial.getPager().getCurrentItem());
        assertEquals(View.GONE, done.getVisibility());
        skip.performClick();
        settle(100);
        assertEquals(2, tutorial.getPager().getCurrentItem());
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("Let's start", done.getText().toString());

        done.performClick();
        IntentForResult picker = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Activity_ChangeLocation.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("TUTORIAL", picker.intent.getStringExtra("TUTORIAL"));
        assertEquals(10000, picker.requestCode);
    }
}
