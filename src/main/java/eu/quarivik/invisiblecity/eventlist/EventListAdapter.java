/*
 * Feeds a RecyclerView of event cards backed by Realm results: position 0 is always a header built
 * from the empty-view layout, positions 1 to n show the events, and only in ListScope.ALL mode
 * does one footer row follow the last event. Item counts, footer placement and card colours all
 * read the static Main_Application.mode, so they follow whatever mode is current when the list is
 * laid out. The footer reflects listState, which the host changes through setListState, and
 * binding the footer in the loading state asks the host for more events. Card selection, retries
 * and load-more requests go to the host fragment, which must implement ListCallbacks once the
 * adapter is attached.
 */
package eu.quarivik.invisiblecity.eventlist;

import android.graphics.PorterDuff;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.MapsActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.EmptyViewHolder;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.DistanceFormatter;
import eu.quarivik.invisiblecity.helpers.LocationPermissionHelper;
import eu.quarivik.invisiblecity.helpers.NetworkUtils2;

import io.realm.RealmResults;

import java.util.Calendar;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Card width in pixels: the parent's measured width minus the horizontal margin on both sides.
     * It stays zero until a card holder is created or a bind measures it.
     */
    private double cardWidth = 0.0D;
    /**
     * Image height is always half of cardWidth, so images load at a 2:1 ratio; for example a 1080
     * px parent with 16 px margins gives 1048 by 524.
     */
    private double cardImageHeight = 0.0D;
    // footer states: 0 error, 1 weak connection, 3 loading more, 4 all loaded, anything else hidden
    private int listState = 2;
    /**
     * Starts as a no-op, so footer taps or footer binds before attachment do nothing;
     * onAttachedToRecyclerView replaces it with the host fragment.
     */
    private ListCallbacks callbacks = new ListCallbacks() {
        @Override
        public void onRetry() { }
        @Override
        public void onEventSelected(Event event) { }
        @Override
        public void onLoadMore() { }
    };
    /**
     * Events shown from position 1 on. It may be null, in which case only the header and, in ALL
     * mode, the footer are counted.
     */
    private RealmResults<Event> events;
    /**
     * Last footer holder created or bound, kept so setListState can refresh the footer without a
     * rebind; null until a footer is first created.
     */
    private EventFooterViewHolder footerHolder;
    private EmptyViewHolder emptyHolder;
    // the hosting fragment, used for its activity, context and resources
    EventListFragment host;

    /**
     * Keeps only the fragment and the result set; callbacks are wired later, when the adapter is
     * attached to a RecyclerView.
     */
    public EventListAdapter(EventListFragment fragment,
                            LinearLayoutManager layoutManager,
                            RealmResults<Event> events) {
        host = fragment;
        this.events = events;
    }

    /**
     * Changes the footer state and redraws an existing footer at once. firstBind is false here, so
     * this path neither adds the height listener nor calls onLoadMore, even for state 3.
     */
    public void setListState(int state) {
        listState = state;
        updateFooter(footerHolder, false);
    }

    /**
     * Replaces the whole result set and redraws every row, because the item count and every event
     * position depend on the new size.
     */
    public void setEvents(RealmResults<Event> foundEvents) {
        events = foundEvents;
        notifyDataSetChanged();
    }

    /**
     * Inflates one of three layouts chosen by getItemViewType: 0 is the header, 1 an event card, 2
     * the footer.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // EMPTY ITEM
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_empty, parent, false);
            emptyHolder = new EmptyViewHolder(view);
            return emptyHolder;
        }

        // LIST ITEM
        else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_main_list_event, parent, false);
            // Re-measured on each card creation, so a changed parent width is picked up by newly
            // created holders; the margin is subtracted twice, once per side.
            cardWidth = parent.getMeasuredWidth() - (view.getResources().getDimension(R.dimen.fragment_list_horizontal_margin) * 2.0f);
            cardImageHeight = cardWidth * 0.5d;
            return new EventViewHolder(view);
        }

        // FOOTER ITEM
        else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_main_list_event_footer, parent, false);
            // Remembered so setListState can update this footer even before it is bound.
            footerHolder = new EventFooterViewHolder(view);
            return footerHolder;
        }

        // NO VALID TYPE
        else {
            // Any type other than 0, 1 or 2 fails at once.
            throw new RuntimeException("There is no type that matches the type "
                    + viewType);
        }
    }

    /**
     * The answer depends on the global list mode at the moment of the call.
     */
    private boolean isFooterPosition(int position) {
        // the very last item is the footer
        if (Main_Application.mode == ListScope.ALL) {
            // In ALL mode the count includes the footer, so it sits at the last index; for example
            // 5 events give a count of 7 and the footer at position 6.
            return position == getItemCount() - 1;
        }

        // otherwise no position matches, so there is no footer
        return position == getItemCount();
    }

    /**
     * Counts one header row, every event, and one footer only in ALL mode; for example 5 events
     * give 7 in ALL mode and 6 otherwise.
     */
    @Override
    public int getItemCount() {
        // Without a result set the header is still counted, plus the footer in ALL mode.
        if (events == null) {

            // the empty header is always present, the main list also has a footer
            if (Main_Application.mode == ListScope.ALL) {
                return 2;
            } else {
                return 1;
            }
        }

        // the events plus the header, and the footer in the main list
        if (Main_Application.mode == ListScope.ALL) {
            return events.size() + 2;
        } else {
            return events.size() + 1;
        }
    }

    /**
     * Applies listState to the footer's visibility, text, image and tap behaviour. firstBind is
     * true only when called from onBindViewHolder, and only then are the height listener added and
     * more events requested. A null holder, as before any footer exists, makes this a no-op.
     */
    private void updateFooter(EventFooterViewHolder holder, boolean firstBind) {

        if (holder != null) {

            // Stored so that later setListState calls update this same footer.
            footerHolder = holder;

            if (firstBind) {
                // size the footer to the bottom tabs once they are laid out
                ViewTreeObserver observer = host.getActivity().findViewById(R.id.list_map_bottom_tabs).getViewTreeObserver();
                // Waits for a layout pass because the bottom tabs have no measured height before
                // one; the listener removes itself after its first call, so the minimum height is
                // applied once per bind.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        footerHolder.footerLayout.setMinimumHeight(
                                host.getActivity().findViewById(R.id.list_map_bottom_tabs).getMeasuredHeight());

                        host.getActivity().findViewById(R.id.list_map_bottom_tabs)
                                .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

            // if connection is weak or offline, allow user to retry
            if (listState == 1) {
                // State 1 shows the footer with its image and a retry tap; the text depends on
                // whether the device is online at the moment of the update.
                footerHolder.footerLayout.setVisibility(View.VISIBLE);
                footerHolder.loadImage.setVisibility(View.VISIBLE);

                // Online means the connection counts as weak; offline shows the check-internet
                // message instead.
                if (NetworkUtils2.isOnline(host.getContext())) {
                    footerHolder.footerText.setText(host.getString(R.string.generic_check_internet_weak_connection));
                } else {
                    footerHolder.footerText.setText(host.getString(R.string.generic_check_internet_retry));
                }

                // Re-registered on every update; setOnClickListener replaces the earlier listener,
                // so one tap calls onRetry once.
                footerHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.onRetry();
                    }
                });
            }

            // if the fragment is confronted with an error (e.g. API error), allow user to retry
            else if (listState == 0) {
                // State 0 shows the same retry footer, with a plain retry text when online.
                footerHolder.footerLayout.setVisibility(View.VISIBLE);
                footerHolder.loadImage.setVisibility(View.VISIBLE);

                if (NetworkUtils2.isOnline(host.getContext())) {
                    footerHolder.footerText.setText(host.getString(R.string.generic_positive_action_retry));
                } else {
                    footerHolder.footerText.setText(host.getString(R.string.generic_check_internet_retry));
                }

                footerHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.onRetry();
                    }
                });
            }

            // loading more events
            else if (listState == 3) {
                // State 3 shows the footer but hides the image.
                footerHolder.footerLayout.setVisibility(View.VISIBLE);
                footerHolder.loadImage.setVisibility(View.GONE);

                // In ALL mode a count above 2 means at least one event (header plus footer plus
                // events), so the loading text appears only below existing cards; with no events
                // the text is blank.
                if (getItemCount() > 2){
                    footerHolder.footerText.setText(host.getString(R.string.action_loading_culture));
                } else {
                    footerHolder.footerText.setText("");
                }


                // Only a real bind asks for more, so onLoadMore runs when the RecyclerView binds
                // the footer row, not when the state is merely set.
                if (firstBind) {
                    callbacks.onLoadMore();
                }
            }

            // all events are loaded
            else if (listState == 4) {
                // State 4 shows a fixed all-loaded text without the image.
                footerHolder.footerLayout.setVisibility(View.VISIBLE);
                footerHolder.loadImage.setVisibility(View.GONE);
                footerHolder.footerText.setText(host.getString(R.string.events_all_loaded));
            }

            // hide
            else {
                // Any other value, including the initial 2, hides the footer.
                footerHolder.footerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds by view type: position 0 is the header, the footer exists only in ALL mode, and every
     * other position maps to the event at position minus one.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        // EMPTY LIST VIEW
        if (getItemViewType(position) == 0) {
            final EmptyViewHolder holder = (EmptyViewHolder) viewHolder;

            ViewTreeObserver observer = host.getActivity().findViewById(R.id.toolbar).getViewTreeObserver();
            // Sizes the header to the toolbar's height after the next layout pass, when the
            // toolbar has been measured; the listener removes itself after its first call, and a
            // new one is added on every header bind.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    holder.emptyView.setMinimumHeight(host.getActivity().findViewById(R.id.toolbar).getMeasuredHeight());

                    host.getActivity().findViewById(R.id.toolbar)
                            .getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // FOOTER
        else if (getItemViewType(position) == 2) {
            // true marks a real bind, which sizes the footer and, in state 3, requests more
            // events.
            updateFooter((EventFooterViewHolder) viewHolder, true);
        }

        // EVENT CARD
        else {

            final EventViewHolder holder = (EventViewHolder) viewHolder;
            // Offset by one because position 0 is the header, so position 1 shows events.get(0).
            final Event event = events.get(position - 1);

            // Falls back to the fragment's own view width when no usable width was measured, for
            // example when the parent had no measured width at holder creation.
            if (cardWidth <= 0.0d || cardImageHeight <= 0.0d) {
                cardWidth = host.getView().getMeasuredWidth() -
                        (host.getResources().getDimension(R.dimen.fragment_list_horizontal_margin) * 2.0f);
                cardImageHeight = cardWidth * 0.5d;
            }

            // All three image branches load at the card size with centre crop, so the image area
            // is the same 2:1 size whichever source is used.
            if (event.getCoverUrl() != null) {
                // event card has an image from an external url
                Glide.with(host).load(event.getCoverUrl())
                        .override((int) cardWidth, (int) cardImageHeight)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.eventImage);
            } else {
                // event card has no image and is set to be remembered, load a fitting drawable instead
                if (event.isReminderSet()) {
                    // Without a cover, the background follows the reminder state: purple when a
                    // reminder is set, green otherwise.
                    Glide.with(host).load(R.drawable.purple_image_background)
                            .override((int) cardWidth, (int) cardImageHeight)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.eventImage);
                }
                // event card has no image and no reminder, load the green drawable
                else {
                    Glide.with(host).load(R.drawable.green_image_background)
                            .override((int) cardWidth, (int) cardImageHeight)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.eventImage);
                }
            }

            // set the heights of the layouts on top of the card so they scale with the image
            holder.eventDatesContainer.setMinimumHeight((int) cardImageHeight);
            // The start and end boxes take 42% of the image height and the cut shapes 58.2%; a 524
            // px image gives 220 and 304 after the int casts.
            holder.startDateTextContainer.setMinimumHeight((int) (cardImageHeight * 0.42d));
            holder.startDateBottomCut.setMinimumHeight((int) (cardImageHeight * 0.582d));
            holder.endDateTextContainer.setMinimumHeight((int) (cardImageHeight * 0.42d));
            holder.endDateTopCut.setMinimumHeight((int) (cardImageHeight * 0.582d));

            // The start box height is also fixed through its layout params, not only bounded
            // below, at the same 42% of the image height.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) holder.startDateTextContainer.getLayoutParams();
            params.height = (int) (cardImageHeight * 0.42d);
            holder.startDateTextContainer.setLayoutParams(params);

            // get the difference in time between the starting time of the event and now
            Calendar now = Calendar.getInstance();
            // start and end default to the current time when the event lacks that value, so each
            // calendar always holds a time for the comparisons below.
            Calendar start = Calendar.getInstance();
            if (event.getStartTime() != null) {
                start.setTime(event.getStartTime());
            }
            Calendar end = Calendar.getInstance();
            if (event.getEndTime() != null) {
                end.setTime(event.getEndTime());
            }

            // Without a start time, none of the date views or date texts are touched in this bind.
            if (event.getStartTime() != null) {

                // if both, the starting and the ending time lie on the same day,
                // remove the bottom day field showing the end time
                if (event.getEndTime() == null
                        || start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
                            && start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)
                            && start.get(Calendar.DATE) == end.get(Calendar.DATE)) {

                    // Reached when the end is unknown or falls on the same calendar day as the
                    // start; && binds tighter than ||, so a null end alone is enough. For example
                    // 10:00 to 22:00 on one day shows only the start box.
                    holder.startDateWeekdayText.setVisibility(View.VISIBLE);
                    holder.startDateDateText.setVisibility(View.VISIBLE);
                    holder.startDateTimeText.setVisibility(View.VISIBLE);

                    holder.startDateArrow.setVisibility(View.GONE);
                    holder.endDateTextContainer.setVisibility(View.GONE);
                    holder.endDateTopCut.setVisibility(View.GONE);

                    // Only ALL and SAVED set colours here; any other mode leaves the colours as
                    // they were.
                    if (Main_Application.mode == ListScope.ALL) {
                        holder.startDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                        holder.startDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                        holder.startDateTimeText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                        holder.startDateTextContainer.getBackground().setColorFilter(
                                ContextCompat.getColor(host.getContext(), R.color.not_saved_green),
                                PorterDuff.Mode.SRC_IN);
                        holder.startDateBottomCut.getBackground().setColorFilter(
                                ContextCompat.getColor(host.getContext(), R.color.not_saved_green),
                                PorterDuff.Mode.SRC_IN);
                    } else if (Main_Application.mode == ListScope.SAVED) {
                        holder.startDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                        holder.startDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                        holder.startDateTimeText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                        holder.startDateTextContainer.getBackground().setColorFilter(
                                ContextCompat.getColor(host.getContext(), R.color.saved_purple),
                                PorterDuff.Mode.SRC_IN);
                        holder.startDateBottomCut.getBackground().setColorFilter(
                                ContextCompat.getColor(host.getContext(), R.color.saved_purple),
                                PorterDuff.Mode.SRC_IN);
                    }

                } else {

                    // the event has already started: hide the start date and show the arrow
                    // and the end date instead
                    if (now.after(start)) {

                        // Multi-day event already running (now is after start): the start texts
                        // give way to the arrow and the end box, and the start box background
                        // turns white.
                        holder.startDateWeekdayText.setVisibility(View.GONE);
                        holder.startDateDateText.setVisibility(View.GONE);
                        holder.startDateTimeText.setVisibility(View.GONE);

                        holder.startDateArrow.setVisibility(View.VISIBLE);
                        holder.endDateTextContainer.setVisibility(View.VISIBLE);
                        holder.endDateTopCut.setVisibility(View.VISIBLE);

                        // for tickets (main list), set endDate text to white on a green background
                        if (Main_Application.mode == ListScope.ALL) {
                            holder.endDateTillText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));

                            holder.startDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.startDateBottomCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.not_saved_green),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTopCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.not_saved_green),
                                    PorterDuff.Mode.SRC_IN);

                        } else if (Main_Application.mode == ListScope.SAVED) {
                            holder.endDateTillText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));

                            holder.startDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.startDateBottomCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.saved_purple),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTopCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.saved_purple),
                                    PorterDuff.Mode.SRC_IN);
                        }
                    }

                    // the event is upcoming, show both start and end date
                    else {

                        // Multi-day event not yet started: both the start and end boxes show,
                        // without the arrow.
                        holder.startDateWeekdayText.setVisibility(View.VISIBLE);
                        holder.startDateDateText.setVisibility(View.VISIBLE);
                        holder.startDateTimeText.setVisibility(View.VISIBLE);

                        holder.startDateArrow.setVisibility(View.GONE);
                        holder.endDateTextContainer.setVisibility(View.VISIBLE);
                        holder.endDateTopCut.setVisibility(View.VISIBLE);

                        // for tickets (main list), set startDate texts to green on white
                        // and endDate texts to white on green
                        if (Main_Application.mode == ListScope.ALL) {
                            holder.startDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.not_saved_green));
                            holder.startDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.not_saved_green));
                            holder.startDateTimeText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.not_saved_green));
                            holder.endDateTillText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));

                            holder.startDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.startDateBottomCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.not_saved_green),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTopCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.not_saved_green),
                                    PorterDuff.Mode.SRC_IN);

                        } else if (Main_Application.mode == ListScope.SAVED) {
                            holder.startDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.saved_purple));
                            holder.startDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.saved_purple));
                            holder.startDateTimeText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.saved_purple));
                            holder.endDateTillText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateWeekdayText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));
                            holder.endDateDateText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.white));

                            holder.startDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.startDateBottomCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.white),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTextContainer.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.saved_purple),
                                    PorterDuff.Mode.SRC_IN);
                            holder.endDateTopCut.getBackground().setColorFilter(
                                    ContextCompat.getColor(host.getContext(), R.color.saved_purple),
                                    PorterDuff.Mode.SRC_IN);
                        }
                    }
                }

                // set the texts to actually display the time values
                holder.startDateWeekdayText.setText(DateUtils.formatDate(event.getStartTime(), "EE").toUpperCase());
                // The date pattern puts day and month on two lines, so "dd\nMMM" gives the day
                // number above the upper-cased month abbreviation.
                holder.startDateDateText.setText(DateUtils.formatDate(event.getStartTime(), "dd\nMMM").toUpperCase());
                holder.startDateTimeText.setText(DateUtils.formatDate(event.getStartTime(), "HH:mm"));

                // End texts are set whenever a start time exists, even when the end box is hidden
                // and the end time is null.
                holder.endDateWeekdayText.setText(DateUtils.formatDate(event.getEndTime(), "EE").toUpperCase());
                holder.endDateDateText.setText(DateUtils.formatDate(event.getEndTime(), "dd\nMMM").toUpperCase());
            }

            // set title and location text
            holder.titleText.setText(event.getTitle());
            holder.locationText.setText(event.getVenuesName());

            // set color and distance information at the bottom tab / status bar
            if (event.isReminderSet()) {
                // The lantern icon shows the current reminder state; on a tap
                // FlashlightAnimationListener swaps it to the opposite one before the reminder
                // itself is toggled.
                holder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_fullpurple);
            } else {
                holder.bottomTabLanternIcon.setImageResource(R.drawable.ic_icon_flashlight_greenoutline_trimmed);
            }

            // A distance is computed only with location permission; otherwise a fixed text is
            // shown.
            if (LocationPermissionHelper.isPermissionGranted(host.getActivity())) {
                String distanceText = "";
                float[] results = new float[1];

                // A latitude or longitude of exactly 0.0 is treated as no position fix yet and
                // shows the locating text.
                if (Main_Application.latitude != 0.0 && Main_Application.longitude != 0.0) {

                    // distanceBetween writes the distance in metres into results[0].
                    Location.distanceBetween(Main_Application.latitude, Main_Application.longitude, event.getLatitude(), event.getLongitude(),
                            results);

                    // From 1000 m on, the value is given in kilometres and passed to
                    // DistanceFormatter with one decimal place; for example 2345 m becomes 2.345
                    // before formatting.
                    if (results[0] >= 1000) {
                        float distanceInKm = DistanceFormatter.format(results[0] / 1000, 1);
                        distanceText = host.getString(R.string.card_view_geo_location_distance_km, distanceInKm + "");
                    } else {
                        // Below 1000 m the distance is rounded to whole metres; for example 845.6
                        // becomes 846.
                        float distanceInM = (int) Math.round(results[0]);
                        distanceText = host.getString(R.string.card_view_geo_location_distance_m, (int) distanceInM + "");
                    }

                } else {
                    distanceText = host.getString(R.string.card_view_geo_location_distance_locating);
                }

                holder.bottomTabLocationText.setText(distanceText);
            } else {
                holder.bottomTabLocationText.setText(host.getString(R.string.card_view_geo_location_distance_off));
            }

            // The mode picks the colour set for the title, bottom icons and arrow: green for ALL,
            // purple for every other mode.
            if (Main_Application.mode == ListScope.ALL) {
                holder.titleText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.not_saved_green));

                // Uses the same isPermissionGranted test as the distance text, so the pin icon and
                // the text stay in step.
                if (LocationPermissionHelper.isPermissionGranted(host.getActivity())) {
                    holder.bottomTabLocationIcon.setImageResource(R.drawable.ic_icon_locationpin_green);
                } else {
                    holder.bottomTabLocationIcon.setImageResource(R.drawable.ic_icon_locationpin_off);
                }

                holder.bottomTabCalendarIcon.setImageResource(R.drawable.ic_icon_calendar_green);
                holder.bottomTabShareIcon.setImageResource(R.drawable.ic_icon_share_green);

                holder.startDateArrow.setImageResource(R.drawable.ic_arrow_down_green);

            } else {
                holder.titleText.setTextColor(ContextCompat.getColor(host.getContext(), R.color.saved_purple));

                if (LocationPermissionHelper.isPermissionGranted(host.getActivity())) {
                    holder.bottomTabLocationIcon.setImageResource(R.drawable.ic_icon_locationpin_purple);
                } else {
                    holder.bottomTabLocationIcon.setImageResource(R.drawable.ic_ic_icon_locationpin_off_purple);
                }

                holder.bottomTabCalendarIcon.setImageResource(R.drawable.ic_icon_calendar_purple);
                holder.bottomTabShareIcon.setImageResource(R.drawable.ic_icon_share_purple);

                holder.startDateArrow.setImageResource(R.drawable.ic_arrow_down_purple);
            }

            // Every bind installs fresh listeners that capture this event, replacing those left
            // from the event the holder showed before.
            holder.bottomTabLocationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapsActivity.startWithEvent(host.getActivity(), Main_Application.mode, "EVENT_ID", event);
                }
            });

            // One-element array shared by the lantern click listener and the later
            // SaveToggleRunnable, so further taps are ignored until the toggle finishes; each bind
            // starts with a new, open gate.
            final boolean[] isClickable = new boolean[]{true};
            holder.bottomTabLanternButton.setOnClickListener(new FlashlightClickListener(
                this, isClickable, holder, event
            ));

            holder.bottomTabCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event.addToCalendar(host.getActivity(), event);
                }
            });

            holder.bottomTabShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event.shareEvent(host.getActivity(), event);
                }
            });

            // let the user select the event
            holder.eventContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host decides what selecting an event does.
                    callbacks.onEventSelected(event);
                }
            });
        }
    }

    /**
     * Binds callbacks to the host fragment on attachment; a host that does not implement
     * ListCallbacks makes this throw IllegalStateException.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        if (host instanceof ListCallbacks) {
            callbacks = (ListCallbacks) host;
        } else {
            throw new IllegalStateException("fragment must implement recyclerview's callbacks.");
        }
    }

    /**
     * Position 0 gives 0, the footer position gives 2 (only in ALL mode) and all others give 1;
     * with 3 events in ALL mode, positions 0 to 4 give 0, 1, 1, 1, 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        else if (isFooterPosition(position)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Implemented by the hosting fragment and called from card taps, footer taps and footer binds
     * in this adapter.
     */
    public interface ListCallbacks {
        void onEventSelected(Event event);
        /**
         * Called when the footer is bound while listState is 3.
         */
        void onLoadMore();
        /**
         * Called from a footer tap in states 0 and 1.
         */
        void onRetry();
    }
}
