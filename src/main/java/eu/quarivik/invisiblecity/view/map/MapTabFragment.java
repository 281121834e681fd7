/*
 * Shows filtered events as clustered markers on a Google map and keeps those markers in step with
 * asynchronous Realm query results. reloadData builds the query from the host activity's filters
 * and Main_Application.mode. In ALL mode it queries EventLocation rows directly. Otherwise it
 * first queries events with a reminder set, and onFavoritesChanged then queries the locations of
 * those ids. loadEvents mirrors each change set into clusterManager, markerMap and markers through
 * MapMarkers. A bus listener tracks paging and load-more states, and showToolbar/hideToolbar
 * animate the map's top padding between 0 and toolbarOffset.
 */
package eu.quarivik.invisiblecity.view.map;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.EventLocation;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventListener;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.event.bus.NotificationScope;
import eu.quarivik.invisiblecity.event.bus.Registration;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.MapMarkers;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.model.request.PageInfo;
import eu.quarivik.invisiblecity.view.map.infowindow.ClusterRenderer;
import eu.quarivik.invisiblecity.view.map.infowindow.InfoWindowPagerFragment;
import eu.quarivik.invisiblecity.view.map.infowindow.marker.InfoWindowController;
import eu.quarivik.invisiblecity.view.map.infowindow.marker.MapMarker;
import eu.quarivik.invisiblecity.view.map.event_infoview.infowindow_lib.fragment.MapInfoWindowFragment;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * onViewCreated starts the queries through reloadData before getMapAsync has delivered the map, so
 * onMapReady draws any results that have already loaded, and loadEvents skips map work while
 * googleMap is null.
 */
public class MapTabFragment extends Fragment implements OnMapReadyCallback {
	/**
	 * Chooses in onResume whether the toolbar is shown or hidden.
	 */
	private boolean mapShown = true;
	private Realm realm;
	private TextView loadMoreText;
	private BaseActivity activity;
	//endless scrolling
	private PageInfo pageInfo;
	/**
	 * Top map padding used while the toolbar is visible, measured once in onMapReady's layout
	 * listener; it stays 0 until that listener runs.
	 */
	private int toolbarOffset = 0;
	/**
	 * Filter values handed to every marker's InfoWindowPagerFragment; reloadData replaces the
	 * bundle rather than editing it, so markers built earlier keep the bundle they got.
	 */
	private Bundle queryArgs = new Bundle();
	//for google maps
	private GoogleMap googleMap;
	private MapInfoWindowFragment infoWindowFragment;
	private ClusterManager<MapMarker> clusterManager;
	private List<MapMarker> markers;
	/**
	 * Lets a clicked cluster item be mapped back, by position, to the stored MapMarker that
	 * becomes selectedMarker.
	 */
	private HashMap<LatLng, MapMarker> markerMap; //used in map loading
	private InfoWindowController infoWindowController;
	private MapMarker selectedMarker;
	/**
	 * Last page URL requested by load more, so a repeated click doesn't fetch the same page twice;
	 * reset to "" on restart and on errors so that page can be asked for again.
	 */
	private String lastLoadedUrl = "";
	private City place;
	/**
	 * Holds either 0 or toolbarOffset and records which padding the last animation headed to; if
	 * toolbarOffset is still 0, both toolbar methods pass their checks and animate from 0 to 0.
	 */
	private int currentOffset = 0;
	private EventListener eventListener;
	private RealmResults<EventLocation> eventResults;
	private RealmResults<Event> favoriteResults;
	private ArrayList<Integer> favoriteIds;
	private View rootView;

	/**
	 * Flips the selected marker between SHOWING and HIDDEN and redraws its info window; does
	 * nothing until a marker has been clicked and the controller exists.
	 */
	private void toggleSelectedMarker(){
		if ((selectedMarker != null) && (infoWindowController != null)){

			if (selectedMarker.getState() == MapMarker.State.SHOWING) {
				selectedMarker.setState(MapMarker.State.HIDDEN);
			} else {
				selectedMarker.setState(MapMarker.State.SHOWING);
			}
			infoWindowController.updateInfoWindow(selectedMarker, true);

		}
	}

