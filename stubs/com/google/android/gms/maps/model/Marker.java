// Stand-in for Google Play services maps' Marker (see LatLng): a marker on a stand-in GoogleMap, which
// keeps it in its list until it is removed or the map is cleared, and shows its info window.
package com.google.android.gms.maps.model;

public final class Marker {
    private final Host map;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    /** Stand-in only: the map that holds the marker (GoogleMap implements it privately). */
    public interface Host {
        void remove(Marker marker);

        void setInfoWindowShown(Marker marker, boolean shown);

        boolean isInfoWindowShown(Marker marker);
    }

    public Marker(MarkerOptions options, Host map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        map.remove(this);
    }

    public void showInfoWindow() {
        map.setInfoWindowShown(this, true);
    }

    public void hideInfoWindow() {
        map.setInfoWindowShown(this, false);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
