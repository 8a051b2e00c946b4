/*
 * Static helpers for rebooting the device, checking that the mandatory permissions are held, and
 * opening this app's system settings page.
 */
package com.torreren.simlock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

public class DeviceUtils
{
    private static final String TAG = DeviceUtils.class.getSimpleName();

    private DeviceUtils()
    {
        // No instantiation. All members are static.
    }

    /**
     * A refused reboot is logged and swallowed, so callers carry on as if the call returned
     * normally.
     */
    public static void reboot(Context aContext, String aReason)
    {
        DebugLog.debug(TAG, "rebootDevice");

        PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        try
        {
            // Requires: android.permission.REBOOT

            pm.reboot(aReason);
        }
        catch (SecurityException e)
        {
            DebugLog.debug(TAG, "Got exception: " + e);
            DebugLog.debug(TAG, "Perhaps the application is not part of system firmware");
        }
    }

    /**
     * Same check as WelcomeActivity's own copy, but usable from any Context.
     */
    public static boolean mandatoryPermissionsAreGranted(Context aContext)
    {
        DebugLog.debug(TAG, "mandatoryPermissionsAreGranted");

        boolean granted = true;

        for (String permission : Permissions.MANDATORY_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(aContext, permission) != PackageManager.PERMISSION_GRANTED )
            {
                granted = false;
            }
        }
        return granted;
    }

    public static void openApplicationDetailsScreen(Context aContext)
    {
        DebugLog.debug(TAG, "openApplicationDetailsScreen");

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", aContext.getPackageName(), null));
        // NEW_TASK is needed because callers may pass an application context, as
        // RetryClickListener does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aContext.startActivity(intent);
    }
}
