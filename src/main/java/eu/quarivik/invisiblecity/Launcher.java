/*
 * Start screen that decides whether to show the tutorial and then redirects after a delay.
 * checkTutorialState reads the stored user with id 0 and sets showTutorial, and the timer delay
 * depends on that flag, so the check must run before scheduling. When the activity is launched
 * with a TARGET_SERVER extra, the store is first emptied by an async Realm transaction, and the
 * check and the scheduling happen in its callbacks. The task runs on the UI thread, cancels itself
 * and the timer, starts Tutorial or BaseActivity as the root of a new task, and finishes this
 * activity's affinity; onDestroy cancels both.
 */
package eu.quarivik.invisiblecity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.view.onboarding.Tutorial;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Launcher extends AppCompatActivity {

    private boolean launched;
    private boolean showTutorial = false;
    /**
     * Holds this activity and is set in onCreate after the task is built; the task does nothing
     * while it is null or while the activity is finishing.
     */
    private AppCompatActivity activity;
    /**
     * Created in onCreate and set to null by onDestroy; the async callbacks test it so they don't
     * schedule on a cancelled timer.
     */
    private Timer timer = null;
    private TimerTask redirectTask;
    /** Set while checkTutorialState retries once after deleting the store. */
    private boolean retryingTutorialState;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A missing user, or a stored user whose isActive is true, sets showTutorial and calls
     * SystemUser.createUser; a user that isn't active leaves showTutorial unchanged.
     */
    public void checkTutorialState() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            SystemUser user = realm.where(SystemUser.class)
                    .equalTo("id", Integer.valueOf(0))
                    .findFirst();
            if (user == null) {
                showTutorial = true;
                SystemUser.createUser(getApplicationContext());

            } else {
                if (user.isActive()) {
                    showTutorial = true;
                    SystemUser.createUser(getApplicationContext());
                }
            }
        } catch (Exception e) {
            // On failure the open instance is closed before Realm.deleteRealm is called with the app
            // configuration, and then the whole check is retried.
            e.printStackTrace();
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            Realm.deleteRealm(Main_Application.realmConfig);
            // The retry is made once: a store that still fails leaves the tutorial state as it is.
            if (retryingTutorialState) {
                return;
            }
            retryingTutorialState = true;
            checkTutorialState();
            retryingTutorialState = false;
        } finally {
            // The finally block runs on every path, including after the catch has closed the
            // instance and after the nested retry has returned.
            RealmUtils.closeRealm(realm);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        timer = new Timer();
        redirectTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The task runs on the timer thread, so the redirect is posted to the UI
                        // thread; a finishing activity gets no redirect.
                        if (activity != null && !activity.isFinishing()) {
                            if (showTutorial) {
                                // Cancelling the task and the timer first keeps the redirect to a
                                // single run.
                                redirectTask.cancel();
                                timer.cancel();
                                launched = true;
                                final Intent intent = new Intent(activity, Tutorial.class);
                                // NEW_TASK together with CLEAR_TASK makes the tutorial the only
                                // activity in a fresh task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                try {
                                    // On API 21 and later the status bar background is shared
                                    // through a scene transition; if building or starting it
                                    // throws IllegalArgumentException, the intent is started
                                    // without options.
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        List<Pair<View, String>> pairs = new ArrayList<>();
                                        pairs.add(Pair.create(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                                        startActivity(intent, options.toBundle());

                                    } else {
                                        startActivity(intent);
                                    }
                                } catch (IllegalArgumentException e) {
                                    startActivity(intent);

                                } finally {
                                    // Runs after either start, closing this activity and any
                                    // activities below it with the same affinity.
                                    finishAffinity();
                                }
                            } else {
                                // Same steps as the tutorial branch, with BaseActivity as the
                                // target.
                                redirectTask.cancel();
                                timer.cancel();
                                launched = true;
                                final Intent intent = new Intent(activity, BaseActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                try {
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        List<Pair<View, String>> pairs = new ArrayList<>();
                                        pairs.add(Pair.create(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                                        startActivity(intent, options.toBundle());
                                    } else {
                                        startActivity(intent);
                                    }

                                } catch (IllegalArgumentException e) {
                                    startActivity(intent);

                                } finally {
                                    finishAffinity();
                                }
                            }
                        }
                    }
                });
            }
        };
        // Set after the task exists and before any scheduling, so the task reads a non-null
        // reference when it runs.
        activity = this;
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.not_saved_green));
        }
        // A TARGET_SERVER extra switches the server. The redirect is scheduled only after the
        // async transaction has ended and the tutorial state is known.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("TARGET_SERVER")) {
            // The value is stored globally before the store is wiped; any non-zero value stops
            // getServerUrl from deriving one from the stored user.
            Main_Application.targetServer = getIntent().getExtras().getInt("TARGET_SERVER");
            final Realm realm = Realm.getDefaultInstance();
            realm.refresh();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Removes every object in the default store, including the stored user.
                    r.deleteAll();
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // The instance opened for the transaction is closed here and on error.
                    RealmUtils.closeRealm(realm);
                    // The extra is read again from the intent; the same value was already copied
                    // to targetServer above.
                    SystemUser.updateNotificationMode(getIntent().getExtras().getInt("TARGET_SERVER"));
                    SystemUser.ensureUserReady(getApplicationContext());
                    checkTutorialState();
                    // Left before the transaction ended: onDestroy has cancelled the timer.
                    if (timer == null) {
                        return;
                    }
                    if (showTutorial) {
                        // Tutorial launches wait 4000 ms before redirecting, and other launches
                        // wait 500 ms.
                        timer.schedule(redirectTask, 4000);
                    } else {
                        timer.schedule(redirectTask, 500);
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    RealmUtils.closeRealm(realm);
                    // When the wipe fails, the store file itself is deleted after the instance is
                    // closed, because Realm refuses to delete a file that still has open
                    // instances.
                    Realm.deleteRealm(Main_Application.realmConfig);
                    checkTutorialState();
                    if (timer == null) {
                        return;
                    }
                    if (showTutorial) {
                        timer.schedule(redirectTask, 4000);
                    } else {
                        timer.schedule(redirectTask, 500);
                    }
                }
            });

        } else {
            // Without the extra, the user setup, the check and the scheduling all run directly on
            // the main thread inside onCreate.
            SystemUser.ensureUserReady(getApplicationContext());
            checkTutorialState();
            if (showTutorial) {
                timer.schedule(redirectTask, 4000);
            } else {
                timer.schedule(redirectTask, 500);
            }
        }
    }

    /**
     * Cancelling and clearing both fields stops a pending redirect once this activity is gone and
     * tells the async callbacks not to schedule.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;

        }

        if (redirectTask != null) {
            redirectTask.cancel();
            redirectTask = null;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
