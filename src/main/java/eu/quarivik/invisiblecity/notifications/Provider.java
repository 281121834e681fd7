/*
 * Describes who sent a notification, as a type and a display name plus an image link read from the
 * JSON key "image". Gson fills it from the "provider" object of the notification payload, while
 * the public constructor turns a type name into a ProviderType. getType, isArtist and isVenue
 * treat a null type as INVISIBLE_CITY.
 */
package eu.quarivik.invisiblecity.notifications;

import com.google.gson.annotations.SerializedName;

public class Provider {

    public enum ProviderType{
        @SerializedName("INVISIBLE_CITY")
        INVISIBLE_CITY,
        @SerializedName("VENUE")
        VENUE,
        @SerializedName("ARTIST")
        ARTIST

    }
    private ProviderType type = ProviderType.INVISIBLE_CITY;
    private String name = "Invisible City";
    @SerializedName("image")
    private String image_url;

    public Provider(String type, String name, String image_url) {
        // The constructor replaces both initial field values, so name is the given value even when
        // it is null.
        this.type = getProvider(type);
        this.name = name;
        this.image_url = image_url;
    }

    @SuppressWarnings("WeakerAccess")
    private ProviderType getProvider(String type){
        // valueOf throws IllegalArgumentException for a name other than the three constants and
        // NullPointerException for null, so a bad type string fails the constructor. The switch
        // returns the same constant that valueOf found.
        ProviderType e = ProviderType.valueOf(type);
        switch (e) {
            case INVISIBLE_CITY:
                return ProviderType.INVISIBLE_CITY;
            case VENUE:
                return ProviderType.VENUE;
            case ARTIST:
                return ProviderType.ARTIST;
            default:
                return ProviderType.INVISIBLE_CITY;
        }
    }

    public String getImage_url() {
        return image_url;
    }

    public String getName() {
        return name;
    }

    public ProviderType getType() {
        return type==null?ProviderType.INVISIBLE_CITY:type;
    }

    /**
     * Goes through getType, so a null type counts as INVISIBLE_CITY and is neither artist nor
     * venue.
     */
    public boolean isArtist(){
        return getType() == ProviderType.ARTIST;
    }

    public boolean isVenue(){
        return getType() == ProviderType.VENUE;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(ProviderType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Provider{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", image_url='" + image_url + '\'' +
                '}';
    }
}
