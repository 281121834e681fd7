package eu.quarivik.invisiblecity.helpers;

import io.realm.f0;
import io.realm.i0;
import io.realm.w;

public class RealmUtils {

    /**
     * All three helpers do nothing when given null. close() runs only when v() returns false.
     */
    public static void closeRealm(w realm){
        if(realm != null && !realm.v()){
            realm.close();
        }
    }
    
    public static void closeRealmResults(f0 results){
        if(results != null){
            results.x0();
        }
    }
    
    public static void closeRealmAsync(i0 results){
        if(results != null){
            results.e();
        }
    }
}
