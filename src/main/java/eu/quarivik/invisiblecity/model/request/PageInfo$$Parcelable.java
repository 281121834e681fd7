/*
 * Carries a PageInfo across a Parcel using Parceler's identity tracking, so an instance reached
 * twice in the same write is stored once and read back as one shared object. writeToParcel and
 * CREATOR each start a fresh IdentityCollection and delegate to the static write and read, and
 * these two must keep the same field sequence.
 */
package eu.quarivik.invisiblecity.model.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Auto-generated
 */
public class PageInfo$$Parcelable implements Parcelable, ParcelWrapper<PageInfo> {
	private PageInfo pageInfo$$0;

	public static final Parcelable.Creator<PageInfo$$Parcelable> CREATOR = new Parcelable.Creator<PageInfo$$Parcelable>() {
		@Override
		public PageInfo$$Parcelable createFromParcel(Parcel parcel) {
			return new PageInfo$$Parcelable(read(parcel, new IdentityCollection()));
		}

		@Override
		public PageInfo$$Parcelable[] newArray(int size) {
			return new PageInfo$$Parcelable[size];
		}
	};

	public PageInfo$$Parcelable(PageInfo pageInfo$$0) {
		this.pageInfo$$0 = pageInfo$$0;
	}

    @Override
	public void writeToParcel(Parcel parcel, int flags) {
		write(pageInfo$$0, parcel, flags, new IdentityCollection());
	}

	public static void write(PageInfo pageInfo, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(pageInfo);
		// Fields are written only when identityMap.getKey returned -1; otherwise the single int is the
		// whole record.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(pageInfo));
			// The strings go first and the ints after them. This order differs from
			// PageInfo.writeToParcel, so a parcel written by one cannot be decoded by the other.
			parcel.writeString(pageInfo.current_page_url);
			parcel.writeString(pageInfo.previous_page_url);
			parcel.writeString(pageInfo.next_page_url);
			parcel.writeInt(pageInfo.total_pages);
			parcel.writeInt(pageInfo.total_items);
			parcel.writeInt(pageInfo.current_page);
		}
	}

    @Override
	public PageInfo getParcel() {
		return pageInfo$$0;
	}

	public static PageInfo read(Parcel parcel, IdentityCollection identityMap) {
		PageInfo pageInfo;
		int identity = parcel.readInt();
		// A known identity is a back-reference and returns the instance already built. The
		// exception is a slot that is still only reserved, which signals a construction loop.
		if (identityMap.containsKey(identity)) {
			if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (PageInfo) identityMap.get(identity);
		}
		// The new instance is recorded before its fields are read. It is then filed under the
		// identity from the parcel, so later back-references resolve to this same object.
		int reservation = identityMap.reserve();
		pageInfo = new PageInfo();
		identityMap.put(reservation, pageInfo);
		pageInfo.current_page_url = parcel.readString();
		pageInfo.previous_page_url = parcel.readString();
		pageInfo.next_page_url = parcel.readString();
		pageInfo.total_pages = parcel.readInt();
		pageInfo.total_items = parcel.readInt();
		pageInfo.current_page = parcel.readInt();
		identityMap.put(identity, pageInfo);
		return pageInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
