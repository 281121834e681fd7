/*
 * Pairs the activity whose UI thread runs a listener's callbacks with the notification scopes that
 * listener accepts. Dispatcher reads both on every dispatch.
 */
package eu.quarivik.invisiblecity.event.bus;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.List;

public class Registration {
    private Activity activity;
    private List<NotificationScope> targets;

    public Registration(Activity activity, List<NotificationScope> targets) {
        this.activity = activity;
        this.targets = targets;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<NotificationScope> getTargets() {
        return targets;
    }

    /**
     * The host activity is read only once, so a fragment that is not attached at this point stores
     * null.
     */
    public Registration(Fragment fragment, List<NotificationScope> targets) {
        this.activity = fragment.getActivity();
        this.targets = targets;
    }
}
