// Stand-in for Google Play services' advertising-id service, the binder that
// unnamed.AdvertisingIdProvider asks; not the real service. The host (Robolectric) registers it:
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(AdvertisingIdService.intent(),
//       new ComponentName("com.google.android.gms", "adid.AdvertisingIdService"), new AdvertisingIdService());
package adid;

import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {

    /** The advertising id it answers, made once per run. */
    public static final String ID = UUID.randomUUID().toString();

    /** The intent the library binds the service with. */
    public static Intent intent() {
        return new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
    }

    /** Code 1 answers the id, code 2 whether ad tracking is limited (never). */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        if (code == 1) reply.writeString(ID);
        else reply.writeInt(0);
        return true;
    }
}
