/*
 * Runs the SIM-lock server operations and their follow-up notifications on IntentService's single
 * worker thread, one intent at a time. onHandleIntent sends notification and reboot actions to
 * local helpers and every other action to handleServerRequest. That method calls the
 * TrustletProtocol API, records the unlock state in SimLockPrefs, writes a history row through
 * HistoryProvider and reports back through the caller's ResultReceiver. A successful temporary
 * unlock queues a SCHEDULE_NOTIFICATIONS request on this same service, which sets an alarm that
 * later delivers SHOW_EXPIRE_REMINDER_NOTIFICATION here. onCreate sets up prefs and serverClient,
 * and the service lifecycle runs it before any intent is handled.
 */
package com.torreren.simlock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Calendar;

/**
 * This {@link IntentService} performs background work for resetting SIM Lock, permanent and temporary unlock.
 * 
 */
public class SimLockService extends IntentService {

  /**
   * The class name serves as the log tag and is also passed to the superclass as the worker thread
   * name.
   */
  private final static String TAG = SimLockService.class.getName();

  /**
   * Default shared preferences, set in onCreate and handed to TrustletProtocol for every server
   * request.
   */
  private SharedPreferences prefs;

  /**
   * Built once in onCreate and reused for every request; it stays null if construction throws
   * there.
   */
  private SecureHttpClient serverClient;

  public SimLockService() {

    // IntentService requires a name for its worker thread.
    super(TAG);

  }

