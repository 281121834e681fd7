/*
 * Models a push notification and its optional Provider, parsed from a JSON payload with Gson. The
 * constructor turns a provider given as text into a nested object, then parses the whole JSON into
 * a temporary instance and copies its fields. getType reports a missing type as GENERIC, and
 * Channels uses the type and the provider to choose a channel.
 */
package eu.quarivik.invisiblecity.notifications;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>AppNotificationsModel used to represent push notifications.</b>
 *
 */

public class AppNotification {

    public enum AppNotificationType {

        /**
         * Gson matches the payload's type string against these names; a string that matches none
         * of them leaves type null.
         */
        @SerializedName("GENERIC") GENERIC,
        @SerializedName("VENUE") VENUE,
        @SerializedName("EVENT") EVENT,
        @SerializedName("TASK") TASK

    }
    /**
     * The constructor never copies id, so it stays 0 unless setId is called.
     */
    private int id;
    private AppNotificationType type;
    private String title;
    private String body;
    /**
     * Read from the JSON key "image".
     */
    @SerializedName("image")
    private String imageURL = null;

    private int object_id = -1;
    private Provider provider; //provider can be null


    @SuppressWarnings("ConstantConditions")
    public AppNotification(JSONObject notificationJSONObject) throws JSONException {
        // Firebase hands a data message's values over as strings: the provider's text is the
        // object that it encodes.
        if (notificationJSONObject.opt("provider") instanceof String) {
            // If the provider text is not valid JSON, a JSONException is thrown to the caller.
            notificationJSONObject.put("provider", new JSONObject(notificationJSONObject.getString("provider")));
        }
        // Gson parses the whole JSON, with the provider now as an object, into a temporary
        // AppNotification whose values are then copied field by field.
        AppNotification notificationObj = new Gson().fromJson(notificationJSONObject.toString(), AppNotification.class);
        // Copying through getType stores GENERIC instead of null when the type was missing or
        // unrecognised.
        this.type = notificationObj.getType();
        this.object_id = notificationObj.getObject_id();
        this.body = notificationObj.getBody();
        this.title = notificationObj.getTitle();
        this.imageURL = notificationObj.getImageURL();
        this.provider = notificationObj.getProvider();
    }

    public String getBody() {
        return body;
    }

    public int getId() {
        return id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getObject_id() {
        return object_id;
    }

    public Provider getProvider() {
        return provider;
    }

    public String getTitle() {
        return title;
    }

    public AppNotificationType getType() {
        return type==null?AppNotificationType.GENERIC:type;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setObject_id(int object_id) {
        this.object_id = object_id;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(AppNotificationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The text leaves out id and puts the provider's own toString on a line by itself.
        return "AppNotification{" +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", image='" + imageURL + '\'' +
                ", objectID=" + object_id +
                ", \n" + provider + "\n" + '}';
    }

}
