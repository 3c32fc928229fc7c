package fenrolix.com.taxilibrary.utils.basic;

import android.os.Parcel;
import android.os.Parcelable;

/** Turns a Parcelable into bytes for the observer channel. */
public class ParcelableUtil {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
