/*
 * Adapts a ParcelCreator to Parcelable.ClassLoaderCreator by forwarding every call to it.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreatorAdapter<T> implements Parcelable.ClassLoaderCreator<T> {
    private final ParcelCreator<T> delegate;

    public ParcelCreatorAdapter(ParcelCreator<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final T createFromParcel(Parcel in) {
        // The one-argument form passes a null class loader and leaves its handling to the
        // delegate.
        return delegate.createFromParcel(in, null);
    }

    @Override
    public final T createFromParcel(Parcel in, ClassLoader loader) {
        return delegate.createFromParcel(in, loader);
    }

    @Override
    public final T[] newArray(int size) {
        return delegate.newArray(size);
    }
}
