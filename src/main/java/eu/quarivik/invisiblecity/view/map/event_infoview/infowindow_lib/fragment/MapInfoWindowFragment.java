/*
 * Hosts a map fragment and connects an InfoWindowController to it. onViewCreated builds the
 * controller and attaches it to the root view, passing any saved state. onResume then requests the
 * GoogleMap from the child map fragment and hands it to the controller. The controller's state is
 * written with the fragment's saved state, and the controller is released when the view is
 * destroyed. getController and getMapAsync let callers reach the controller and the map directly.
 */
package eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.view.map.infowindow.marker.InfoWindowController;
import eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.customview.TouchInterceptFrameLayout;

public class MapInfoWindowFragment extends Fragment {

    private InfoWindowController infoWindowController;
    private GoogleMap map;

    private void attachMapToController() {
        this.infoWindowController.setGoogleMap(this.map);
    }

    private void loadMapAsync() {
        // The map is requested only while none is held, so later resumes keep the first map and do
        // not attach it again.
        if (this.map == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    MapInfoWindowFragment.this.map = googleMap;
                    MapInfoWindowFragment.this.attachMapToController();
                }
            });
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The controller is created in onViewCreated, so this release depends on that method
        // having run for the view being torn down.
        this.infoWindowController.release();
    }

    @Override
    public void onResume(){
        super.onResume();
        loadMapAsync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        this.infoWindowController.saveState(bundle);
    }

    public InfoWindowController getController() {
        return this.infoWindowController;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_map_infowindow, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.infoWindowController = new InfoWindowController(getChildFragmentManager());
        // The cast requires the root of fragment_map_infowindow to be a TouchInterceptFrameLayout;
        // the saved bundle lets the controller restore its earlier state.
        this.infoWindowController.attachTo((TouchInterceptFrameLayout) view, bundle);
    }

    /**
     * Gives callers their own map callback, separate from the one loadMapAsync uses to feed the
     * controller.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(callback);
    }
}
