/*
 * Feeds a RecyclerView with a venue header row, one row per event from a Realm result, and a
 * footer row whose text follows a state set from outside. The header row hosts a fragment, and
 * each event row gets its image, dates, distance and buttons filled on every bind. The footer asks
 * the callbacks for more events whenever it is bound in the loading state. Callbacks start as
 * no-ops and are replaced by the activity once the adapter is attached, so only after
 * onAttachedToRecyclerView do retries and load requests reach the activity. Lantern taps run a
 * scale animation through FlashAnimatorListener and SaveToggleRunnable before the reminder
 * toggles.
 */
package eu.quarivik.invisiblecity.view.venue;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.MapsActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.eventlist.EventViewHolder;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.DistanceFormatter;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;
import eu.quarivik.invisiblecity.helpers.ViewAnimations;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter showing the venue header followed by the events of the venue
 */
public class VenueDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Activty that holds this adapter
    Activity_Venue activity;

    // List of the events of the venue
    private RealmResults<Event> events;

    // Screen width for image resizing
    private int screenWidth;

    // Holders for the footer
    private FooterViewHolder emptyHolder;
    /**
     * Footer holder that was bound last, kept so setFooterState can redraw it; null until the
     * footer row is first bound.
     */
    private FooterViewHolder footerHolder;

    // Placeholder to the main activity callback
    private VenueAdapterCallbacks callbacks;

    // Current state of the footer: 0 error, 1 loading, 2 no more events, 3 no events
    private int state = ITEM_LOADING;
    /**
     * Values compared against state in updateFooter; any other int leaves the footer views as they
     * were. Because state starts at ITEM_LOADING, the first footer bind also requests more events.
     */
    public static final int ITEM_ERROR = 0, ITEM_LOADING = 1, ITEM_END = 2, EMPTY_ITEM = 3;

    // Values for image sizing
    private double imageWidth = 0D;
    /**
     * A value of 0 on either side means the size has not been computed yet; both are filled on the
     * first event bind.
     */
    private double imageHeight = 0D;


    /**
     * The events are held by reference, so getItemCount reads their current size on every call.
     */
    public VenueDetailAdapter(Activity_Venue activity, RealmResults<Event> events, LinearLayoutManager manager, ListScope scope) {
        this.activity = activity;
        this.events = events;

        // Screen width used to size the event images
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel width of the default display, read only here, so later size changes are not seen.
        this.screenWidth = displayMetrics.widthPixels;

        // No-op callbacks until the activity is set as callback
        callbacks = new VenueAdapterCallbacks() {
            @Override
            public void onRetryClicked() {
                // Do nothing
            }

            @Override
            public void onLoadMoreRequested() {
                // Do nothing
            }
        };

    }

    /**
     * True for the final adapter position, which getItemCount places one past the last event; with
     * 3 events the count is 5 and position 4 is last.
     */
    private boolean isLastPosition(int position) {
        if (events.size() > 0) {
            return position == this.getItemCount() - 1;
        } else {
            return position == this.getItemCount() - 1;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // 2: event, 3: footer, 1: venue header
        if(viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_main_list_event, viewGroup, false);
            return new EventViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_detail_venue_list_event_empty, viewGroup, false);
            this.emptyHolder = new FooterViewHolder(view);
            return this.emptyHolder;
        } else {
            if(viewType == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_detail_venue_list_venue, viewGroup, false);
                return new VenueViewHolder(view);
            } else {
                throw new RuntimeException("There is no type that matches the type " + viewType);
            }
        }
    }

    // This is run when the view appears
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Populate the venue fragment
        if(getItemViewType(position) == 1) {

            // Requires the activity's intent to carry extras, since getExtras() is dereferenced
            // for the tag. The tag is VENUE_HEADER_ plus the int stored under ListScope.ALL's
            // string, and Bundle gives 0 if that key is absent.
            VenueViewHolder venueViewHolder = (VenueViewHolder) holder;

            // Get Support Fragment Manager
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            // Try to set an existing fragment
            VenueDetailFragment currentFragment = (VenueDetailFragment) fragmentManager.findFragmentByTag(
                    "VENUE_HEADER_" + activity.getIntent().getExtras().getInt(ListScope.ALL.toString()));
            //If fragment does not exist create a new one
            if(currentFragment == null) {
                // A new fragment gets the activity's intent extras as its arguments, so it sees
                // the same values the activity was started with.
                currentFragment = new VenueDetailFragment();

                // Set extras to the fragment
                Bundle extras = activity.getIntent().getExtras();
                currentFragment.setArguments(extras);
            }

            // Put the fragment into the header container
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace puts the fragment into the holder's frame by its view id under the same tag,
            // so a later bind finds it through findFragmentByTag instead of making another.
            fragmentTransaction.replace(venueViewHolder.container.getId(), currentFragment, "VENUE_HEADER_" + activity.getIntent().getExtras().getInt(ListScope.ALL.toString()));
            // commit schedules the transaction on the main thread rather than running it at once.
            fragmentTransaction.commit();


        } else
            // On the last element change the footer state to loading
            if(getItemViewType(position) == 3) {
                // Binding passes fromBind true, so each time the footer is bound in the loading
                // state it asks the callbacks for more events.
                updateFooter((FooterViewHolder) holder, true);
            } else {
            final EventViewHolder eventViewHolder = (EventViewHolder) holder;
            // Event rows sit one after the header, so position 1 shows events.get(0) and position
            // events.size() shows the last event.
            final Event event = events.get(position - 1);

            //Initialize the image size
            if (imageWidth <= 0D || imageHeight <= 0D) {

                //Get screen size for image
                //Margin size
                float margin = 2 * activity.getResources().getDimension(R.dimen.fragment_list_horizontal_margin);
                // Computed once and reused. With a 1080 px screen and a 16 px margin dimension,
                // the width is 1080 - 32 = 1048 and the height is 524, a 2:1 box.
                imageWidth = screenWidth - margin;
                imageHeight = 0.5D * imageWidth;
            }

            // Set the picture
            if (event.getCoverUrl() != null) {
                // Glide loads the cover at the computed size, cropping to fill it and caching on
                // disk. Without a cover, a plain background drawable is loaded instead: purple for
                // a set reminder, green otherwise.
                Glide.with(Utils.getApp())
                        .load(event.getCoverUrl())
                        .override((int) imageWidth, (int) imageHeight)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(eventViewHolder.eventImage);
            } else {
                if (event.isReminderSet()) {
                    Glide.with(Utils.getApp())
                            .load(R.drawable.purple_image_background)
                            .override((int) imageWidth, (int) imageHeight)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(eventViewHolder.eventImage);
                } else {
                    Glide.with(Utils.getApp())
                            .load(R.drawable.green_image_background)
                            .override((int) imageWidth, (int) imageHeight)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(eventViewHolder.eventImage);
                }
            }


            // Size the date boxes relative to the image height
            eventViewHolder.eventDatesContainer.setMinimumHeight((int)imageHeight);
            // Heights are fractions of the image height. With 524 px, the start text box gets
            // (int)(524*0.42) = 220 and the bottom cut (int)(524*0.582) = 304, and the end boxes
            // use the same pair.
            eventViewHolder.startDateTextContainer.setMinimumHeight((int)(imageHeight * 0.42D));
            eventViewHolder.startDateBottomCut.setMinimumHeight((int)(imageHeight * 0.582D));

            eventViewHolder.endDateTextContainer.setMinimumHeight((int)(imageHeight * 0.42D));
            eventViewHolder.endDateTopCut.setMinimumHeight((int)(imageHeight * 0.582D));

            // Besides its minimum, the start text box's layout height is pinned to the same 0.42
            // share; the params are written back with setLayoutParams so the change takes effect.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) eventViewHolder.startDateTextContainer.getLayoutParams();
            params.height = (int)(0.42D * imageHeight);
            eventViewHolder.startDateTextContainer.setLayoutParams(params);


            // All three calendars begin at the current time, so a missing start or end time leaves
            // its calendar at now.
            final Calendar currentCalendar = Calendar.getInstance();
            final Calendar startCalendar = Calendar.getInstance();
            if(event.getStartTime() != null) {
                startCalendar.setTime(event.getStartTime());
            }
            final Calendar endCalendar = Calendar.getInstance();
            if(event.getEndTime() != null) {
                endCalendar.setTime(event.getEndTime());
            }

            // Show the end date only when it falls on another day than the start
            if(event.getEndTime() != null &&
                    (event.getEndTime() == null ||
                            (startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR) ||
                            startCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar.get(Calendar.DAY_OF_YEAR) ||
                            (startCalendar.get(Calendar.DAY_OF_MONTH) != endCalendar.get(Calendar.DAY_OF_MONTH))))) {

                //If has started
                if(currentCalendar.after(startCalendar)) {
                    // Reached when the end falls on another calendar day than the start in the
                    // device time zone, such as 23:00 to 01:00 the next day, and now is strictly
                    // after the start. The start texts give way to a down arrow, and the end box
                    // shows white text on green.
                    eventViewHolder.startDateWeekdayText.setVisibility(View.GONE);
                    eventViewHolder.startDateDateText.setVisibility(View.GONE);
                    eventViewHolder.startDateTimeText.setVisibility(View.GONE);
                    eventViewHolder.startDateArrow.setVisibility(View.VISIBLE);
                    eventViewHolder.endDateTextContainer.setVisibility(View.VISIBLE);
                    eventViewHolder.endDateTopCut.setVisibility(View.VISIBLE);

                    //set color to white
                    eventViewHolder.endDateTillText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));
                    eventViewHolder.endDateWeekdayText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));
                    eventViewHolder.endDateDateText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));

                    //start date
                    eventViewHolder.startDateTextContainer.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    eventViewHolder.startDateBottomCut.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.white), PorterDuff.Mode.SRC_IN);

                    //end date
                    eventViewHolder.endDateTextContainer.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green), PorterDuff.Mode.SRC_IN);
                    eventViewHolder.endDateTopCut.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green), PorterDuff.Mode.SRC_IN);
                } else {
                    // Multi-day event not yet started: start weekday, date and time show in green
                    // on a white box, followed by the green end box with white text.
                    eventViewHolder.startDateWeekdayText.setVisibility(View.VISIBLE);
                    eventViewHolder.startDateDateText.setVisibility(View.VISIBLE);
                    eventViewHolder.startDateTimeText.setVisibility(View.VISIBLE);
                    eventViewHolder.startDateArrow.setVisibility(View.GONE);
                    eventViewHolder.endDateTextContainer.setVisibility(View.VISIBLE);
                    eventViewHolder.endDateTopCut.setVisibility(View.VISIBLE);

                    //set color to green
                    eventViewHolder.startDateWeekdayText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));
                    eventViewHolder.startDateDateText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));
                    eventViewHolder.startDateTimeText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));
                    eventViewHolder.endDateTillText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));
                    eventViewHolder.endDateWeekdayText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));
                    eventViewHolder.endDateDateText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));

                    //start date
                    eventViewHolder.startDateTextContainer.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    eventViewHolder.startDateBottomCut.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.white), PorterDuff.Mode.SRC_IN);

                    //end date
                    eventViewHolder.endDateTextContainer.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green), PorterDuff.Mode.SRC_IN);
                    eventViewHolder.endDateTopCut.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green), PorterDuff.Mode.SRC_IN);

                }
            } else {
                // Single-day event, or no end time: only the start box shows, with white text on
                // green, and the end box and its cut are hidden. Each branch sets the visibility
                // and colors of the views it relies on, because a recycled holder keeps what the
                // previous event left.
                eventViewHolder.startDateWeekdayText.setVisibility(View.VISIBLE);
                eventViewHolder.startDateDateText.setVisibility(View.VISIBLE);
                eventViewHolder.startDateTimeText.setVisibility(View.VISIBLE);
                eventViewHolder.startDateArrow.setVisibility(View.GONE);
                eventViewHolder.endDateTextContainer.setVisibility(View.GONE);
                eventViewHolder.endDateTopCut.setVisibility(View.GONE);

                //set color to white
                eventViewHolder.startDateWeekdayText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));
                eventViewHolder.startDateDateText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));
                eventViewHolder.startDateTimeText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.white));

                // SRC_IN fills the background drawable's shape with the given color while keeping
                // its outline.
                eventViewHolder.startDateTextContainer.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green), PorterDuff.Mode.SRC_IN);
                eventViewHolder.startDateBottomCut.getBackground().setColorFilter(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green), PorterDuff.Mode.SRC_IN);
            }


            //Set the date
            if(event.getStartTime() != null) {
                // Start texts are the weekday, then day and month on two lines, both upper-cased,
                // then the time. The end box gets weekday and date but no time.
                eventViewHolder.startDateWeekdayText.setText(DateUtils.formatDate(event.getStartTime(), "EE").toUpperCase());
                eventViewHolder.startDateDateText.setText(DateUtils.formatDate(event.getStartTime(), "dd\nMMM").toUpperCase());
                eventViewHolder.startDateTimeText.setText(DateUtils.formatDate(event.getStartTime(), "HH:mm"));
            }

            if(event.getEndTime() != null) {
                eventViewHolder.endDateWeekdayText.setText(DateUtils.formatDate(event.getEndTime(), "EE").toUpperCase());
                eventViewHolder.endDateDateText.setText(DateUtils.formatDate(event.getEndTime(), "dd\nMMM").toUpperCase());
            }

            // Event title
            eventViewHolder.titleText.setText(event.getTitle());

            //Location
            eventViewHolder.locationText.setText(event.getVenuesName());

            // Lantern indicator
            if(event.isReminderSet() ) {
                // At bind the icon matches the current state; FlashAnimatorListener shows the
                // opposite icon while a toggle is pending.
                eventViewHolder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
            } else {
                eventViewHolder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
            }

            //Set the distance to the event
            if(LocationPermissionHelper.isPermissionGranted(activity)) {
                // The distance text and green pin are shown when isPermissionGranted returns true;
                // the off text and off pin are shown otherwise.
                final String distanceText;
                //No position known yet
                if(Main_Application.latitude == 0D  || Main_Application.longitude == 0D) {
                    // Main_Application.latitude and longitude are passed as the start latitude and
                    // longitude. Either being exactly 0 counts as no position yet.
                    distanceText = activity.getString(R.string.card_view_geo_location_distance_locating);
                } else {
                    // distanceBetween writes the distance in meters into slot 0 of this array.
                    float[] distanceResult = new float[1];
                    Location.distanceBetween(
                            Main_Application.latitude,
                            Main_Application.longitude,
                            event.getLatitude(),
                            event.getLongitude(),
                            distanceResult);

                    // If the distance is less than 1000m show it in meters
                    if (distanceResult[0] < 1000) {
                        //round to whole meters
                        float distanceMeters = Math.round(distanceResult[0]);
                        // Under 1000 m the text uses whole meters: 742.6 rounds to 743 and is
                        // passed as the string 743.
                        distanceText = activity.getString(R.string.card_view_geo_location_distance_m, (int) distanceMeters + "");
                    } else {
                        // From 1000 m on, the value is converted to kilometers first; 2345 m gives
                        // 2.345 before DistanceFormatter.round is called with 1 as its second
                        // argument.
                        float distanceKm = DistanceFormatter.round(distanceResult[0] / 1000, 1);
                        distanceText = activity.getString(R.string.card_view_geo_location_distance_km, distanceKm + "");
                    }
                }
                eventViewHolder.bottomTabLocationText.setText(distanceText);
            } else {
                eventViewHolder.bottomTabLocationText.setText(activity.getString(R.string.card_view_geo_location_distance_off));
            }

            /*
             * Set the icons' and texts' color to the saved or not saved
             */
            eventViewHolder.titleText.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.not_saved_green));

            // The pin follows the same permission check as the distance text, so a green pin only
            // appears beside a distance or the locating text.
            if(LocationPermissionHelper.isPermissionGranted(activity)) {
                eventViewHolder.bottomTabLocationIcon.setImageResource(R.drawable.ic_icon_locationpin_green);
            } else {
                eventViewHolder.bottomTabLocationIcon.setImageResource(R.drawable.ic_icon_locationpin_off);

            }

            // These icons and the title color are the same for every event and are reset on each
            // bind.
            eventViewHolder.bottomTabCalendarIcon.setImageResource(R.drawable.ic_icon_calendar_green);
            eventViewHolder.bottomTabShareIcon.setImageResource(R.drawable.ic_icon_share_green);

            eventViewHolder.startDateArrow.setImageResource(R.drawable.ic_arrow_down_green);

            /*
             * Call activity_event activity on containter click and pass the transition with it
             */
            eventViewHolder.eventContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //start the activity_event
                    Intent intent = new Intent(activity, Activity_Event.class);
                    // The same event id goes into the intent under two keys, the ListScope.ALL
                    // name and EVENT_OBJECT.
                    intent.putExtra(ListScope.ALL.name(), event.getId());

                    intent.putExtra("EVENT_OBJECT", event.getId());

                    // Scene transitions exist only from Lollipop on; older devices take the plain
                    // startActivity branch.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        //Get statusbar transition
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        // The status bar background view is paired with the framework's status bar
                        // transition name as a shared element.
                        pairs.add(Pair.create(activity.findViewById(android.R.id.statusBarBackground), "android:status:background"));

                        //Create options and start activity

                        try {
                            @SuppressWarnings("unchecked")
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));
                            activity.startActivity(intent, options.toBundle());
                        } catch (IllegalArgumentException ex) {
                            // If building the options or starting with them throws
                            // IllegalArgumentException, the activity is started without a
                            // transition.
                            activity.startActivity(intent);
                        }
                    }else{
                        //Start activity without shared element animation
                        activity.startActivity(intent);
                    }
                }
            });

            // Show the event on the map
            eventViewHolder.bottomTabLocationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Listeners are set anew on each bind and capture this bind's final event, so
                    // a recycled holder's buttons act on the event it shows now.
                    MapsActivity.startWithEvent(activity, Main_Application.mode, "EVENT_ID", event);
                }
            });


            //Lantern button
            eventViewHolder.bottomTabLanternButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh array holding true is made per tap and passed on through
                    // animateFlashlight, FlashAnimatorListener and SaveToggleRunnable, so the
                    // guard only blocks repeat calls that reuse this same array.
                    final boolean flags[] = {true};
                    animateFlashlight(event, eventViewHolder, eventViewHolder.bottomTabLanternButton, eventViewHolder.bottomTabLanternIcon, flags);

                }
            });


            //Add to calendar
            eventViewHolder.bottomTabCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Event.addToCalendar(activity, event);
                }
            });


            //Share external
            eventViewHolder.bottomTabShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Event.shareEvent(activity, event);
                }
            });


        }
    }

    /**
     * Animates the lantern button and toggles the reminder of the event afterwards
     */
    public void animateFlashlight(Event event, EventViewHolder eventViewHolder, ViewGroup bottomTabLanternButton, final ImageView bottomTabLanternIcon, final boolean[] flags) {
        // Clearing slot 0 before animating makes a second call with the same array do nothing. The
        // reminder toggles only after the 200 ms scale-out plus the 200 ms delay posted by
        // FlashAnimatorListener.
        if(flags[0]) {
            flags[0] = false;

            AnimatorSet animator = ViewAnimations.scaleOut(bottomTabLanternButton, 200);
            animator.addListener(new FlashAnimatorListener(this, event, eventViewHolder, bottomTabLanternButton, flags));
            animator.start();
        }
    }

    /**
     * Updates the footer for the current state
     */
    private void updateFooter(FooterViewHolder holder, boolean fromBind) {
        // A null holder means the footer has not been bound yet; the state stays in the field and
        // is drawn on the next bind.
        if(holder != null) {
            this.footerHolder = holder;

            Context context = activity.getApplicationContext();
            if(state == ITEM_ERROR) {
                footerHolder.footerImage.setVisibility(View.VISIBLE);
                // The error text depends on connectivity at draw time: a retry prompt when online,
                // a check-internet prompt when offline. A tap on the container calls
                // onRetryClicked.
                if(NetworkUtils2.isOnline(context)) {
                    footerHolder.footerText.setText(activity.getString(R.string.generic_positive_action_retry));
                } else {
                    footerHolder.footerText.setText(activity.getString(R.string.generic_check_internet_retry));
                }

                footerHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.onRetryClicked();
                    }
                });
            } else if(state == ITEM_LOADING) {
                footerHolder.footerImage.setVisibility(View.GONE);
                footerHolder.footerText.setText(activity.getString(R.string.action_loading_culture));

                // Only binds request more events. setFooterState passes false, so switching to
                // loading from outside redraws the text without a new request.
                if(fromBind)
                    callbacks.onLoadMoreRequested();
            } else if(state == ITEM_END) {
                footerHolder.footerImage.setVisibility(View.GONE);
                footerHolder.footerText.setText(activity.getString(R.string.footer_venues_no_more_events_message));
            } else if (state == EMPTY_ITEM) {
                footerHolder.footerImage.setVisibility(View.GONE);
                footerHolder.footerText.setText(activity.getString(R.string.empty_no_events_for_venue));
            }
        }
    }

    /**
     * Sets the activity as callback
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The activity replaces the no-op callbacks here; if it does not implement
        // VenueAdapterCallbacks, attaching throws IllegalStateException.
        if (activity instanceof VenueAdapterCallbacks) {
            this.callbacks = (VenueAdapterCallbacks) activity;
        } else
            throw new IllegalStateException("fragment must implement recyclerview's callbacks.");
    }

    /**
     * Stores the new state, expected to be one of ITEM_ERROR, ITEM_LOADING, ITEM_END or
     * EMPTY_ITEM, and redraws the footer if it has been bound.
     */
    public void setFooterState(int state) {
        this.state = state;
        updateFooter(this.footerHolder, false);
    }

    public int getFooterState() {
        return this.state;
    }

    @Override
    public int getItemCount() {
        // One header plus one footer around the events: no events gives 2 rows, 3 events give 5.
        return this.events.size() > 0 ? events.size() + 2 : events.size() + 2 ;
    }

    @Override
    public int getItemViewType(int position) {

        // 1: venue header, 3: footer, 2: event
        if(position == 0) {
            // Position 0 is the header. Of the rest, the last position is the footer and all
            // others are events, so with no events position 1 is the footer.
            return 1;
        }

        return this.isLastPosition(position) ? 3 : 2;
    }

    /**
     * To be implemented by {@link Activity_Venue}
     */
    public interface VenueAdapterCallbacks {

        /**
         * Called when the footer is tapped while in the error state.
         */
        void onRetryClicked();
        /**
         * Called each time the footer is bound while state is ITEM_LOADING.
         */
        void onLoadMoreRequested();

    }

}
