/*
 * Holds pagination state for a paged server response: the current page, the item and page totals,
 * and the previous, current and next page URLs. parse builds an instance from a JSON object and
 * stores the URLs percent-encoded. It also implements Parcelable with its own field order, which
 * the protected constructor reads back. The ints default to -1 and the URLs to null, and these
 * defaults mark values the response did not supply.
 */
package eu.quarivik.invisiblecity.model.request;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo implements Parcelable {
    public static final String TAG_OBJECT = "PAGEINFO_OBJECT";

    protected int current_page = -1;
    protected int total_items = -1;
    protected int total_pages = -1;

    protected String previous_page_url = null;
    protected String current_page_url = null;
    protected String next_page_url = null;

    public PageInfo() {

    }

    /**
     * Every key is optional, and a missing or JSON-null key leaves its default. The key "total"
     * fills total_items and "last_page" fills total_pages, while current_page_url is never set
     * here. A JSONException, such as a non-numeric "total", stops the remaining keys and is
     * printed, and the partly filled item is still returned.
     */
    public static PageInfo parse(JSONObject json) {
        PageInfo item = new PageInfo();

        try {
            if (json.has("current_page") && !json.isNull("current_page")) {
                item.setCurrent_page(json.getInt("current_page"));
            }

            if (json.has("total") && !json.isNull("total")) {
                item.setTotal_items(json.getInt("total"));
            }

            if (json.has("last_page") && !json.isNull("last_page")) {
                item.setTotal_pages(json.getInt("last_page"));
            }

            if (json.has("previous_page_url") && !json.isNull("previous_page_url")) {
                // Check if the string has % through out the string
                if (json.getString("previous_page_url").contains("%")) {
                    item.setPrevious_page_url(json.getString("previous_page_url"));
                } else {
                    item.setPrevious_page_url(Uri.encode(json.getString("previous_page_url"), "&/,.:?=><[]"));
                }
            }

            if (json.has("next_page_url") && !json.isNull("next_page_url")) {
                // Check if the string has % through out the string
                if (json.getString("next_page_url").contains("%")) {
                    item.setNext_page_url(json.getString("next_page_url"));
                } else {
                    item.setNext_page_url(Uri.encode(json.getString("next_page_url"), "&/,.:?=><[]"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public String getCurrent_page_url() {
        return current_page_url;
    }

    public String getNext_page_url() {
        return next_page_url;
    }

    public String getPrevious_page_url() {
        return previous_page_url;
    }

    public int getTotal_items() {
        return total_items;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    /**
     * value must not be null, because contains is called on it. The allowed set here keeps '+' and
     * '%' but not '<' or '>'. So "a+b" stays "a+b" here, while parse would store "a%2Bb" for the
     * previous and next URLs.
     */
    public void setCurrent_page_url(String value) {
        if (!value.contains("%")) {
            current_page_url = Uri.encode(value, "%&/,.:?=+[]");
        } else {
            current_page_url = value;
        }
    }

    public void setNext_page_url(String next_page_url) {
        this.next_page_url = next_page_url;
    }

    public void setPrevious_page_url(String previous_page_url) {
        this.previous_page_url = previous_page_url;
    }

    public void setTotal_items(int total_items) {
        this.total_items = total_items;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
                "current_page=" + current_page +
                ", total_items=" + total_items +
                ", total_pages=" + total_pages +
                ", previous_page_url='" + previous_page_url + '\'' +
                ", current_page_url='" + current_page_url + '\'' +
                ", next_page_url='" + next_page_url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The ints are written before the strings. The protected Parcel constructor reads them in
        // exactly this order, so any change here must be mirrored there.
        parcel.writeInt(this.current_page);
        parcel.writeInt(this.total_items);
        parcel.writeInt(this.total_pages);

        parcel.writeString(this.previous_page_url);
        parcel.writeString(this.current_page_url);
        parcel.writeString(this.next_page_url);
    }

    public static final Parcelable.Creator<PageInfo> CREATOR = new Parcelable.Creator<PageInfo>() {
        @Override
        public PageInfo createFromParcel(Parcel parcel) {
            return new PageInfo(parcel);
        }

        @Override
        public PageInfo[] newArray(int i) {
            return new PageInfo[i];
        }
    };

    protected PageInfo(Parcel in) {
        this.current_page = in.readInt();
        this.total_items = in.readInt();
        this.total_pages = in.readInt();

        this.previous_page_url = in.readString();
        this.current_page_url = in.readString();
        this.next_page_url = in.readString();
    }
}
