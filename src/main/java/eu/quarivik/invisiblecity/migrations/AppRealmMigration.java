package eu.quarivik.invisiblecity.migrations;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.helpers.DateUtils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/*

Realm migration file

*/

public class AppRealmMigration implements RealmMigration {

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.t();

        //Migrate from first version
        if(oldVersion == 0){
            //Reset request times
            for (DynamicRealmObject obj : realm.b("City").e()) {
                obj.a("venuesRequestTime","0");
            }

            DynamicRealmObject date = realm.b("SystemUser").g();
            date.a("planetEarthRequestTime","0");
            date.a("citiesRequestTime","0");
            oldVersion++;
        }

        // Repeats the version 0 request-time reset, so a database starting at 0 runs it three
        // times.
        if(oldVersion ==1){
            for (DynamicRealmObject obj : realm.b("City").e()) {
                obj.a("venuesRequestTime","0");
            }

            DynamicRealmObject date = realm.b("SystemUser").g();
            date.a("planetEarthRequestTime","0");
            date.a("citiesRequestTime","0");
            oldVersion++;

        }

        if(oldVersion ==2){
            for (DynamicRealmObject obj : realm.b("City").e()) {
                obj.a("venuesRequestTime","0");
            }

            DynamicRealmObject date = realm.b("SystemUser").g();
            date.a("planetEarthRequestTime","0");
            date.a("citiesRequestTime","0");

            oldVersion++;
        }

        if(oldVersion==3){
            schema.b("Event").a("contexts", String.class);
            oldVersion++;
        }

        if(oldVersion==4){
            //Added "oneoff" variable to system users
            schema.b("SystemUser").a("oneoff",boolean.class);
            schema.b("SystemUser").a("deletedCurrentCity",boolean.class);
            oldVersion++;
        }

        if(oldVersion==5){
            //Clean all cities
            DynamicRealmObject date = realm.b("SystemUser").g();
            date.a("citiesRequestTime","0");

            realm.b("City").e().a();

            oldVersion++;
        }

        if(oldVersion==6){
            //Move a non-zero cities request time back to a fixed date
            DynamicRealmObject date = realm.b("SystemUser").g();
            String lastRequest = date.g("citiesRequestTime");

            // "0" is the value earlier steps write as a reset, so only times that were set before
            // are moved.
            if(!lastRequest.equals("0")){
                Calendar someDate = Calendar.getInstance();
                someDate.set(2018, 1, 1, 0, 0, 0);
                String dateString = DateUtils.formatDate(someDate.getTime(),"yyyy-MM-dd HH:mm:ss");

                date.a("citiesRequestTime",dateString);

            }
            oldVersion++;
        }

        // These fields must exist before the loops below write city_id and selectedCityID.
        if(oldVersion==7){
            //Added some new fields
            schema.b("City").a("active",boolean.class);
            schema.b("SystemUser").a("selectedCityID",int.class);
            schema.b("SystemUser").a("isStaging",boolean.class);
            schema.b("Event").a("city_id",int.class);

            schema.b("Venue").a("city_id",int.class);
            schema.b("Venue").a("website",String.class);
            schema.b("Venue").a("event_count",int.class);

            // Set the city id of favorite events
            RealmQuery<DynamicRealmObject> favoritedEvents = realm.b("Event");
            favoritedEvents.a("favorite",true);
            RealmResults<DynamicRealmObject> allFavEvents = favoritedEvents.e();

            // Events are matched to a city by name. An event with no matching city is left
            // unchanged.
            for(DynamicRealmObject event : allFavEvents){
                RealmQuery<DynamicRealmObject> city = realm.b("City");
                city.b("name",event.g("city"));
                DynamicRealmObject matchingCity = city.g();

                if(matchingCity != null){
                    event.a("city_id",matchingCity.c("id"));
                }
            }

            //Reset cached venues
            realm.b("Venue").e().a();

            for(DynamicRealmObject city : realm.b("City").e()){
                city.a("venuesRequestTime","0");
            }
            DynamicRealmObject systemUser = realm.b("SystemUser").g();
            // A database may have no SystemUser row, so writes to it are skipped.
            if(systemUser != null){
                systemUser.a("citiesRequestTime","0");
                systemUser.a("followedVenuesSync", false);
            }


            //Set the selected city id from the selected city name


            if(systemUser != null){
                RealmQuery<DynamicRealmObject> cityQ = realm.b("City");
                cityQ.b("name",systemUser.g("selectedCity"));
                DynamicRealmObject matchingCity = cityQ.g();

                if(matchingCity != null){
                    systemUser.a("selectedCityID", matchingCity.c("id"));
                    // Besides the database, this also updates static fields of Main_Application
                    // with the matched city.
                    Main_Application.userKey = systemUser.g("selectedCity");
                    Main_Application.userLevel = matchingCity.c("id");

                }

            }

            oldVersion ++;

        }

