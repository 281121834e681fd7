/*
 * Upgrades the app's Realm schema and stored data from an older schema version. Each block handles
 * one version and then increments oldVersion, so the following block runs next. An old database
 * therefore passes through every later step, in order, within one migrate call. The steps add or
 * remove fields, create the Event_Location and SystemApp classes, write "0" into request times,
 * delete cached cities or venues, and fill new fields from existing data. The last block does not
 * increment oldVersion.
 */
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

        RealmSchema schema = realm.getSchema();

        //Migrate from first version
        if(oldVersion == 0){
            //Reset request times
            for (DynamicRealmObject obj : realm.where("City").findAll()) {
                // Request times are stored as strings, so the reset writes the text "0".
                obj.setString("venuesRequestTime","0");
            }

            // Only the first SystemUser is updated; a database with no user skips this part.
            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            if(user != null){
                user.setString("planetEarthRequestTime","0");
                user.setString("citiesRequestTime","0");
            }
            // Incrementing here lets the version-1 block run next in the same call.
            oldVersion++;
        }

        // This repeats the version-0 resets for databases that start at version 1.
        if(oldVersion ==1){
            for (DynamicRealmObject obj : realm.where("City").findAll()) {
                obj.setString("venuesRequestTime","0");
            }

            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            if(user != null){
                user.setString("planetEarthRequestTime","0");
                user.setString("citiesRequestTime","0");
            }
            oldVersion++;

        }

        // The same resets again, this time for databases that start at version 2.
        if(oldVersion ==2){
            for (DynamicRealmObject obj : realm.where("City").findAll()) {
                obj.setString("venuesRequestTime","0");
            }

            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            if(user != null){
                user.setString("planetEarthRequestTime","0");
                user.setString("citiesRequestTime","0");
            }

            oldVersion++;
        }

        if(oldVersion==3){
            schema.get("Event").addField("contexts", String.class);
            oldVersion++;
        }

        if(oldVersion==4){
            //Added "oneoff" variable to system users
            schema.get("SystemUser").addField("oneoff",boolean.class);
            schema.get("SystemUser").addField("deletedCurrentCity",boolean.class);
            oldVersion++;
        }

        if(oldVersion==5){
            //Clean all cities
            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            if(user != null){
                user.setString("citiesRequestTime","0");
            }

            // Every City row is removed after the user's cities time is reset.
            realm.where("City").findAll().deleteAllFromRealm();

            oldVersion++;
        }

        if(oldVersion==6){
            //Move a non-zero cities request time back to a fixed date
            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            String lastRequest = user == null ? null : user.getString("citiesRequestTime");

            // "0" is the value earlier steps write as a reset, so only times that were set before
            // are moved.
            // Without a user, or without a time, there is nothing to move.
            if(lastRequest != null && !lastRequest.equals("0")){
                Calendar someDate = Calendar.getInstance();
                // Calendar months are zero-based, so the month argument 1 selects the second
                // month. Milliseconds keep their current value, but the format pattern below drops
                // them.
                someDate.set(2018, 1, 1, 0, 0, 0);
                String dateString = DateUtils.formatDate(someDate.getTime(),"yyyy-MM-dd HH:mm:ss");

                user.setString("citiesRequestTime",dateString);

            }
            oldVersion++;
        }

        if(oldVersion==7){
            //Added some new fields
            schema.get("City").addField("active",boolean.class);
            schema.get("SystemUser").addField("selectedCityID",int.class);
            schema.get("SystemUser").addField("isStaging",boolean.class);
            schema.get("Event").addField("city_id",int.class);

            schema.get("Venue").addField("city_id",int.class);
            schema.get("Venue").addField("website",String.class);
            schema.get("Venue").addField("event_count",int.class);

            // Set the city id of favorite events
            RealmQuery<DynamicRealmObject> favoritedEvents = realm.where("Event");
            favoritedEvents.equalTo("favorite",true);
            RealmResults<DynamicRealmObject> allFavEvents = favoritedEvents.findAll();

            // Each favourite event gets the id of the first City whose name equals the event's
            // city string. Events with no matching city keep the field's default.
            for(DynamicRealmObject event : allFavEvents){
                RealmQuery<DynamicRealmObject> cityQuery = realm.where("City");
                cityQuery.equalTo("name",event.getString("city"));
                DynamicRealmObject matchingCity = cityQuery.findFirst();

                if(matchingCity != null){
                    event.setInt("city_id",matchingCity.getInt("id"));
                }
            }

            //Reset cached venues
            realm.where("Venue").findAll().deleteAllFromRealm();

            for(DynamicRealmObject city : realm.where("City").findAll()){
                city.setString("venuesRequestTime","0");
            }
            DynamicRealmObject systemUser = realm.where("SystemUser").findFirst();
            if(systemUser != null){
                systemUser.setString("citiesRequestTime","0");
                // followedVenuesSync is not added in this method, so it must already exist on
                // SystemUser.
                systemUser.setBoolean("followedVenuesSync", false);
            }


            //Set the selected city id from the selected city name


            if(systemUser != null){
                RealmQuery<DynamicRealmObject> cityQ = realm.where("City");
                cityQ.equalTo("name",systemUser.getString("selectedCity"));
                DynamicRealmObject matchingCity = cityQ.findFirst();

                if(matchingCity != null){
                    systemUser.setInt("selectedCityID", matchingCity.getInt("id"));
                    // Besides the stored id, this also sets the static Main_Application.cityName
                    // and cityId from the matched city.
                    Main_Application.cityName = systemUser.getString("selectedCity");
                    Main_Application.cityId = matchingCity.getInt("id");

                }

            }

            oldVersion ++;

        }

        if(oldVersion ==8){
            //Made venue_id nullable and added hasEvents to venues
            schema.get("Event").setNullable("venue_id",true);
            schema.get("Venue").addField("hasEvents",boolean.class);

            // hasEvents is set to true only where event_count is positive; the other venues keep
            // the new field's default.
            for(DynamicRealmObject venue : realm.where("Venue").findAll()){
                int eventsAt = venue.getInt("event_count");
                if(eventsAt > 0){
                    venue.setBoolean("hasEvents",true);
                }
            }

            //Added event location object
            schema.create("Event_Location")
                    .addField("id", String.class)
                    .addPrimaryKey("id")
                    .addField("latitude",double.class)
                    .addField("longitude",double.class)
                    .addRealmListField("events",schema.get("Event"));
            oldVersion ++;
        }

        if(oldVersion ==9){


            // Add location of existing favorite events
            RealmQuery<DynamicRealmObject> favoritedEvents = realm.where("Event");
            favoritedEvents.equalTo("favorite",true);
            RealmResults<DynamicRealmObject> allFavEvents = favoritedEvents.findAll();

            for(DynamicRealmObject event : allFavEvents){
                // The id joins latitude and longitude with a dash, so 48.5 and 2.25 give
                // "48.5-2.25". Events at identical coordinates share one location.
                String string_location = event.getDouble("latitude") + "-" + event.getDouble("longitude");

                RealmQuery<DynamicRealmObject> query = realm.where("Event_Location");
                query.equalTo("id",string_location);

                DynamicRealmObject event_location = query.findFirst();

                if(event_location!=null){

                    // The event is added only if no event with the same id is already in the
                    // location's list, which avoids duplicates.
                    RealmQuery<DynamicRealmObject> allEvents = event_location.getList("events").where();
                    allEvents.equalTo("id",event.getInt("id"));
                    if(allEvents.findFirst()==null){
                        event_location.getList("events").add(event);
                    }
                }else{
                    //create a new location
                    event_location = realm.createObject("Event_Location",string_location);
                    event_location.setDouble("latitude",event.getDouble("latitude"));
                    event_location.setDouble("longitude",event.getDouble("longitude"));
                    event_location.getList("events").add(event);
                }
            }

            oldVersion ++;
        }

        // Adding SystemApp
        if(oldVersion==10){

            schema.create("SystemApp")
                    .addField("id", int.class)
                    .addPrimaryKey("id")
                    .addField("notificationsID",int.class);

            oldVersion ++;
        }

        if(oldVersion ==11){
            schema.get("SystemUser").addField("pushToken",String.class);
            schema.get("SystemUser").addField("serverCity",int.class);
            oldVersion++;
        }

        if(oldVersion ==12){
            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            if(user!=null) {
                // This overwrites the pushToken field that was added in the previous step.
                user.setString("pushToken", "");
            }
            oldVersion++;
        }

        if(oldVersion ==13){
            RealmQuery<DynamicRealmObject> favoritedEvents = realm.where("Event");
            favoritedEvents.equalTo("favorite",true);
            RealmResults<DynamicRealmObject> allFavEvents = favoritedEvents.findAll();

            // The favourite events are copied into a plain list before the schema changes, and the
            // loop walks that copy.
            ArrayList<DynamicRealmObject> events = new ArrayList<>(allFavEvents);
            schema.get("Event").addField("integerID",Integer.class);

            for(DynamicRealmObject event : events){
                // Only favourite events get integerID copied from their id; the generic set is
                // given the value as an Object.
                event.set("integerID",(Object) event.get("id"));
            }

            oldVersion++;
        }

        if(oldVersion ==14){
            schema.get("Event").addField("public_url",String.class);
            oldVersion++;
        }

        if(oldVersion ==15){
            schema.get("SystemUser").addField("refresh_token",String.class);
            schema.get("SystemUser").addField("token_type",String.class);
            schema.get("SystemUser").addField("expires_in",long.class);
            schema.get("SystemUser").addField("access_token",String.class);
            schema.get("SystemUser").addField("role_id",int.class);
            schema.get("SystemUser").addField("userAppID",String.class);
            schema.get("SystemUser").addField("email",String.class);
            // uniqueServerID is removed while the new account fields are added.
            schema.get("SystemUser").removeField("uniqueServerID");
            schema.get("SystemUser").addField("firstTime",boolean.class);

            // This is the final step and does not increment oldVersion. It resets the first user's
            // fields, using -1 for serverId and city_id.
            DynamicRealmObject user = realm.where("SystemUser").findFirst();
            if(user!=null) {
                user.setInt("serverId", -1);
                user.setBoolean("firstTime", false);
                user.setString("name","");
                // Casting null to Date selects the setDate overload.
                user.setDate("created_at", (Date) null);
                user.setDate("updated_at",(Date) null);
                user.setString("push_token", "");
                user.setInt("city_id", -1);
            }
        }

    }
}
