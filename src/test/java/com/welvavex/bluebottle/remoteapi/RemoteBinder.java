package com.welvavex.bluebottle.remoteapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The host's part: hands a service over as a binder from another process would come, with no
 * local interface, so each call crosses the Proxy and the service's onTransact.
 */
final class RemoteBinder {
    private RemoteBinder() {
    }

    static IBlueBottleService client(Binder service) {
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        return IBlueBottleService.Stub.asInterface(remote);
    }
}
