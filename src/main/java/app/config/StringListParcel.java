/*
 * Parcelable holding a title, a list of tag strings and an updatedAt time. writeToParcel and the
 * Parcel constructor use the same field order, which must stay in step.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StringListParcel implements Parcelable {
    public final String title;
    public final List<String> tags;
    /**
     * The list constructor does not set it, so it is 0 until assigned or read from a parcel.
     */
    public long updatedAt;

    public static final Creator<StringListParcel> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new StringListParcel(source, null);
        }

        @Override
        public Object[] newArray(int size) {
            return new StringListParcel[size];
        }
    };

    public StringListParcel(String title, List<String> tags) {
        this.title = title;
        this.tags = tags;
    }

    /**
     * The ParcelMarker argument is not read; CREATOR passes null.
     */
    public StringListParcel(Parcel parcel, ParcelMarker parcelMarker) {
        this.title = parcel.readString();
        this.tags = parcel.createStringArrayList();
        this.updatedAt = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeStringList(this.tags);
        parcel.writeLong(this.updatedAt);
    }
}
