/*
 * Shows one event as a map info-window card and opens the event screen when the card is tapped.
 * The event id travels through the arguments written by newInstance() and read in onCreate().
 * onCreateView() then opens a Realm, starts an asynchronous lookup of that id and fills the card
 * from a change listener once the result arrives. The Realm and the event object it yields belong
 * to one view and are released in onDestroyView().
 */
package eu.quarivik.invisiblecity.view.map.infowindow;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

public class EventInfoFragment extends Fragment {

    private Realm realm;
    /**
     * Filled by the asynchronous lookup in onCreateView(); the card and the click handler read it
     * only after the change listener has run.
     */
    private Event event;

    /**
     * Stays 0 until read from the "EVENT_ID" argument in onCreate().
     */
    private int eventId = 0;

    /**
     * Root of the card; it gets this fragment's click listener only once event data has arrived,
     * so before then it has none from here.
     */
    private LinearLayout container;
    private ImageView image;
    private TextView titleView;
    private TextView locationText;
    private TextView dateText;

    public EventInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the id under "EVENT_ID" and the caller's bundle under "CONTEXT". The same keys are
     * read back in onCreate().
     */
    public static EventInfoFragment newInstance(int eventId, Bundle previousArguments) {

        EventInfoFragment fragment = new EventInfoFragment();

        Bundle args = new Bundle();
        args.putInt("EVENT_ID", eventId);
        args.putBundle("CONTEXT", previousArguments);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist when the fragment was built by newInstance(); if the key is missing,
        // getInt() returns 0.
        eventId = getArguments().getInt("EVENT_ID");

        getArguments().getBundle("CONTEXT");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The event is released first, then its Realm, the reverse of the order in which
        // onCreateView() obtained them.
        RealmUtils.closeRealmObject(event);
        RealmUtils.closeRealm(realm);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.viewholder_maps_infowindow, container, false);

        this.container = view.findViewById(R.id.viewholder_maps_infowindow_container);
        this.image = view.findViewById(R.id.viewholder_maps_infowindow_image);
        this.titleView = view.findViewById(R.id.viewholder_maps_infowindow_title);
        this.locationText = view.findViewById(R.id.viewholder_maps_infowindow_location_text);
        this.dateText = view.findViewById(R.id.viewholder_maps_infowindow_date_text);

        // Each view creation opens its own Realm, which onDestroyView() closes.
        realm = Realm.getDefaultInstance();

        RealmQuery<Event> query = realm.where(Event.class);
        // Matches on "id" equal to eventId, read from the arguments in onCreate().
        query.equalTo("id", eventId);

        // findFirstAsync() returns at once with an object that is not yet loaded; the listener
        // below fires when the query completes and again when the stored event changes, each time
        // rebinding every field.
        event = query.findFirstAsync();
        event.addChangeListener(new RealmObjectChangeListener<Event>() {
            @Override
            public void onChange(Event event, ObjectChangeSet changeSet) {
                // Loads the cover scaled to 250 by 67.5 dp converted to pixels and center-cropped
                // to that box, caches it on disk in every form Glide keeps, and shows it with no
                // fade-in.
                Glide.with(EventInfoFragment.this)
                        .load(event.getCoverUrl())
                        .override(ConvertUtils.dp2px(250), ConvertUtils.dp2px(67.5f))
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(image);


                titleView.setText(event.getTitle());

                try {
                    // The title color marks whether a reminder is set: the purple resource when
                    // set, the green one otherwise. If the fragment is detached, getContext() is
                    // null and the color lookup throws; the catch lets the location and date still
                    // be filled.
                    if (event.isReminderSet()) {
                        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
                    } else {
                        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                locationText.setText(event.getVenuesName());
                // The start and end are formatted with different patterns, weekday first for the
                // start and day with month for the end, and become the two arguments of the
                // filter_custom_date string resource.
                dateText.setText(EventInfoFragment.this.getString(R.string.filter_custom_date, DateUtils.formatDate(event.getStartTime(), "EEE, MMM d, HH:mm"), DateUtils.formatDate(event.getEndTime(), "d MMM, HH:mm")));

                EventInfoFragment.this.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks the onChange parameter, which shadows the field, while the extras
                        // below read the field through EventInfoFragment.this.
                        if (event != null) {

                            Intent intent = new Intent(getActivity(), Activity_Event.class);
                            // The id is put in twice: once with the current list scope's name as
                            // key and once under "EVENT_OBJECT".
                            intent.putExtra(Main_Application.mode.toString(), EventInfoFragment.this.event.getId());
                            intent.putExtra("EVENT_OBJECT", EventInfoFragment.this.event.getId());

                            // On API 21 and up the status bar background is shared in a scene
                            // transition; if building that transition throws
                            // IllegalArgumentException, the activity starts without it.
                            if (Build.VERSION.SDK_INT >= 21) {
                                try {
                                    List<Pair<View, String>> pairList = new ArrayList<>();
                                    pairList.add(Pair.create(getActivity().findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));


                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairList.toArray(new Pair[pairList.size()]));
                                    EventInfoFragment.this.startActivity(intent, options.toBundle());
                                } catch (IllegalArgumentException noTransition) {
                                    EventInfoFragment.this.startActivity(intent);
                                }
                            } else {
                                EventInfoFragment.this.startActivity(intent);
                            }
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
