// Stand-in for Google Play services maps' Projection (see OnMapReadyCallback): a snapshot of the camera
// and the map view's size, turning points into screen pixels with the Web Mercator projection (a world
// 256 dp wide at zoom 0, doubling with each zoom level); the camera's target sits at the centre of the
// view less the map's padding. android-maps-utils reads getVisibleRegion();
// toScreenLocation is for the InfoWindowController, which places windows above markers.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.0511287798;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;
    private final double screenCenterX;
    private final double screenCenterY;

    /** padding: left, top, right, bottom in pixels. */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        // Tilt and bearing are not applied; Google's projection turns and tilts points with the
        // camera.
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.centerX = worldX(camera.target);
        this.centerY = worldY(camera.target);
        this.width = width;
        this.height = height;
        this.screenCenterX = (padding[0] + width - padding[2]) / 2.0;
        this.screenCenterY = (padding[1] + height - padding[3]) / 2.0;
    }

    private double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private LatLng fromScreen(double x, double y) {
        double worldX = centerX + x - screenCenterX;
        double worldY = Math.max(0.0, Math.min(worldSize, centerY + y - screenCenterY));
        double lng = worldX / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - centerX;
        // The nearer copy of the world, so points across the 180th meridian land beside the centre.
        dx -= Math.rint(dx / worldSize) * worldSize;
        return new Point((int) Math.round(screenCenterX + dx), (int) Math.round(screenCenterY + worldY(location) - centerY));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLngBounds bounds = width >= worldSize
                // The whole world fits across the view.
                ? new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farLeft.latitude, Math.nextDown(180.0)))
                : new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
