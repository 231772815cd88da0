/*
 * Builds T values from a Parcel with a given class loader, and T arrays.
 */
package unnamed;

import android.os.Parcel;

public interface ParcelCreator<T> {
    T createFromParcel(Parcel in, ClassLoader loader);

    T[] newArray(int size);
}