        if(oldVersion ==8){
            //Made venue_id nullable and added hasEvents to venues
            schema.b("Event").a("venue_id",true);
            schema.b("Venue").a("hasEvents",boolean.class);

            for(DynamicRealmObject venue : realm.b("Venue").e()){
                int eventsAt = venue.c("event_count");
                // Only venues with a positive event_count are changed, e.g. a count of 3. Venues
                // with 0 keep whatever the new field holds.
                if(eventsAt > 0){
                    venue.a("hasEvents",true);
                }
            }

            //Added event location object
            schema.a("Event_Location")
                    .a("id", String.class)
                    .a("id")
                    .a("latitude",double.class)
                    .a("longitude",double.class)
                    .a("events",schema.b("Event"));
            oldVersion ++;
        }

        if(oldVersion ==9){


            // Add location of existing favorite events
            RealmQuery<DynamicRealmObject> favoritedEvents = realm.b("Event");
            favoritedEvents.a("favorite",true);
            RealmResults<DynamicRealmObject> allFavEvents = favoritedEvents.e();

            for(DynamicRealmObject event : allFavEvents){
                // The location key joins both coordinates with "-". For example, 52.1 and 4.3 give
                // "52.1-4.3", and a negative longitude gives "52.1--4.3".
                String string_location = event.b("latitude") + "-" + event.b("longitude");

                RealmQuery<DynamicRealmObject> query = realm.b("Event_Location");
                query.b("id",string_location);

                DynamicRealmObject event_location = query.g();

                if(event_location!=null){

                    RealmQuery<DynamicRealmObject> allEvents = event_location.d("events").d();
                    allEvents.a("id",event.c("id"));
                    // Favorites at the same coordinates share one location, and an event is added
                    // to it only when this check finds nothing.
                    if(allEvents.g()==null){
                        event_location.d("events").add(event);
                    }
                }else{
                    //create a new location
                    event_location = realm.a("Event_Location",string_location);
                    event_location.a("latitude",event.b("latitude"));
                    event_location.a("longitude",event.b("longitude"));
                    event_location.d("events").add(event);
                }
            }

            oldVersion ++;
        }

        // Adding SystemApp
        if(oldVersion==10){

            schema.a("SystemApp")
                    .a("id", int.class)
                    .a("id")
                    .a("notificationsID",int.class);

            oldVersion ++;
        }

        if(oldVersion ==11){
            schema.b("SystemUser").a("pushToken",String.class);
            schema.b("SystemUser").a("serverCity",int.class);
            oldVersion++;
        }

        if(oldVersion ==12){
            DynamicRealmObject user = realm.b("SystemUser").g();
            if(user!=null) {
                // Without a SystemUser row, this step only advances the version.
                user.a("pushToken", "");
            }
            oldVersion++;
        }

        if(oldVersion ==13){
            RealmQuery<DynamicRealmObject> favoritedEvents = realm.b("Event");
            favoritedEvents.a("favorite",true);
            RealmResults<DynamicRealmObject> allFavEvents = favoritedEvents.e();

            // Copies the favorite events into a list before the Event schema is changed on the
            // next line.
            ArrayList<DynamicRealmObject> events = new ArrayList<>(allFavEvents);
            schema.b("Event").a("integerID",Integer.class);

            for(DynamicRealmObject event : events){
                // Only favorite events get integerID in this step.
                event.a("integerID",(Object) event.a("id"));
            }

            oldVersion++;
        }

        if(oldVersion ==14){
            schema.b("Event").a("public_url",String.class);
            oldVersion++;
        }

        if(oldVersion ==15){
            schema.b("SystemUser").a("refresh_token",String.class);
            schema.b("SystemUser").a("token_type",String.class);
            schema.b("SystemUser").a("expires_in",long.class);
            schema.b("SystemUser").a("access_token",String.class);
            schema.b("SystemUser").a("role_id",int.class);
            schema.b("SystemUser").a("userAppID",String.class);
            schema.b("SystemUser").a("email",String.class);
            schema.b("SystemUser").f("uniqueServerID");
            schema.b("SystemUser").a("firstTime",boolean.class);

            DynamicRealmObject user = realm.b("SystemUser").g();
            if(user!=null) {
                // An existing user gets -1 for serverID and serverCity and empty strings for name
                // and pushToken.
                user.a("serverID", -1);
                user.a("firstTime", false);
                user.a("name","");
                user.a("created_at", (Date) null);
                user.a("updated_at",(Date) null);
                user.a("pushToken", "");
                user.a("serverCity", -1);
            }
        }

    }
}
