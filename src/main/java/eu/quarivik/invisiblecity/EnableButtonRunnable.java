/*
 * Re-enables the given BaseActivity's lantern icon; since this touches a view, run it on the UI
 * thread.
 */
package eu.quarivik.invisiblecity;

class EnableButtonRunnable implements Runnable {

    final BaseActivity activity;

    EnableButtonRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.lanternIcon.setEnabled(true);
    }
}
