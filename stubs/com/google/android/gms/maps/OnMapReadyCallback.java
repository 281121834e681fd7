// Stand-in for Google Play services maps' OnMapReadyCallback (play-services-maps is not served here, and
// its maps need Google's host): receives the GoogleMap of a MapView or SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
