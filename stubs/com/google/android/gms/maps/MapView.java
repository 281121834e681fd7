// Stand-in for Google Play services maps' MapView (see OnMapReadyCallback): a blank view whose GoogleMap
// stand-in exists from onCreate on; getMapAsync hands it over on the main thread, as Google's does.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void onCreate(Bundle savedInstanceState) {
        // The bundle is ignored, so no camera state is restored; Google's MapView restores the map
        // state it saved there.
        if (map == null) {
            map = new GoogleMap(this);
            for (OnMapReadyCallback callback : waiting) {
                deliver(callback);
            }
            waiting.clear();
        }
    }

    // No map is drawn, so starting and resuming have nothing to do.
    public final void onStart() {
    }

    public final void onResume() {
    }

    /** Before onCreate the callback waits for it, like Google's map, which needs onCreate first. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Google's getMapAsync must be called on the main thread and checks this; here any thread
        // is accepted.
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }
}
