/*
 * Sorts the device's connectivity into the three codes listed below, using the legacy
 * ConnectivityManager NetworkInfo queries. isOnline reduces the code to a boolean.
 */
package eu.quarivik.invisiblecity.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils2 {

    // Returns connection type. 0: wifi; 1: mobile data; 2: none
    public static int getNetworkType(Context context) {
        // A null context counts as no connection.
        if (context == null)return 2;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean wifiAvailable = wifiInfo != null && wifiInfo.isConnected() && wifiInfo.isAvailable();
        boolean mobileAvailable = mobileInfo != null && mobileInfo.isConnected() && mobileInfo.isAvailable();
        // The active network must also be connected. If it is not, code 2 is returned even when
        // the Wi-Fi or mobile entry reports that it is connected.
        if(!isNetworkConnected(context) || (!wifiAvailable && !mobileAvailable))
            return 2;

        // Wi-Fi is checked first, so with both Wi-Fi and mobile data up the result is 0.
        if(wifiAvailable)
            return 0;

        if(mobileAvailable)
            return 1;


        return 2;
    }


    public static boolean isOnline(Context context){
        if(context == null)return false;
        // True for codes 0 and 1.
        return getNetworkType(context) < 2;
    }

    private static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        if(context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();

        }
        return isConnected;
    }

}
