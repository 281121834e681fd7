// Stand-in for Google Play services maps' MapsInitializer (see OnMapReadyCallback): the stand-in maps
// need no set-up, so initialize has nothing to load and reports success (ConnectionResult.SUCCESS, 0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
