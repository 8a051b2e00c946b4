/*
 * Receives the provisioning bind and runs the whole sequence on connection. It publishes the
 * binder and interface into ProvisioningClient's static fields, reads and records the version
 * string, calls provision, and then calls stop to unbind. A disconnect clears those same static
 * fields.
 */
package com.torreren.simlock;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.secure.provisioning.agent.ifc.ProvisioningServiceStub;

class ProvisioningServiceConnection implements ServiceConnection {
	final ProvisioningBindTask task;
	ProvisioningServiceConnection( ProvisioningBindTask task) {
		this.task =task;
	}
	
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    	ProvisioningClient.provisioningServiceBinder =service;
    	ProvisioningClient.provisioningService = ProvisioningServiceStub.asInterface( ProvisioningClient.provisioningServiceBinder);
    	ProvisioningClient.serviceBound =true;
        DebugLog.debug(ProvisioningClient.TAG, "provisioningService connected");
   	
        // readVersion returns null on failure, which leaves provisioningUUID unset, but
        // provisioning still proceeds.
        task.owner.getVersionResponse=task.owner.readVersion();
        if (task.owner.getVersionResponse!=null)
        	task.owner.provisioningUUID = task.owner.getVersionResponse.getVersionString();
        
            DebugLog.debug(ProvisioningClient.TAG, "Register root");
            task.owner.provision();

        DebugLog.debug(ProvisioningClient.TAG, "Disconnect");
        // Unbinding here makes each connection a single run, so a later start has to bind again.
        task.owner.stop();
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
    	ProvisioningClient.serviceBound =false;
    	ProvisioningClient.provisioningServiceBinder =null;
        ProvisioningClient.provisioningService = null;
        DebugLog.debug(ProvisioningClient.TAG, "provisioningService disconnected");
    }
}