  /*
   * Handle actions passed in the intent.
   */
  private void handleServerRequest(final Intent inputIntent) {

    DebugLog.debug(TAG, "onHandleServerRequest");

    // Get the action from intent
    String action = inputIntent.getAction();

    // The result string.
    // Start empty so that it stays empty when the server sends no message.
    String resultString = "";

    // The result code.
    // Code 1 is success, as the receivers and the history read it; every failure replaces it below.
    int resultCode = 1;

    // Access application resources from Activity or Service:
    Resources res = getResources();

    // Collects the values stored into the local history
    ContentValues contentValues = new ContentValues();

    // Read the local test mode from preferences; the value is not used further.
    prefs.getBoolean("pref_local_messages", false);

    // Declared outside the try so that the SimLockException handler can still ask the API for the
    // server message when the code is 6.
    SimLockApi api = null;

    // The branches below only set resultCode and resultString. The history row and the receiver
    // callback after the try run for every outcome except the retry path, which returns early.
    try {

      // Impl api is used for online server calls and local test mode is
      // not supported.
      api = new TrustletProtocol(serverClient, prefs);

      // Now finally perform the action.
      if ("com.torreren.simlock.REGISTER_KEY".equals(action)) {

        // Get the device ID of the phone.
        String deviceId = readDeviceId();

        // Throws SimLockException
        api.registerKey(deviceId);

      } else if ("com.torreren.simlock.RESET_SLB".equals(action)) {

        // Reset the SIM lock blob.
        api.resetSLB();

      } else {

        // Get the subscriber ID of the currently inserted SIM.
        String subscriberId = readSubscriberId();

        // Then perform the requested operation based on the action passed
        // in.
        if ("com.torreren.simlock.PERMANENT_UNLOCK".equals(action)) {

          // Failures throw SimLockException, so the preferences below change only after the server
          // call returns normally.
          api.permanentUnlock(subscriberId);

          // The resultString gets the server message if there is one.
          String msg = api.getServerMessage();
          if (msg != null) {
            resultString = msg;
          }

          // SimUnlockActivity.updateUi checks this flag first, so once it is set no unlock options
          // are shown.
          SimLockPrefs.setPermanentlyUnlocked(this);

          // Keep the unlock message and mark that a reboot is required.
          SimLockPrefs.setUnlockMessage(this, msg);
          SimLockPrefs.setPendingUnlock(this, true);

        } else if ("com.torreren.simlock.TEMPORARY_UNLOCK".equals(action)) {

          // The returned value is stored as the unlock expiration time and also written to the
          // history row under "until".
          long epochUntil = api.temporaryUnlock(subscriberId);
          String msg = api.getServerMessage();
          if (msg != null) {
            resultString = msg;
          }
          contentValues.put("until", epochUntil);

          DebugLog.debug(TAG, "ACTION_TEMPORARY_UNLOCK until timestamp: " + epochUntil);

          // Keep the expiration time and unlock message and mark that a reboot is required.
          SimLockPrefs.setUnlockExpirationTime(this, epochUntil);
          SimLockPrefs.setUnlockMessage(this, msg);
          // The scheduling request started next is queued behind this one on the same worker
          // thread, so it runs after this request finishes and reads the expiry stored above.
          SimLockPrefs.setPendingUnlock(this, true);

          // Schedule the expiration reminder notification.
          startService(new Intent("com.torreren.simlock.SCHEDULE_NOTIFICATIONS", null, SimLockService.this,
                  SimLockService.class));

        } else if ("com.torreren.simlock.PARTIAL_UNLOCK".equals(action)) {

          // A partial unlock changes no stored unlock state here; only the server message is
          // reported.
          api.partialUnlock(subscriberId);
          String msg = api.getServerMessage();
          if (msg != null) {
            resultString = msg;
          }

        } else {

          // Code 2 marks an action string that matches none of the branches; no API call is made
          // for it.
          resultCode = 2;
          resultString = "Unknown operation: " + action;

        }
      }

    } catch (final SimLockException sle) {

      DebugLog.error(TAG, "Got exception: " + sle);

      // The exception's own code replaces the default. It becomes both the history status and the
      // code sent to the receiver.
      resultCode = sle.getCode();

      // Log SimLockException code and message
      DebugLog.error(TAG, "Exception code: " + resultCode);
      // This text is matched below against fixed error strings to choose between the retry path
      // and the message translation.
      final String message = sle.getMessage();

      // We got the SimLockException. This means that whatever operations
      // we tried, they failed.
      // Now we have to try and see if we can restore the timestamping token
      // by connecting to the rootPA server and registering the root certificate.
      if ((resultCode == 3 || resultCode == 5)
              && message != null && message.contains("error code #16781312") &&
              // If we are already retrying the operation this flag is set.
              !inputIntent.getBooleanExtra("key-action-retry", false) &&
              // Retry only if the restoration succeeded.
              restoreAttestation()) {

        // Sleep some seconds before retrying
        try {

          // Waits 5 seconds on the worker thread, which also delays any intents queued behind this
          // one. The retry is sent only once, because the flag put on the intent makes the next
          // failure skip this branch.
          Thread.sleep(5000);

        } catch (InterruptedException ex) {

          // An interrupted sleep is only printed, and the retry still goes ahead.
          ex.printStackTrace();

        }

        // Add the action retry flag into intent.
        inputIntent.putExtra("key-action-retry", true);

        // Finally retry the operation.
        startService(inputIntent);

        // And return at this point so that we won't get ahead of ourselves
        // when handling the SimLockException.
        return;
      }

      // If we got SimLockException code 6 then try to use the server message
      String serverMessage = null;
      // For code 6 the message kept by the API wins, and the exception message is only a fallback.
      // For all other codes the exception message is used.
      if (resultCode == 6) {
        DebugLog.debug(TAG, "Trying to get serverMessage");
        // Reads the message the API kept from the failed call.
        serverMessage = api.getServerMessage();
        if (serverMessage != null) {
          DebugLog.debug(TAG, "Got a server message: " + serverMessage);
          DebugLog.debug(TAG, "The message string shall be: " + serverMessage);
        } else {
          // This should be for example: "Remote server error 1: "
          serverMessage = message;
        }
      } else {
        // This is some other exception
        serverMessage = message;
      }

      // The error gets translated only now
      if (resultCode == 6) {
        // Translate Server error code messages into real messages:
        if ("Remote server error 1: ".equals(serverMessage)) {
          // Codes 1 to 4 map to localized strings only on an exact match that includes the
          // trailing colon and space. "Remote server error 1:" without the space falls through to
          // the generic branch.
          serverMessage = res.getString(R.string.message_unlock_error_code_1);
        } else if ("Remote server error 2: ".equals(serverMessage)) {
          serverMessage = res.getString(R.string.message_unlock_error_code_2);
        } else if ("Remote server error 3: ".equals(serverMessage)) {
          serverMessage = res.getString(R.string.message_unlock_error_code_3);
        } else if ("Remote server error 4: ".equals(serverMessage)) {
          serverMessage = res.getString(R.string.message_unlock_error_code_4);
        } else if (serverMessage != null && serverMessage.startsWith("Remote server error")) {
          // Got some other error code from server
          int pos = serverMessage.indexOf(":");
          // Keeps the text after the first colon only when at least two characters follow it. For
          // "Remote server error 9: Busy" the colon is at index 21 and the length is 27; since 22
          // < 26, the message becomes " Busy", leading space included. For "Remote server error 9:
          // " (length 23) the test 22 < 22 fails and the message stays unchanged.
          if (pos > 0 && pos + 1 < serverMessage.length() - 1) {
            String real = serverMessage.substring(pos + 1);
            // Try not to allow empty string for message
            if (!TextUtils.isEmpty(real)) {
              serverMessage = real;
            }
          }
        }
      } else if (resultCode == 3
              || resultCode == 5) {
        
        // For codes 3 and 5 the raw message never reaches the user. One specific error text gets
        // its own string, and everything else gets a generic one.
        if (serverMessage != null && serverMessage.contains("error code #69632")) {
          serverMessage = res.getString(R.string.message_ts_error_time_not_available);
        } else {
          serverMessage = res.getString(R.string.message_ts_error_code);
        }
        
      }

      // For codes other than 3, 5 and 6 the exception message passes through unchanged and may be
      // null.
      resultString = serverMessage;
      DebugLog.debug(TAG, "Done handling the SimLockException");

    } catch (final ExceptionInInitializerError err) {

      DebugLog.error(TAG, "Got exception: " + err);
      // The error is replaced by a fixed localized message and reported with code 3.
      resultString = res.getString(R.string.message_exception_in_initializer);
      resultCode = 3;

    }

    // Get the receiver of the calling activity so that UI can update based on the results.
    final ResultReceiver receiver = inputIntent.getParcelableExtra("key-receiver");

    DebugLog.debug(TAG, "onHandleServerRequest: resultCode: " + resultCode + " resultString: " + resultString);

    // Prepare the ContentValues
    contentValues.put("action", action);
    // The status is the same code later sent to the receiver, so the history row and the UI see
    // the same value.
    contentValues.put("status", resultCode);
    contentValues.put("result", resultString);
    // Wall-clock milliseconds at the moment the result was recorded.
    contentValues.put("stamp", System.currentTimeMillis());

    // Store operation result into local history
    Uri newUri = getContentResolver().insert(HistoryProvider.HISTORY_CONTENT_URI, contentValues);

    DebugLog.debug(TAG, "Done with " + inputIntent);

    // Create the bundle, put results into bundle and send it back.
    Bundle resultData = new Bundle();
    resultData.putString("key-action", action);
    resultData.putString("key-result-string", resultString);
    // The URI of the history row just inserted, so the receiver can refer to that exact entry.
    resultData.putParcelable("key-result-uri", newUri);
    // Only an exchange whose reply asked for a reboot sets the flag; api is null when
    // TrustletProtocol could not be built.
    resultData.putBoolean("key-reboot-required", api != null && api.isRebootRequired());

    // Intents started without a receiver, for example from an alarm, still get a history row but
    // no callback.
    if (receiver != null) {
      receiver.send(resultCode, resultData);
    }
  }

