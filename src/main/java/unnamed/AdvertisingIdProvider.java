/*
 * Binds to the advertising-id service and waits on a latch for its binder. It then makes two
 * blocking transactions, one read as a string and one as an int flag, and unbinds whether they
 * succeed or throw.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Blocks until the
 * service is bound, so it must run off the main thread.
 */
public final class AdvertisingIdProvider {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) throws IOException, InterruptedException, RemoteException {
        // The latch and the one-element array carry the binder from the connection callback, which
        // the system runs on the main thread, to the waiting caller. Waiting on the main thread
        // would therefore never end.
        final CountDownLatch connected = new CountDownLatch(1);
        final IBinder[] service = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = binder;
                connected.countDown();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return means no matching service could be bound, which callers see as an
        // ordinary IOException.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising id service not available");
        }
        try {
            // await has no timeout; it returns only once onServiceConnected has counted down, or
            // throws InterruptedException.
            connected.await();
            return new AdvertisingIdInfo(getId(service[0]), isLimitAdTrackingEnabled(service[0]));
        } finally {
            // Unbinding in finally releases the connection even when a transaction throws
            // RemoteException or the wait is interrupted.
            context.unbindService(connection);
        }
    }

    private static String getId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token must match the service's descriptor for the call to be accepted.
            // readException rethrows any exception the service wrote before the result is read.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean isLimitAdTrackingEnabled(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            // Any nonzero int reads as true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
