/*
 * Completes a SIM unlock that waits for a restart, driven by shutdown and boot-complete
 * broadcasts. At shutdown a pending unlock marks a pending reboot. At boot a pending unlock is
 * cleared, the user is told whether the device is now permanently or temporarily unlocked, a
 * permanent unlock disables this app, and notification 2 is cancelled. The pending reboot flag is
 * then cleared and SimLockService is asked to schedule notifications.
 */
package com.torreren.simlock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class BootReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.debug(LOG_TAG, "onReceive: " + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (SimLockPrefs.hasPendingUnlock(context)) {
                // The flag is cleared first so the unlock message appears only on the first boot
                // after the unlock.
                SimLockPrefs.setPendingUnlock(context, false);
                if (SimLockPrefs.isPermanentlyUnlocked(context)) {
                    Toast.makeText(context, R.string.toast_device_permanent_unlocked_msg, Toast.LENGTH_LONG).show();
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        // DISABLED_USER with DONT_KILL_APP turns the whole package off without
                        // killing the running process, so this receiver can finish its work.
                        pm.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, PackageManager.DONT_KILL_APP);
                    }
                } else if (SimLockPrefs.isTemporarilyUnlocked(context)) {
                    Toast.makeText(context, R.string.toast_device_temporary_unlocked_msg, Toast.LENGTH_LONG).show();
                }
                NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nmgr.cancel(2);
            }

            if (SimLockPrefs.hasPendingReboot(context)) {
                SimLockPrefs.setPendingReboot(context, false);
            }
            // This runs on every boot, whether or not an unlock was pending.
            context.startService(new Intent("com.torreren.simlock.SCHEDULE_NOTIFICATIONS", null, context, SimLockService.class));
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            if (SimLockPrefs.hasPendingUnlock(context)) {
                SimLockPrefs.setPendingReboot(context, true);
            }
        }
    }
}
