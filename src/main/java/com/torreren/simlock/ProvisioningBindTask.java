/*
 * Binds to the external provisioning service on a background thread, started by
 * ProvisioningClient.start. It reuses the shared static connection and creates a
 * ProvisioningServiceConnection only when none exists. It does nothing when a bind is already
 * recorded, and the connection callback then runs the provisioning.
 */
package com.torreren.simlock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

class ProvisioningBindTask extends AsyncTask<Void, Void, Void>  {
	final ProvisioningClient owner;
	
	ProvisioningBindTask( ProvisioningClient owner) {
		this.owner =owner;
	}

    @Override
    protected synchronized Void doInBackground(Void... unused) {
        if (!ProvisioningClient.serviceBound)
        {
            if( ProvisioningClient.serviceConnection == null ) {
            	ProvisioningClient.serviceConnection =new ProvisioningServiceConnection (this);
            }
            
            DebugLog.debug(ProvisioningClient.TAG, "provisioningService binding");
            // The intent names both an action and an explicit component in another package, so the
            // bind targets that one service.
            Intent serviceIntent = new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE");
            serviceIntent.setComponent(new ComponentName("com.gd.mobicore.pa",
            		"com.gd.mobicore.pa.service.ProvisioningService" ));
            // A refused bind brings no connection callback, so stop runs here instead.
            if (!owner.context.bindService(serviceIntent, ProvisioningClient.serviceConnection,
                                            Context.BIND_AUTO_CREATE)) {
                owner.stop();
            }
        }
        return null;
    }
}
