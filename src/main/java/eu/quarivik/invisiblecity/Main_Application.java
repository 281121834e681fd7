/*
 * Application setup and shared static state. On start it initialises the time-zone library, Realm
 * with a versioned schema and a migration, a default Roboto font interceptor and the request
 * manager, and then loads the selected city. getServerUrl picks the staging or production base URL
 * from targetServer, deriving that value from the stored user on first need. The pending helpers
 * keep a list of keys.
 */
package eu.quarivik.invisiblecity;

import com.blankj.utilcode.util.Utils;

import androidx.multidex.MultiDexApplication;

import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.migrations.AppRealmMigration;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.List;

public class Main_Application extends MultiDexApplication {

    public static Main_Application instance;
    public static int schemaVersion = 16;
    /**
     * 0 means unresolved; getServerUrl sets 2 when the stored user has notifications enabled and 1
     * otherwise, and only 2 selects the staging URL.
     */
    public static int targetServer = 0;
    /**
     * addPending adds a key only when it is absent, so keys added through it appear at most once.
     */
    public static List<String> pendingKeys = new ArrayList<>();
    public static String cityName = "";
    public static int cityId = 0;
    public static ListScope mode;
    public static double latitude;
    public static double longitude;
    /**
     * Kept so that Launcher can delete the store using the same configuration.
     */
    protected static RealmConfiguration realmConfig;

    public static String getProductionServerUrl() {
        return instance.getString(R.string.url_production_server_v2);
    }

    /**
     * With targetServer 0 and no stored user, the value stays 0 and the production URL is
     * returned, so the lookup is tried again on the next call.
     */
    public static String getServerUrl() {
        try {
            if (targetServer == 0) {
                Realm realm = null;
                try {
                    realm = Realm.getDefaultInstance();
                    SystemUser user = realm.where(SystemUser.class)
                            .equalTo("id", Integer.valueOf(0))
                            .findFirst();
                    if (user != null) {
                        if (user.isNotificationsEnabled()) {
                            targetServer = 2;
                        } else {
                            targetServer = 1;
                        }
                    }
                } catch (RealmException e) {
                    e.printStackTrace();
                } finally {
                    RealmUtils.closeRealm(realm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (targetServer == 2) {
            return instance.getString(R.string.url_staging_server_v1);
        }
        return instance.getString(R.string.url_production_server_v1);
    }

    public static void removePending(String s) {
        for (String key : pendingKeys) {
            if (key.equals(s)) {
                // Breaking right after the removal stops the for-each loop from advancing over the
                // changed list, which could throw ConcurrentModificationException.
                pendingKeys.remove(s);
                break;
            }
        }
    }

    public static void addPending(String s) {
        if (!containsPending(s)) {
            pendingKeys.add(s);
        }

    }

    public static boolean containsPending(String s) {
        for (String key : pendingKeys) {
            if (key.equals(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        // instance is set early so the static URL getters have a context for reading string
        // resources.
        instance = this;
        Realm.init(this);
        Utils.init(this);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(schemaVersion);
        builder.migration(new AppRealmMigration());
        realmConfig = builder.build();
        // The default configuration is set before the SystemUser calls at the end of this method.
        Realm.setDefaultConfiguration(realmConfig);

        ViewPump.Builder calligraphyBuilder = ViewPump.builder();
        calligraphyBuilder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()));
        ViewPump.init(calligraphyBuilder.build());
        mode = ListScope.ALL;
        RequestManager.getInstance(getApplicationContext());
        cityName = SystemUser.getSelectedCityOrCreate(getApplicationContext());
        cityId = SystemUser.getCityIdOrCreate(getApplicationContext());
    }
}
