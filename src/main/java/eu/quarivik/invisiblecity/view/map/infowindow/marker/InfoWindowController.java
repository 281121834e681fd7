/*
 * Tracks one current marker and keeps a window fragment for it in a frame over the map. Callers
 * build it with a FragmentManager, call attachTo to add the frame, then setGoogleMap. After that
 * they drive it through updateInfoWindow with each marker whose state changed. Showing swaps the
 * fragment in the frame and positions it at once. Hiding clears current first and removes the
 * fragment after an optional shrink. saveState and attachTo keep the frame's id across recreation,
 * and release detaches everything from the map.
 */
package eu.quarivik.invisiblecity.view.map.infowindow.marker;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;

import eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.customview.DisallowInterceptFrameLayout;
import eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.customview.TouchInterceptFrameLayout;
import eu.quarivik.invisiblecity.view.map.infowindow.controller.animation.EmptyAnimationListener;

/**
 * Shows one marker's window fragment at a time, in a frame over the map whose bottom centre sits
 * above the marker (moved by the marker's offset), and keeps it there while the camera moves. It
 * is the map's click and camera listener: map clicks close the window and go on to the listener
 * set here, camera idle goes on to the ClusterManager.
 */
public class InfoWindowController implements GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Bundle key for the frame's view id. saveState writes it and attachTo reads it.
     */
    private static final String STATE_CONTAINER_ID = "InfoWindowController.containerId";
    private static final long ANIMATION_DURATION = 200;

    private final FragmentManager fragmentManager;
    private DisallowInterceptFrameLayout container;
    private GoogleMap map;
    private MapMarker current;
    private GoogleMap.OnMapClickListener onMapClickListener;
    private ClusterManager<MapMarker> clusterManager;

    public InfoWindowController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Adds the window frame to root. A saved state gives the frame its former id, so a window
     * fragment the FragmentManager restores finds its container; it stays hidden until a marker
     * is shown.
     */
    public void attachTo(TouchInterceptFrameLayout root, Bundle savedState) {
        container = new DisallowInterceptFrameLayout(root.getContext());
        container.setId(savedState != null && savedState.containsKey(STATE_CONTAINER_ID)
                ? savedState.getInt(STATE_CONTAINER_ID) : View.generateViewId());
        container.setDisallowParentIntercept(true);
        container.setVisibility(View.INVISIBLE);
        // place needs the frame's measured size, which is known only after the window fragment's
        // view is laid out, so any size change repositions the frame.
        container.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> place());
        root.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setGoogleMap(GoogleMap map) {
        this.map = map;
        // These replace any listeners set on the map earlier. Map clicks and camera idle are
        // passed on further down, so their other owners still receive them.
        map.setOnMapClickListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setClusterManager(ClusterManager<MapMarker> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /** Shows the marker's window when its state is SHOWING, hides it otherwise. */
    public void updateInfoWindow(MapMarker marker, boolean animated) {
        if (marker.getState() == MapMarker.State.SHOWING) {
            show(marker, animated);
        } else if (marker == current) {
            hideInfoWindow(animated);
        }
    }

    /** Hides the window shown, if any; its marker's state becomes HIDDEN. */
    public void hideInfoWindow(boolean animated) {
        if (current == null || container == null) {
            return;
        }
        current.setState(MapMarker.State.HIDDEN);
        // current is cleared before the shrink starts, so removeWindow can tell at its end whether
        // another marker was shown in the meantime.
        current = null;
        if (animated) {
            Animation animation = scale(1f, 0f);
            animation.setAnimationListener(new EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    removeWindow();
                }
            });
            container.startAnimation(animation);
        } else {
            container.clearAnimation();
            removeWindow();
        }
    }

    private void show(MapMarker marker, boolean animated) {
        if (container == null) {
            return;
        }
        if (current != null && current != marker) {
            // The previous marker is only marked HIDDEN. Its fragment is swapped out by the
            // replace below, with no shrink.
            current.setState(MapMarker.State.HIDDEN);
        }
        current = marker;
        container.clearAnimation();
        // commitAllowingStateLoss lets the window still appear after the activity has saved its
        // state, at the cost that this change may not be restored.
        fragmentManager.beginTransaction().replace(container.getId(), marker.getWindowFragment()).commitAllowingStateLoss();
        container.setVisibility(View.VISIBLE);
        // Uses the frame's current size. If the new fragment changes that size, the layout
        // listener places the frame again.
        place();
        if (animated) {
            container.startAnimation(scale(0f, 1f));
        }
    }

    /** Ends a hide, unless a window was shown again meanwhile. */
    private void removeWindow() {
        if (current != null) {
            return;
        }
        container.setVisibility(View.INVISIBLE);
        Fragment window = fragmentManager.findFragmentById(container.getId());
        if (window != null) {
            fragmentManager.beginTransaction().remove(window).commitAllowingStateLoss();
        }
    }

    /** Grows or shrinks the frame from its bottom centre, the point above the marker. */
    private Animation scale(float from, float to) {
        Animation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    private void place() {
        if (current == null || map == null || container == null) {
            return;
        }
        Point point = map.getProjection().toScreenLocation(current.getPosition());
        MapMarker.InfoWindowOffset offset = current.getOffset();
        // Example: marker at screen point (500, 800), frame 300 by 200 px, offset (10, 40). The
        // translation is (360, 560), so the frame's bottom centre sits 40 px above and 10 px right
        // of the marker.
        container.setTranslationX(point.x - container.getWidth() / 2f + offset.getX());
        container.setTranslationY(point.y - container.getHeight() - offset.getY());
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The window closes first, and only then does the outside listener see the click.
        hideInfoWindow(true);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    @Override
    public void onCameraMove() {
        place();
    }

    @Override
    public void onCameraIdle() {
        // Repositions the frame after the last camera move, then hands idle on to the
        // ClusterManager.
        place();
        if (clusterManager != null) {
            clusterManager.onCameraIdle();
        }
    }

    public void saveState(Bundle outState) {
        // Without this, a recreated controller gets a new id, and a restored window fragment finds
        // no container with its old id.
        if (container != null) {
            outState.putInt(STATE_CONTAINER_ID, container.getId());
        }
    }

    /** Leaves the map and drops the marker, listener and ClusterManager; the frame goes with its root. */
    public void release() {
        if (map != null) {
            map.setOnMapClickListener(null);
            map.setOnCameraMoveListener(null);
            map.setOnCameraIdleListener(null);
            map = null;
        }
        if (container != null) {
            container.clearAnimation();
        }
        current = null;
        onMapClickListener = null;
        clusterManager = null;
    }
}
