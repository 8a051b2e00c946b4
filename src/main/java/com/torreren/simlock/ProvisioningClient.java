/*
 * Drives one device provisioning run against a remote service. start registers
 * ProvisioningStatusReceiver for progress and error broadcasts and launches ProvisioningBindTask.
 * Once bound, ProvisioningServiceConnection calls readVersion, then provision, then stop, which
 * unbinds and unregisters; a refused bind also ends in stop. Binding state, the service interface
 * and the receiver are static and shared by every instance, while the caller id and the results
 * belong to each instance.
 */
package com.torreren.simlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.UUID;

import com.secure.provisioning.agent.ifc.CommandResult;
import com.secure.provisioning.agent.ifc.IProvisioningService;
import com.cytelix.provisioning.container.model.KeyBlock;
import com.cytelix.provisioning.container.model.ParcelableInt;
import com.secure.provisioning.agent.ifc.VersionInfo;

/**
 * Binds to the provisioning service and runs the provisioning of the device.
 *
 */
public class ProvisioningClient
{
  static final String TAG = ProvisioningClient.class.getSimpleName();

  protected static BroadcastReceiver statusReceiver  = null;
  protected static IProvisioningService  provisioningService   = null;
  protected static IBinder                provisioningServiceBinder   = null;
  /**
   * Set true only by the connection callback, and stop unbinds only while it is true.
   */
  protected static boolean                serviceBound                = false;
  protected static ServiceConnection      serviceConnection           = null;
  /**
   * Keeps start from registering a second time until stop clears it, which stop does even when
   * unbinding throws.
   */
  protected static boolean                isRegistered                =false;
  protected Context                       context                     = null;
  /**
   * Uid of the package looked up in the constructor, or 0 when that package is not installed. It
   * is passed to doProvisioning.
   */
  protected int                           provisioningCallerId        = 0;
  protected UUID                          taUuid                      =null;
  protected String                        tlcUUID                     = null;
  protected String                        provisioningUUID            =null;
  /**
   * Written by ProvisioningStatusReceiver: true on the success code, false on any unlisted status.
   */
  protected boolean                       isSucceeded                 =false;
  /**
   * Cached version result. readVersion queries the service only while this is null.
   */
  protected VersionInfo                   getVersionResponse          =null;
  protected KeyBlock                      registerResponse            =null;

  public ProvisioningClient(Context context) {
    this.context = context.getApplicationContext();
    int r=0;
    try
    {
       ApplicationInfo ai =context.getApplicationContext().getPackageManager().getApplicationInfo("com.trustonic.ota.lightsppa", 0);
            r = ai.uid;
    }
    catch (PackageManager.NameNotFoundException e)
    {
       r=0;
    }
    this.provisioningCallerId = r;
    
  }
  
  public boolean start( )
  {
      boolean success = true;

      // A second start before stop does nothing and returns true.
      if ( !isRegistered) {
          statusReceiver =new ProvisioningStatusReceiver (this);
          context.registerReceiver(statusReceiver, new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE"));
          context.registerReceiver(statusReceiver, new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_ERROR"));

          try {
              // The bind runs asynchronously, so start returns before the service connects, and
              // results arrive later through the callbacks.
              new ProvisioningBindTask(this).execute();
          } catch (Exception e) {
              DebugLog.error(TAG, "an exception received in binding " + e);
              success = false;
              return success;
          }
          isRegistered =true;
      }
      return success;
  }
  
  protected boolean stop( )
  {
	  boolean success = true;
	  try {	
          // Unbinds only after a successful connection. The connection object is dropped so that
          // the next bind task creates a fresh one.
          if ( serviceBound && serviceConnection!=null) {
              context.unbindService(serviceConnection);
              serviceConnection =null;
              serviceBound = false;
          }
          if (statusReceiver !=null){
        	  context.unregisterReceiver(statusReceiver);
        	  statusReceiver = null;
          }
      }catch (Exception e) {
          DebugLog.error(TAG, "an exception received in unbinding " + e);
          success = false;
          isRegistered =false;
          return success;
      }
      isRegistered =false;
      return success;
  }
  
  /**
   * Returns false when no service is connected, when the call throws, or when it returns null or a
   * not-OK result; it returns true only for an OK result.
   */
  protected boolean provision()  {
      boolean success = false;
      CommandResult v = null;

      if (this.provisioningService == null) {
          DebugLog.error(TAG, "No provisioningServiceIfc");
          return success;
      }
      try {
            v = this.provisioningService.doProvisioning(this.provisioningCallerId, new ParcelableInt(0));
      } catch (Throwable t) {
          DebugLog.error(TAG, "doProvisioning failed due to exception " + t);
          return success;
      }
      if (v == null || !v.isOk()) {
          DebugLog.error(TAG, "doProvisioning failed: " + v);
      } else {
          success = true;
      }
      return success;
  }

  protected VersionInfo readVersion() {
      VersionInfo response = null;
      CommandResult v = null;

      // The version is fetched once, and later calls return the cached object without contacting
      // the service.
      if (getVersionResponse == null) {
          if (this.provisioningService == null) {
              DebugLog.error(TAG, "FAILURE: getVersion: no provisioningServiceIfc");
              return response;
          }
          // getVersion fills this object in place, so it has to exist before the call.
          getVersionResponse = new VersionInfo();
          try {
              v = this.provisioningService.getVersion(getVersionResponse);
          } catch (Exception e) {
              DebugLog.error(TAG, "Failed to read version " + e);
              return response;
          }
          if (!v.isOk()) {
              DebugLog.error(TAG, "FAILURE: getVersion failed.");
              return response;
          }
      }
     response =getVersionResponse;
     return response;
  }
}
