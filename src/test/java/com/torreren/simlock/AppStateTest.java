/*
 * Checks app state across boot, shutdown and the service's notification actions. Each test seeds
 * SimLockPrefs, then drives BootReceiver or SimLockService directly with an action intent and
 * checks prefs, toasts, the package's enabled setting, alarms, notifications and reboot reasons.
 * broadcast and service run onReceive and onHandleIntent synchronously on the test thread, so
 * every effect can be checked right after the call; only the expired dialog goes through the main
 * looper. Notification 1 is the expiry reminder and notification 2 the restart reminder.
 */
package com.torreren.simlock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot and shutdown, the expiry reminder and the expired dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void broadcast(String action) {
        new BootReceiver().onReceive(app, new Intent(action));
    }

    private void service(String action) {
        // setupService creates the service; onHandleIntent is then called directly with an
        // explicit intent for the action, with no worker thread involved.
        Robolectric.setupService(SimLockService.class).onHandleIntent(new Intent(action, null, app, SimLockService.class));
    }

    private String reminderText() {
        Notification reminder = shadowOf(notifications).getNotification(1);
        // Returns null when no notification 1 is posted, so a skipped reminder is told apart from
        // one with text.
        return reminder == null ? null : reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aPermanentUnlockIsToldOnceAtBootAndDisablesTheApp() {
        // With nothing pending, a shutdown must not set the pending-reboot flag.
        broadcast(Intent.ACTION_SHUTDOWN);
        assertFalse(SimLockPrefs.hasPendingReboot(app));

        SimLockPrefs.setPermanentlyUnlocked(app);
        SimLockPrefs.setPendingUnlock(app, true);
        service("com.torreren.simlock.SHOW_RESTART_REMINDER_NOTIFICATION");
        // With a permanent unlock pending and the restart reminder shown, this shutdown is
        // expected to record a pending reboot.
        broadcast(Intent.ACTION_SHUTDOWN);
        assertTrue(SimLockPrefs.hasPendingReboot(app));

        // The first boot after the unlock toasts the permanent message, disables the app for the
        // user, leaves no notification 2, clears both pending flags and starts the scheduling
        // action.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(app.getString(R.string.toast_device_permanent_unlocked_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
        assertNull(shadowOf(notifications).getNotification(2));
        assertFalse(SimLockPrefs.hasPendingReboot(app));
        assertTrue(SimLockPrefs.hasRestartedSinceUnlock(app));
        assertEquals("com.torreren.simlock.SCHEDULE_NOTIFICATIONS", shadowOf(app).getNextStartedService().getAction());

        // A second boot shows no further toast, the count staying at 1, yet still starts
        // scheduling.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("com.torreren.simlock.SCHEDULE_NOTIFICATIONS", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aTemporaryUnlockIsToldAtBootAndKeepsTheApp() {
        // Storing an end time also sets the status to temporary, so these two lines seed a
        // temporary unlock 30 days long that awaits its restart.
        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        SimLockPrefs.setPendingUnlock(app, true);

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(app.getString(R.string.toast_device_temporary_unlocked_msg), ShadowToast.getTextOfLatestToast());
        // Unlike the permanent case, the package's enabled setting stays at its default after the
        // toast.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
    }

    @Test
    public void theReminderIsScheduledAtNoonSevenDaysBeforeTheEnd() {
        // The end is placed at 09:30 ten days ahead so the expected trigger, noon seven days
        // earlier, differs from the end's own time of day and still lies in the future.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 10);
        end.set(Calendar.HOUR_OF_DAY, 9);
        end.set(Calendar.MINUTE, 30);
        SimLockPrefs.setUnlockExpirationTime(app, end.getTimeInMillis());
        service("com.torreren.simlock.SCHEDULE_NOTIFICATIONS");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Worked example: an end on day+10 at 09:30 gives a trigger on day+3 at 12:00:00.000.
        Calendar noon = (Calendar) end.clone();
        noon.add(Calendar.DATE, -7);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        assertEquals(noon.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals("com.torreren.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Once the status is locked, scheduling is expected to leave no alarm for the reminder.
        SimLockPrefs.setLocked(app);
        service("com.torreren.simlock.SCHEDULE_NOTIFICATIONS");
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theReminderTellsTheDaysLeftOrTodayOnce() {
        // 84 hours is three and a half days, and the reminder is expected to read it as 3 days.
        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(84));
        service("com.torreren.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION");
        assertEquals("The temporary unlock ends in 3 days.", reminderText());

        // With the reminder cancelled, a second run posts nothing because the first marked it
        // shown; storing a new end time below resets that mark, so the reminder appears again.
        notifications.cancel(1);
        service("com.torreren.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION");
        assertNull(reminderText());

        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        service("com.torreren.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION");
        // With an hour left, the reminder uses the today text in place of a day count.
        assertEquals(app.getString(R.string.notification_unlock_expires_message_today), reminderText());
    }

    @Test
    public void theExpiredDialogRebootsWhenDismissed() {
        service("com.torreren.simlock.SHOW_EXPIRED_NOTIFICATION");
        // The dialog is posted to the main looper, so the looper is idled before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_unlock_expired_message), shadowOf(dialog).getMessage().toString());

        // Confirming the dialog reboots the device, and the fixed reason string is what the power
        // manager records.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals("SimLock: unlock expired", shadowOf(power).getRebootReasons().get(0));
    }
}
