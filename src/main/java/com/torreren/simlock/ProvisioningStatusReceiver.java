/*
 * Handles the provisioning service's progress and error broadcasts, registered by
 * ProvisioningClient.start. It reads an integer state extra and records the outcome on its owner's
 * isSucceeded flag.
 */
package com.torreren.simlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProvisioningStatusReceiver extends  BroadcastReceiver  {
	final ProvisioningClient owner;

	ProvisioningStatusReceiver( ProvisioningClient owner) {
		this.owner =owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which falls to the default branch and counts as an error.
            int state   = intent.getIntExtra("com.gd.mobicore.pa.ifc.State", 0);
            DebugLog.debug(ProvisioningClient.TAG, "Received status intent for doProvisioning: " + state);

            switch (state) {
                // Codes 100 to 500, and 3000, are progress steps that only log and leave
                // isSucceeded unchanged.
                case 100:
                    DebugLog.debug(ProvisioningClient.TAG, "Connecting to service enabler");
                    break;
                case 200:
                    DebugLog.debug(ProvisioningClient.TAG, "Performing SoC authentication");
                    break;
                case 300:
                    DebugLog.debug(ProvisioningClient.TAG, "Creating root container");
                    break;
                case 400:
                    DebugLog.debug(ProvisioningClient.TAG, "Performing Root authentication");
                    break;
                case 500:
                    DebugLog.debug(ProvisioningClient.TAG, "Creating SP container");
                    break;
                // 1000 is the only code that sets success.
                case 1000:
                    owner.isSucceeded =true;
                    DebugLog.debug(ProvisioningClient.TAG, "Provision was success!");
                    break;
                case 3000:
                    DebugLog.debug(ProvisioningClient.TAG, "Unregistering root container");
                    break;
                // Any unlisted code sets isSucceeded to false, so an error broadcast that arrives
                // after 1000 overwrites the success.
                default:
                    owner.isSucceeded =false;
                    DebugLog.error(ProvisioningClient.TAG,"Error in provisionning status=" +state);
                    break;
            }
        }

}
