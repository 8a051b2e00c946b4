/*
 * The provisioning agent's binder interface, as the client calls it.
 */
package com.secure.provisioning.agent.ifc;

import android.os.RemoteException;

import com.cytelix.provisioning.container.model.ParcelableInt;

public interface IProvisioningService {
    CommandResult getVersion(VersionInfo versionInfo) throws RemoteException;

    CommandResult doProvisioning(int uid, ParcelableInt spid) throws RemoteException;
}
