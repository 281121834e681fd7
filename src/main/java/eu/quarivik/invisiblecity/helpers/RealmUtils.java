/*
 * Releases Realm handles: closes a Realm instance, or detaches the change listeners from query
 * results or from a single managed object.
 */
package eu.quarivik.invisiblecity.helpers;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class RealmUtils {

    /**
     * All four helpers do nothing when given null. close() runs only when isClosed() returns false.
     */
    public static void closeRealm(Realm realm){
        if(realm != null && !realm.isClosed()){
            realm.close();
        }
    }
    
    /**
     * The results themselves are left as they are; only their listeners are removed.
     * closeRealmAsync does exactly the same.
     */
    public static void closeRealmResults(RealmResults results){
        if(results != null){
            results.removeAllChangeListeners();
        }
    }
    
    public static void closeRealmAsync(RealmResults results){
        if(results != null){
            results.removeAllChangeListeners();
        }
    }

    public static void closeRealmObject(RealmObject object){
        if(object != null){
            object.removeAllChangeListeners();
        }
    }
}