  /**
   * Handler for scheduling notifications.
   * 
   * @param action
   *            The notification action to schedule.
   * @param when
   *            The time when the action shall be performed.
   */
  private void scheduleNotification(final String action, final long when) {

    DebugLog.debug(TAG, "scheduleNotification: " + action + " time: " + when);

    // Create intent
    final Intent intent = new Intent();
    intent.setClass(SimLockService.this, SimLockService.class);
    intent.setAction(action);

    // Request code 0 with FLAG_CANCEL_CURRENT means a new schedule for the same action cancels the
    // earlier pending intent, so its older alarm no longer fires.
    final PendingIntent pendingIntent = PendingIntent.getService(SimLockService.this,
            0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    // A time of zero or less schedules nothing. A time already in the past is passed to
    // AlarmManager as is, and AlarmManager fires it right away.
    if (when > 0) {

      // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when the alarm
      // fires.
      alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

    }

  }

  /**
   * Reads the device id from phone.
   */
  private String readDeviceId() {

    // Stays null when the permission is missing, so callers must cope with a null ID.
    String deviceId = null;

    int state = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
    if (state == PackageManager.PERMISSION_GRANTED) {

      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = telephonyManager.getDeviceId();

    } else {

      DebugLog.info(TAG, "Permission not granted for " + android.Manifest.permission.READ_PHONE_STATE);

    }

    return deviceId;

  }

  /**
   * Reads current SIM card subscriber id from phone.
   */
  private String readSubscriberId() {

    // Stays null when the permission is missing. TelephonyManager can also return null when no
    // subscriber ID is available.
    String subscriberId = null;

    int state = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
    if (state == PackageManager.PERMISSION_GRANTED) {

      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      subscriberId = telephonyManager.getSubscriberId();

    } else {

      DebugLog.info(TAG, "Permission not granted for " + android.Manifest.permission.READ_PHONE_STATE);

    }

    return subscriberId;

  }

  /**
   * Attempts to restore the attestation between rootPA and device by connecting to the
   * provisioning server and registering the root.
   * 
   * @return true if restoration succeeded, otherwise false.
   */
  private boolean restoreAttestation() {

    DebugLog.debug(TAG, "restoreAttestationMaterial");
    boolean ret = false;

    // Create connection to the provisioning server
    ProvisioningClient rpc = new ProvisioningClient(getApplicationContext());

    // Perform connect and register root.
    ret = rpc.start();

    // Log result
    DebugLog.debug(TAG, "rootPAConnectAndRegisterRoot succeeded: " + ret);

    return ret;

  }

  /**
   * Reboots the device.
   */
  private void rebootDevice() {

    // Reached through the REBOOT_DEVICE action, which the restart button of the ongoing
    // notification sends.
    DeviceUtils.reboot(this, "SimLock: user action");

  }

  /**
   * Creates and displays a notification requesting user to reboot as soon as possible.
   */
  private void showRestartNowNotification() {

    DebugLog.debug(TAG, "onShowRestartNowNotification");

    // Get notification manager
    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Opens the welcome screen when the notification is clicked
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, WelcomeActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

    // Explicit intent for this service that reboots the device
    Intent startIntent = new Intent("com.torreren.simlock.REBOOT_DEVICE", // Intent action
            null, // Data (Uri)
            this, // Context
            SimLockService.class);

    // Tapping the restart button starts this service with REBOOT_DEVICE, which goes to
    // rebootDevice.
    PendingIntent piResetNow = PendingIntent.getService(this,
            0,
            startIntent,
            PendingIntent.FLAG_CANCEL_CURRENT);

    // Build notification with big text and a restart action

    Notification notification = new Notification.Builder(this)
            // Use big text style notification
            .setStyle(new Notification.BigTextStyle()
                    .bigText(getString(R.string.notification_restart_now_reminder_msg)))
            // Set also title and short text for the old style notification
            .setContentTitle(getString(R.string.notification_restart_now_reminder_title))
            .setContentText(getString(R.string.notification_restart_now_reminder_msg))
            // Set icon
            .setSmallIcon(R.drawable.notification_icon)
            // Set content action
            .setContentIntent(contentIntent)
            // Set auto cancel
            .setAutoCancel(false)
            // Add action
            .addAction(R.drawable.notification_icon_restart, getString(R.string.button_restart_now), piResetNow)
            .build();

    // Keep the notification as ongoing event
    notification.flags = Notification.FLAG_ONGOING_EVENT;
    // Use highest priority
    notification.priority = Notification.PRIORITY_MAX;

    // ID 2 keeps this notification separate from the expiry reminder, which uses ID 1. Posting
    // again replaces the earlier restart notification.
    mNotifyMgr.notify(2, notification);

  }

  /**
   * Delivered by the alarm that scheduleNotifications sets. After the shown flag is stored at the
   * end, later calls return early.
   */
  private void showExpireReminderNotification() {

    DebugLog.debug(TAG, "onShowExpireReminderNotification");

    // Only display notification if a temporary unlock is active and the
    // reminder has not been shown yet.
    if (!SimLockPrefs.isTemporarilyUnlocked(this) || SimLockPrefs.isExpireReminderShown(this)) {

      return;

    }

    long expirationTime = SimLockPrefs.getUnlockExpirationTime(this);
    Calendar expirationDate = Calendar.getInstance();
    expirationDate.setTimeInMillis(expirationTime);

    // Count how many days are left until the expiration, at most 7.
    int daysLeft = -1;
    Calendar today = Calendar.getInstance();
    // Counts whole days forward from now, starting at -1 and capped at 7. With expiry 3.5 days
    // ahead, the loop runs at offsets 0 to 3, so daysLeft is 3. With expiry already passed, the
    // loop never runs, daysLeft stays -1 and nothing is shown.
    while (today.before(expirationDate) && daysLeft < 7) {

      daysLeft++;
      today.add(Calendar.DATE, 1);

    }
    DebugLog.debug(TAG, "expirationTime: " + expirationTime + " daysLeft: " + daysLeft);

    // Now we are inside the reminder period, so create a notification.
    if (daysLeft >= 0) {

      // Get notification manager
      NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      String notificationText;

      // The text depends on how long time is left.
      if (daysLeft == 0) {

        // Today is the due date.
        notificationText = getString(R.string.notification_unlock_expires_message_today);

      } else {

        // The plural form follows the day count, for example one day versus three days.
        notificationText = getResources().getQuantityString(R.plurals.notification_unlock_expires_message,
                daysLeft, daysLeft);

      }

      // PendingIntent
      PendingIntent pendingIntent = PendingIntent.getActivity(this,
              0,
              new Intent(),
              PendingIntent.FLAG_CANCEL_CURRENT);

      Notification notification = new Notification.Builder(this)
              .setStyle(new Notification.BigTextStyle().bigText(notificationText))
              // Set also title and short text for the old style notification
              .setContentTitle(getString(R.string.app_name))
              .setContentText(notificationText)
              // Set icon
              .setSmallIcon(R.drawable.notification_icon)
              // Set content action
              .setContentIntent(pendingIntent)
              // Set safe auto cancel
              .setAutoCancel(true)
              // Complete with builder
              .build();

      // Use highest priority
      notification.priority = Notification.PRIORITY_MAX;

      // ID 1 is the reminder slot, separate from the restart notification's ID 2.
      mNotifyMgr.notify(1, notification);

      // Set only after posting, so later alarms or SCHEDULE_NOTIFICATIONS requests do nothing for
      // this unlock.
      SimLockPrefs.setExpireReminderShown(this, true);

    }

  }

  private void showExpiredNotification() {

    // Built on the main looper so the runnable runs on the main thread rather than on the worker
    // thread.
    final Handler h = new Handler(getMainLooper());
    h.post(new ShowExpiredDialogRunnable(this));

  }

  /**
   * Schedules an alarm that shows the expiration reminder notification
   * seven days before the end date of the currently activated temporary unlock.
   */
  private void scheduleNotifications() {

    // Only schedule the notification if a temporary unlock is active and the
    // reminder has not been shown yet.
    if (!SimLockPrefs.isTemporarilyUnlocked(this) || SimLockPrefs.isExpireReminderShown(this)) {

      return;

    }

    // Used only in the log line below.
    long currentTime = System.currentTimeMillis();
    long expirationTime = SimLockPrefs.getUnlockExpirationTime(this);
    Calendar expirationReminderTime = Calendar.getInstance();
    expirationReminderTime.setTimeInMillis(expirationTime);

    // The reminder is shown at noon seven days before the expiration.
    expirationReminderTime.add(Calendar.DATE, -7);
    // For example, an expiry at 09:30 ten days from now gives a reminder at 12:00:00.000 three
    // days from now. If the expiry is less than seven days away, the reminder time is already past
    // and the alarm fires at once.
    expirationReminderTime.set(Calendar.HOUR_OF_DAY, 12); // Set time to noon, ignore minutes.
    expirationReminderTime.set(Calendar.MINUTE, 0);
    expirationReminderTime.set(Calendar.SECOND, 0);
    expirationReminderTime.set(Calendar.MILLISECOND, 0);

    DebugLog.debug(
            TAG,
            " scheduleNotifications: now: " + currentTime
                    + " expirationReminderTime: " + expirationReminderTime.getTimeInMillis()
                    + " expirationTime: " + expirationTime);

    // Schedule the SIM Unlock expiration reminder notification.
    scheduleNotification("com.torreren.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION",
            expirationReminderTime.getTimeInMillis());

  }

  @Override
  public void onCreate() {

    super.onCreate();

    DebugLog.debug(TAG, "onCreate");

    // SP helper
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Initialize the server client so it can be re-used
    try {

      // If construction throws, the failure is only logged and serverClient stays null for every
      // later request.
      serverClient = new SecureHttpClient(
              prefs.getString("pref_server_url", "https://unlock.example/unlock/unlock"),
              null,
              null,
              getApplicationContext());

    } catch (Exception ex) {

      DebugLog.debug(TAG, "Failed to import certificate: " + ex);

    }
  }

  @Override
  protected void onHandleIntent(Intent inputIntent) {

    DebugLog.debug(TAG, "onHandleIntent: " + inputIntent);

    // Every action not listed below, including the server actions, goes to handleServerRequest,
    // which reports unrecognised ones with code 2.
    String action = inputIntent.getAction();

    if ("com.torreren.simlock.SCHEDULE_NOTIFICATIONS".equals(action)) {

      // Schedules the alarm for the expiration reminder notification.
      scheduleNotifications();

    } else if ("com.torreren.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION".equals(action)) {

      // Shows the expiration reminder notification.
      showExpireReminderNotification();

    } else if ("com.torreren.simlock.SHOW_EXPIRED_NOTIFICATION".equals(action)) {

      showExpiredNotification();

    } else if ("com.torreren.simlock.SHOW_RESTART_REMINDER_NOTIFICATION".equals(action)) {

      // Show restart reminder.
      showRestartNowNotification();

    } else if ("com.torreren.simlock.REBOOT_DEVICE".equals(action)) {

      // Reboot device.
      rebootDevice();

    } else {

      // Handle unlock operations on the SIM locks.
      handleServerRequest(inputIntent);

    }
  }
}