	@Override
	public void onDestroy() {
	super.onDestroy();
	}

	/**
	 * Nulling clusterManager is what the change listener in loadEvents checks, so Realm
	 * notifications arriving after this point no longer touch the map; the bus listener is removed
	 * here too, matching its registration in onViewCreated.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (clusterManager != null) {
			clusterManager.clearItems();
			clusterManager = null;
		}

		if (markerMap != null) {
			markerMap.clear();
			markerMap = null;
		}

		if (markers != null) {
			markers.clear();
			markers = null;
		}

		RealmUtils.closeRealmAsync(eventResults);
		RealmUtils.closeRealmAsync(favoriteResults);
		RealmUtils.closeRealm(realm);

		EventBus.unregister(eventListener);

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapShown) {
			showToolbar();
		} else {
			hideToolbar();
		}
		// Permission can change while the fragment is paused, so the location layer is synced
		// again on every resume.
		boolean locationGranted = LocationPermissionHelper.isPermissionGranted(getActivity());
		setMyLocationEnabled(locationGranted);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Adds a listener to whatever eventResults holds now and does nothing if it is null. The
	 * listener's first call rebuilds every marker; later calls apply deletions, insertions and
	 * changes by position.
	 */
	public void loadEvents() {
		if (eventResults != null) {
			eventResults.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<EventLocation>>() {
				@Override
				public void onChange(RealmResults<EventLocation> events, OrderedCollectionChangeSet changeSet) {
					// After onDestroyView() sets clusterManager to null, late Realm notifications do nothing
					// here.
					if (clusterManager != null) {
						// INITIAL is the first notification after findAllAsync finishes; all
						// markers are rebuilt from scratch.
						if ((changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) ) {
							//fresh set up
							if (googleMap != null) {
								googleMap.clear();
								markers = new ArrayList<>();
								clusterManager.clearItems();
								MapMarkers.clearMarkers(markerMap);
								clusterManager.cluster();
								// The running index is each row's position in events, the same
								// positions later change sets use for deletions and changes.
								int index = 0;
								for(EventLocation event : events){
									MapMarkers.addMarker(clusterManager, markerMap, markers, event, index, queryArgs, InfoWindowPagerFragment.newInstance(event.getLatitude(), event.getLongitude(), queryArgs));
									index++;
								}

								clusterManager.cluster();
							}
							// In SAVED mode the full build is enough: later updates come through
							// the favorites listener, which runs a new query and calls loadEvents
							// again.
							if (Main_Application.mode == ListScope.SAVED) {
								eventResults.removeAllChangeListeners();
							}

 						} else {
							//no markers on the map yet, but results in the database
							if (markerMap.isEmpty() && !events.isEmpty()) {

								if (googleMap != null) {
									googleMap.clear();
									markers = new ArrayList<>();
									clusterManager.clearItems();
									MapMarkers.clearMarkers(markerMap);

									int index = 0;
									for(EventLocation event : events){
										MapMarkers.addMarker(clusterManager, markerMap, markers, event, index, queryArgs, InfoWindowPagerFragment.newInstance(event.getLatitude(), event.getLongitude(), queryArgs));
										index++;
									}

									clusterManager.cluster();

								}

							} else {
								//first remove
								int[] deletions = changeSet.getDeletions();
								// When every row is gone, all markers are cleared at once instead
								// of being removed one by one.
								if (events.isEmpty()) {
									//the lists have been emptied, clear markerMap as well
									if (googleMap != null) {
										googleMap.clear();
									}
									MapMarkers.clearMarkers(markerMap);

									clusterManager.clearItems();
									markers = new ArrayList<>();
								} else {
									// delete markers by position, from the last one backwards

									if ((googleMap != null) && events != null) {
										// Going backwards keeps pending positions valid: for
										// deletions [1, 3], removing 3 first leaves 1 in place,
										// while removing 1 first would shift the old 3 to 2.
										for (int i = deletions.length - 1; i >= 0; i--) {
											int index = changeSet.getDeletions()[i];
											MapMarkers.removeMarker(clusterManager, markerMap, markers, index);
										}
									}

								}
								//add


								for (int index : changeSet.getInsertions()) {
									EventLocation event = events.get(index);
									MapMarkers.addMarker(clusterManager, markerMap, markers, event, index, queryArgs, InfoWindowPagerFragment.newInstance(event.getLatitude(), event.getLongitude(), queryArgs));
								}

								//delete
								if (changeSet.getChanges().length > 0) {
									for (int i = changeSet.getChanges().length - 1; i >= 0; i--) {
										int index = changeSet.getChanges()[i];
										MapMarkers.removeMarker(clusterManager, markerMap, markers, index);
									}
									clusterManager.cluster();
									//and then add them again
									for (int index : changeSet.getChanges()) {
										EventLocation event = events.get(index);
										MapMarkers.addMarker(clusterManager, markerMap, markers, event, index, queryArgs, InfoWindowPagerFragment.newInstance(event.getLatitude(), event.getLongitude(), queryArgs));
									}
								}
								//database to map update done
								clusterManager.cluster();
							}
						}

					}
				}
			});

		}

	}

	/**
	 * Asks the activity to hide its toolbar and, if the padding is at toolbarOffset, animates the
	 * map's top padding down to 0 over 500 ms. currentOffset is set before the animation starts,
	 * so repeated calls during it don't start another.
	 */
	public void hideToolbar() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			((BaseActivity) getActivity()).hideToolbar();
			if (googleMap != null) {
				if ((currentOffset == toolbarOffset)) {
					//hide the toolbar
					currentOffset = 0;
					ValueAnimator anim = ValueAnimator.ofInt(toolbarOffset,
							0);
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							googleMap.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
						}
					});
					anim.setDuration(500);
					anim.start();
				}
			}
		}
	}

	/**
	 * Rebuilds queryArgs, replaces the marker query for the current mode and recenters the camera;
	 * does nothing until onViewCreated has set activity.
	 */
	public void reloadData() {
		// reload markers and advanced filters
		if (activity != null) {
			//current filter value
			queryArgs = new Bundle();
			queryArgs.putSerializable("DATE_CODE", activity.getDateFilter());
			queryArgs.putString("SEARCH_CODE", activity.getSearchText());
			queryArgs.putBoolean("ISONEOFF_CODE", activity.isOneOff());
			queryArgs.putParcelable("PAGEINFO_OBJECT", Parcels.wrap(PageInfo.class, pageInfo));



			// A fresh empty map lets loadEvents treat the next non-initial update as a full
			// rebuild.
			markerMap = new HashMap<>();
			if (eventResults != null) {
				// Detaches the old query's listener first, so its late notifications can't add
				// markers next to the new query's markers.
				eventResults.removeAllChangeListeners();
			}
			if (Main_Application.mode == ListScope.ALL) {
				// the saved mode's favorites no longer choose the markers
				if (favoriteResults != null) {
					favoriteResults.removeAllChangeListeners();
				}
				// ALL mode narrows the location query to favorite events with the GLOBAL_EVENT
				// context; findAllAsync returns at once, and the listener from loadEvents gets the
				// INITIAL result.
				RealmQuery<EventLocation> eventQuery = EventLocation.buildEventQuery(realm, Main_Application.cityId, activity.getDateFilter(), activity.getSearchText(), activity.isOneOff());

				// Regular queries. Gets only server results
				eventQuery.equalTo("events.favorite", true);
				eventQuery.contains("events.contexts", Event.ContextType.GLOBAL_EVENT.name());
				eventResults = eventQuery.findAllAsync();
				loadEvents();
				// Shows the loading label until a REFRESH or ERROR bus event sets the final text.
				loadMoreText.setVisibility(View.VISIBLE);
				loadMoreText.setText(getString(R.string.action_loading_culture));
				loadMoreText.setEnabled(true);
			} else {
				//saved events
				if (favoriteResults != null) {
					favoriteResults.removeAllChangeListeners();
				}

				// SAVED mode first finds the events with a reminder; the location query that
				// chooses markers is built from their ids in onFavoritesChanged.
				RealmQuery<Event> eventQuery = Event.queryEvents(realm, Main_Application.cityId, activity.getDateFilter(), activity.getSearchText(), activity.isOneOff());

				eventQuery.equalTo("reminderSet", true);
				favoriteResults = eventQuery.findAllAsync();

				favoriteResults.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Event>>() {
					@Override
					public void onChange(RealmResults<Event> element, OrderedCollectionChangeSet changeSet) {
						// The first result always rebuilds. After that, only an empty list or
						// inserted or deleted rows rebuild, and changes to existing rows alone are
						// ignored.
						if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
							onFavoritesChanged(element);
							return;
						}

						if (element.isEmpty()) {
							onFavoritesChanged(element);
						} else if (changeSet.getInsertions().length > 0 || changeSet.getDeletions().length > 0) {
							onFavoritesChanged(element);
						}
						return;
					}
				});

				// Saved events have no paging, so the load-more text is hidden.
				loadMoreText.setVisibility(View.GONE);
			}

			if (Main_Application.cityId != 0) {

				// Create the query
				RealmQuery<City> placeQuery = realm.where(City.class);
				placeQuery.equalTo("id", Main_Application.cityId);
				// Read synchronously and kept in a field, so onMapReady can center on the city if
				// the map wasn't ready yet; zoom 13 frames the city.
				place = placeQuery.findFirst();
				if ((googleMap != null) && (place != null)) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatitude(), place.getLongitude()), 13));
				}
			} else {
				// With cityId 0 the camera moves to latitude 0, longitude 0 at zoom 0, which shows
				// the whole world.
				if ((googleMap != null) && (place != null)) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0));
				}
			}

		}

	}

	/**
	 * Mirror of hideToolbar: animates the top padding from 0 up to toolbarOffset over 500 ms, but
	 * only when currentOffset is 0.
	 */
	public void showToolbar() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			((BaseActivity) getActivity()).showToolbar();
			if ((googleMap != null) && (currentOffset == 0)) {
				currentOffset = toolbarOffset;
				ValueAnimator anim = ValueAnimator.ofInt(0,
						currentOffset);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						googleMap.setPadding(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
					}
				});
				anim.setDuration(500);
				anim.start();

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	/**
	 * Turns the location layer on or off; the Maps SDK needs location permission before it can be
	 * enabled, so callers pass the permission check's result. The button flag is set true either
	 * way.
	 */
	public void setMyLocationEnabled(boolean status) {
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(status);
			UiSettings settings = googleMap.getUiSettings();
			if (settings != null) {
				settings.setMyLocationButtonEnabled(true);
			}
		}
	}

	/**
	 * Does nothing without pageInfo. A null or empty next-page URL shows "all loaded". When
	 * offline it shows the check-internet prompt. When online it requests the next page once per
	 * URL: the first click stores that URL in lastLoadedUrl, and a second click with the same
	 * pageInfo matches it and sends nothing.
	 */
	public void onLoadMoreClicked() {

		if (pageInfo != null) {
			if ((pageInfo.getNext_page_url() == null) || (pageInfo.getNext_page_url() != null && pageInfo.getNext_page_url().equals(""))) {
				loadMoreText.setText(getString(R.string.action_all_loaded));

			} else {
				if (NetworkUtils2.isOnline(getContext())) {
					loadMoreText.setText(getString(R.string.action_loading_culture));
					if (eventResults.isEmpty()) {
						// With no results yet, the guard compares against the current page URL
						// while the request still goes to the next page.
						if (!lastLoadedUrl.equals(pageInfo.getCurrent_page_url())) {
							lastLoadedUrl = pageInfo.getCurrent_page_url();
							// The "MAPFRAGMENT" tag comes back as the message of the bus events
							// that onEvent checks.
							Event.fetchEventsFromUrl(getContext(), pageInfo.getNext_page_url(), "MAPFRAGMENT");

						}
					} else {

						if (!lastLoadedUrl.equals(pageInfo.getNext_page_url())) {
							lastLoadedUrl = pageInfo.getNext_page_url();
							Event.fetchEventsFromUrl(getContext(), pageInfo.getNext_page_url(), "MAPFRAGMENT");
						}
					}
				} else if (NetworkUtils2.isOnline(getContext())) {
					loadMoreText.setText(getString(R.string.generic_positive_action_retry));
				} else {
					loadMoreText.setText(getString(R.string.generic_check_internet_retry));
				}
			}
		}
	}

	/**
	 * Collects the reminder events' ids and queries the locations whose events match both
	 * reminderSet and those ids, then attaches the marker listener to the new results.
	 */
	public void onFavoritesChanged(RealmResults<Event> element) {

		favoriteIds = new ArrayList<>();
		for (int i = 0; i < element.size(); i++) {
			favoriteIds.add(element.get(i).getIdValue());
		}
		if (favoriteIds.isEmpty()) {
			// An empty id list is replaced by a single -1 so the "idValue in" filter always gets
			// at least one value; with no favorites, only an event whose id is -1 could match.
			favoriteIds.add(-1);
		}
		if (Main_Application.mode == ListScope.SAVED) {
			// Resets the open marker after the saved set changes and hides its info window when
			// its count drops to zero or below.
			if ((selectedMarker != null) && (infoWindowController != null)) {

				selectedMarker.reset();
				if (selectedMarker.getCount() <= 0) {
					infoWindowController.hideInfoWindow(false);
				}
			}
		}

		RealmQuery<EventLocation> eventQuery = EventLocation.buildEventQuery(realm, Main_Application.cityId, activity.getDateFilter(), activity.getSearchText(), activity.isOneOff());
		eventQuery.equalTo("events.reminderSet",  true);
		eventQuery.in("events.idValue",  favoriteIds.toArray(new Integer[0]));
		eventResults = eventQuery.findAllAsync();

		loadEvents();
	}

	/**
	 * Opens a Realm for the lifetime of this view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setup realm
		realm = Realm.getDefaultInstance();

		// The Realm opened above is closed in onDestroyView().
		View rootView = inflater.inflate(R.layout.fragment_map, container, false);
		this.rootView = rootView;
		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs in this order because reloadData, at the end, writes to loadMoreText and reads the
		// activity's filters.
		activity = (BaseActivity) getActivity();

		//message bus
		eventListener = new EventListener() {

			@Override
			public void onEvent(BusEvent busEvent) {
				// Bus events are ignored once the activity is gone or finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					EventSource eventSource = busEvent.getSource();

					if (eventSource == EventSource.Event) {

						// Any event-sourced bus message that carries page info replaces pageInfo,
						// which load more and the next reloadData read.
						if (busEvent.getPageInfo() != null) {
							pageInfo = busEvent.getPageInfo();

						}
						// RESTART only acts once the map exists: it clears every marker, forgets
						// the last loaded URL and reloads. A CUSTOM date filter with neither a
						// start nor an end then disables load more and shows the choose-date
						// prompt.
						if (busEvent.getType() == EventType.RESTART) {

							if (googleMap != null) {

								MapMarkers.clearMarkers(markerMap);

								googleMap.clear();
								markers = new ArrayList<>();
								clusterManager.clearItems();
								lastLoadedUrl = "";
								reloadData();
								if (activity.getDateFilter() == Event.TimeFilter.CUSTOM && activity.getDateFilter().getEnd() == null && activity.getDateFilter().getStart() == null) {
									loadMoreText.setText(getString(R.string.filter_choose_date));
									loadMoreText.setEnabled(false);
								}
							}
						}
						if ((busEvent.getType() == EventType.REFRESH) && (loadMoreText != null)) {
							// Only refreshes tagged by these four senders update the load-more
							// text.
							if (busEvent.getMessage().equals("MAPFRAGMENT")
									|| (busEvent.getMessage().equals("BASEACTIVITY"))
									|| (busEvent.getMessage().equals("LISTFRAGMENT"))
									|| (busEvent.getMessage().equals("ACTIVITY_EVENT"))
							) {
								loadMoreText.setEnabled(true);

								if (pageInfo != null) {
									// With a current URL and a null or "" next URL the text reads
									// "all loaded"; any other combination, including a null
									// current URL, offers load more.
									if ((pageInfo.getCurrent_page_url() != null)
											&& ((pageInfo.getNext_page_url() == null) || (pageInfo.getNext_page_url() != null)
											&& (pageInfo.getNext_page_url().equals("")))) {

										loadMoreText.setText(getString(R.string.action_all_loaded));

									} else {
										loadMoreText.setText(getString(R.string.action_load_more));
									}
								}

							}

						}
						// ERROR is handled in any case, while TIMEOUT_ERROR is handled only when
						// loadMoreText exists, because the && binds inside the second group.
						if ((((busEvent.getType() == EventType.ERROR)) || ((busEvent.getType() == EventType.TIMEOUT_ERROR) && (loadMoreText != null)))) {
							if (busEvent.getMessage().equals("MAPFRAGMENT")
									|| (busEvent.getMessage().equals("BASEACTIVITY"))
									|| (busEvent.getMessage().equals("LISTFRAGMENT"))
									|| (busEvent.getMessage().equals("ACTIVITY_EVENT"))) {
								loadMoreText.setEnabled(true);

								// Both branches clear lastLoadedUrl, so the next click can request
								// the page that failed.
								if (!eventResults.isEmpty()) { //results were loaded in previous attempts
									lastLoadedUrl = ""; //reset, so the same page can be requested again
									if (NetworkUtils2.isOnline(getContext())) {
										loadMoreText.setText(getString(R.string.generic_positive_action_retry));
									} else {
										loadMoreText.setText(getString(R.string.generic_check_internet_retry));
									}
								} else {
									lastLoadedUrl = ""; //nothing loaded yet: the same page can be requested again too
									loadMoreText.setText(getString(R.string.action_load_more));
								}
							}

						}
						// In SAVED mode, a save or unsave sent by any sender except these two
						// re-enables the load-more text.
						if ((Main_Application.mode == ListScope.SAVED) && ((busEvent.getType() == EventType.SAVE) || (busEvent.getType() == EventType.UNSAVE))) {
							if (googleMap != null) {
								if ((!busEvent.getMessage().equals("MAPFRAGMENT") && (!busEvent.getMessage().equals("BASEACTIVITY")))) {
									loadMoreText.setEnabled(true);
								}
							}
						}

					}
				}
			}
		};


		// Subscribes to both generic and specific notifications.
		EventBus.register(eventListener, new Registration(this, Arrays.asList(NotificationScope.Generic, NotificationScope.Specific)));

		// The map is contained in a fragment
		infoWindowFragment = (MapInfoWindowFragment) getChildFragmentManager().findFragmentById(R.id.main_map);
		infoWindowController = infoWindowFragment.getController();

		loadMoreText = (TextView) view.findViewById(R.id.fragment_map_main_text_ballon);
		loadMoreText.setOnClickListener((v) -> onLoadMoreClicked());
		if (infoWindowFragment != null) {

			infoWindowFragment.getMapAsync(this);
		}
		// Starts the queries now; markers are drawn by loadEvents or by onMapReady once the map
		// exists.
		reloadData();

	}

	/**
	 * The arguments are not used; reloadData reads Main_Application.mode itself.
	 */
	public void onModeChanged(ListScope mode, boolean isLoading) {

		//reloads
		reloadData();
	}

	@Override
	public void onMapReady(GoogleMap _googleMap) {
		googleMap = _googleMap;
		clusterManager = new ClusterManager<>(activity, googleMap);
		// Groups markers by grid cell, and ClusterRenderer draws the clusters and single items.
		clusterManager.setAlgorithm(new com.google.maps.android.clustering.algo.GridBasedAlgorithm<>());
		clusterManager.setRenderer(new ClusterRenderer(getActivity(), googleMap, clusterManager));
		infoWindowController.setGoogleMap(googleMap);
		// Measures the toolbar views once, after layout, then removes itself. Example: toolbar 56,
		// oneoff 40, 7dp as 21 and searchbar 48 give toolbarOffset 56 + 40 + 21 - 48 = 69 and a
		// map top margin of 48 - 40 - 21 = -13.
		getActivity().findViewById(R.id.base_toolbar_searchbar_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int searchBarHeight = getActivity().findViewById(R.id.base_toolbar_searchbar_container).getHeight();

				int emptyLayoutHeight = getActivity().findViewById(R.id.base_toolbar_oneoff_container).getHeight();

				int topPadding = (int) ConvertUtils.dp2px(7);

				toolbarOffset = getActivity().findViewById(R.id.toolbar).getHeight() + emptyLayoutHeight + topPadding - searchBarHeight;
				((CoordinatorLayout.LayoutParams) infoWindowFragment.getView().getLayoutParams()).topMargin = searchBarHeight - emptyLayoutHeight - topPadding;
				getActivity().findViewById(R.id.base_toolbar_searchbar_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);

			}
		});
		if (LocationPermissionHelper.isPermissionGranted(getActivity())) {
			setMyLocationEnabled(true);
		}
		if (Main_Application.cityId != 0) {
			if ((place != null)) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatitude(), place.getLongitude()), 13));
			}
		} else {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0));
		}
		// If the layout listener hasn't run yet, toolbarOffset is still 0, so this padding is 0
		// until the next toolbar animation.
		showToolbar(); //as soon as the map is loaded, show the toolbar
		googleMap.setPadding(0, toolbarOffset, 0, 0);

		clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapMarker>() {
			@Override
			public boolean onClusterClick(Cluster<MapMarker> cluster) {
				// Zoom into the cluster
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cluster.getPosition().latitude, cluster.getPosition().longitude),
						googleMap.getCameraPosition().zoom + 4));
				return true;
			}
		});

		clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapMarker>() {
			@Override
			public boolean onClusterItemClick(MapMarker mapMarker) {

				if (getActivity() != null && !getActivity().isFinishing()) {

					hideToolbar();

					// Uses the stored marker at that position, so its state carries over between
					// clicks; returning false leaves the click unconsumed.
					selectedMarker = markerMap.get(mapMarker.getPosition());

					toggleSelectedMarker();
				}
				return false;
			}
		});

		// Tapping empty map brings the toolbar back.
		infoWindowController.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					showToolbar();
				}
			}
		});
		//draws markers on a map
		if (eventResults != null) {
			if (eventResults.isLoaded() && (!eventResults.isEmpty())) {
				if ((markerMap != null) && markerMap.isEmpty()) {
					googleMap.clear();
					clusterManager.clearItems();
					markers = new ArrayList<>();
					MapMarkers.clearMarkers(markerMap);
					int index = 0;
					for(EventLocation event : this.eventResults){
						MapMarkers.addMarker(clusterManager, markerMap, markers, event, index, queryArgs, InfoWindowPagerFragment.newInstance(event.getLatitude(), event.getLongitude(), queryArgs));
						index++;

					}
					clusterManager.cluster();


				}
			}
		}


		infoWindowController.setClusterManager(clusterManager);

		// Marker taps go to the cluster manager, which passes them to the cluster and item
		// listeners set above.
		this.googleMap.setOnMarkerClickListener(clusterManager);
	}


}
