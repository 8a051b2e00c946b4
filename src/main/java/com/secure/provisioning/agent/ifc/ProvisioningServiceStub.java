/*
 * Client side of the provisioning agent's binder interface: asInterface wraps the agent's binder
 * in a proxy that marshals each call with the interface token and reads the reply.
 */
package com.secure.provisioning.agent.ifc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cytelix.provisioning.container.model.ParcelableInt;

public final class ProvisioningServiceStub {
    public static final String DESCRIPTOR = "com.gd.mobicore.pa.ifc.IProvisioningService";
    /**
     * Codes follow the interface's method order starting at FIRST_CALL_TRANSACTION, so the agent
     * side must number its methods the same way or a call is dispatched to the wrong one.
     */
    public static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_doProvisioning = IBinder.FIRST_CALL_TRANSACTION + 1;

    private ProvisioningServiceStub() {
    }

    public static IProvisioningService asInterface(IBinder binder) {
        // A null binder gives a null interface instead of a proxy, so callers must check the
        // return before calling through it.
        return binder == null ? null : new Proxy(binder);
    }

    private static final class Proxy implements IProvisioningService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public CommandResult getVersion(VersionInfo versionInfo) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Only the token is sent because getVersion takes no input: the agent checks the
                // token against its own descriptor, and versionInfo is an out-parameter filled
                // from the reply.
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(TRANSACTION_getVersion, data, reply, 0);
                CommandResult result = readResult(reply);
                // After the result comes a presence flag for the version; when it is 0 the
                // caller's versionInfo keeps whatever it held before.
                if (reply.readInt() != 0) {
                    versionInfo.readFromParcel(reply);
                }
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public CommandResult doProvisioning(int uid, ParcelableInt spid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(uid);
                // A nullable Parcelable goes as a 1 or 0 presence flag followed by its own fields;
                // with spid null only the 0 is written after the uid.
                if (spid != null) {
                    data.writeInt(1);
                    spid.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                remote.transact(TRANSACTION_doProvisioning, data, reply, 0);
                return readResult(reply);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        private static CommandResult readResult(Parcel reply) {
            // readException rethrows an exception the agent wrote into the reply; otherwise a
            // presence flag precedes the result, so a 0 flag returns null and callers must allow a
            // null CommandResult.
            reply.readException();
            return reply.readInt() != 0 ? CommandResult.CREATOR.createFromParcel(reply) : null;
        }
    }
}
