/*
 * Holds the views of one event row so that an adapter can fill and style them without searching
 * the view tree on every bind. The constructor resolves each child once by its id in the inflated
 * row and stores it in a public field. Binding code then reads and writes these fields directly.
 * Any id missing from the row layout leaves its field null.
 */
package eu.quarivik.invisiblecity.eventlist;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.R;

/**
 * RecyclerView reuses one holder for different events as rows scroll, so anything the binder sets
 * on these views stays in place until it is set again.
 */
public class EventViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout eventContainer;

    public RelativeLayout eventDatesContainer;

    public ImageView eventImage;

    public ImageView startDateArrow;

    /**
     * The start date is split over three text views (weekday, date and time) inside this
     * container, while the end date further down has a leading text plus weekday and date but no
     * time.
     */
    public LinearLayout startDateTextContainer;

    public TextView startDateWeekdayText;

    public TextView startDateDateText;

    public TextView startDateTimeText;

    public FrameLayout startDateBottomCut;

    public LinearLayout endDateTextContainer;

    public TextView endDateTillText;

    public TextView endDateWeekdayText;

    public TextView endDateDateText;

    public FrameLayout endDateTopCut;

    public TextView titleText;

    public TextView locationText;

    public LinearLayout bottomTabLocationContainer;

    /**
     * The three bottom-tab buttons are FrameLayout containers whose icons are kept in separate
     * ImageView fields below, so a binder can change an icon without replacing the button view.
     */
    public FrameLayout bottomTabLanternButton;

    public FrameLayout bottomTabCalendarButton;

    public FrameLayout bottomTabShareButton;

    public TextView bottomTabLocationText;

    public ImageView bottomTabLocationIcon;

    public ImageView bottomTabLanternIcon;

    public ImageView bottomTabCalendarIcon;

    public ImageView bottomTabShareIcon;

    /**
     * Expects itemView to be the inflated event row; every lookup happens once here rather than in
     * each bind.
     */
    public EventViewHolder(View itemView) {
        // The base constructor must run before any lookup, and it stores itemView for
        // RecyclerView's own use.
        super(itemView);

        eventContainer = itemView.findViewById(R.id.viewholder_main_listmap_event_container);
        RelativeLayout eventImageContainer = itemView.findViewById(R.id.viewholder_main_listmap_event_image_container);

        eventDatesContainer = itemView.findViewById(R.id.viewholder_main_listmap_event_dates_container);

        eventImage = itemView.findViewById(R.id.viewholder_main_listmap_event_image);

        startDateArrow = itemView.findViewById(R.id.viewholder_main_listmap_event_startdate_arrow);

        startDateTextContainer = itemView.findViewById(R.id.viewholder_main_listmap_event_startdate_text_container);

        startDateWeekdayText = itemView.findViewById(R.id.viewholder_main_listmap_event_startdate_weekday_text);

        startDateDateText = itemView.findViewById(R.id.viewholder_main_listmap_event_startdate_date_text);

        startDateTimeText = itemView.findViewById(R.id.viewholder_main_listmap_event_startdate_time_text);

        startDateBottomCut = itemView.findViewById(R.id.viewholder_main_listmap_event_startdate_bottomcut);

        endDateTextContainer = itemView.findViewById(R.id.viewholder_main_listmap_event_enddate_text_container);

        endDateTillText = itemView.findViewById(R.id.viewholder_main_listmap_event_enddate_till_text);

        endDateWeekdayText = itemView.findViewById(R.id.viewholder_main_listmap_event_enddate_weekday_text);

        endDateDateText = itemView.findViewById(R.id.viewholder_main_listmap_event_enddate_date_text);

        endDateTopCut = itemView.findViewById(R.id.viewholder_main_listmap_event_enddate_topcut);

        titleText = itemView.findViewById(R.id.viewholder_main_listmap_event_title_text);

        locationText = itemView.findViewById(R.id.viewholder_main_listmap_event_location_text);

        bottomTabLocationContainer = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_location_container);

        bottomTabLanternButton = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_lantern_button);

        bottomTabCalendarButton = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_calendar_button);

        bottomTabShareButton = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_share_button);

        bottomTabLocationText = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_location_text);

        bottomTabLocationIcon = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_location_icon);

        bottomTabLanternIcon = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_lantern_icon);

        bottomTabCalendarIcon = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_calendar_icon);

        bottomTabShareIcon = itemView.findViewById(R.id.viewholder_main_listmap_event_bottom_tab_share_icon);
    }
}
