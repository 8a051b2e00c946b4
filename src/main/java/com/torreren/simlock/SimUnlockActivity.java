/*
 * Activity screen that starts unlock operations in SimLockService and shows the device's current
 * unlock state. Each button goes through startUnlock, which shows a progress dialog and sends the
 * action with a RetainedState. That receiver is kept across configuration changes through
 * onRetainNonConfigurationInstance and reattached to the new activity in onCreate. On every start,
 * updateUi reads SimLockPrefs to choose which unlock options to show and clears a temporary unlock
 * that has expired.
 */
package com.torreren.simlock;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Main window for reset SIM Lock and Partial, Permanent, Temporary Unlock.
 * <p>
 * Reset SIM Lock is invoked from the menu and is not performed in local test mode.
 * </p>
 */
public class SimUnlockActivity extends SimLockActivity {

  /**
   * Used for logging
   */
  final static String TAG = SimUnlockActivity.class.getName();

  /**
   * The progress dialog shown while an operation is running.
   */
  private ProcessingDialogFragment visibleFragment = null;

  /**
   * Receives the results from the service; retained across configuration changes.
   */
  private RetainedState retainedState;

  /**
   * Only one read-more dialog exists at a time. Opening another dismisses the current one, and
   * onStop dismisses it as well.
   */
  private AlertDialog readMoreDialog = null;

  /**
   * Shows progress dialog with requested text shown
   */
  private void showProgress(final String message) {

    // Only create a new instance if there is no visibleFragment
    if (visibleFragment == null) {

      // Reused across calls, so a second operation only changes the text of the same dialog.
      visibleFragment = new ProcessingDialogFragment();

    }

    // (Re) set the text.
    visibleFragment.setMessage(message);

    // Show dialog if it is not already shown or being shown
    if (!visibleFragment.isAdded()) {

      // The isAdded check keeps the same fragment from being shown twice, which FragmentManager
      // would reject.
      visibleFragment.show(getFragmentManager(), TAG);

    }

  }

  /**
   * Does the actual unlock work.
   */
  private void startUnlock(final String action, final int progressMessage) {

    // Show progress with requested message
    showProgress(getString(progressMessage));

    // Start the request
    Intent startIntent = new Intent(action, null, this, SimLockService.class);

    // Add receiver to Intent
    startIntent.putExtra("key-receiver", retainedState);
    // The result comes back through the receiver, not this activity instance, so a result that
    // arrives after a rotation reaches whichever activity was last attached with setActivity.
    startService(startIntent);

  }

  /**
   * Handler for updating activity UI elements on screen.
   */
  final void updateUi() {

    DebugLog.debug(TAG, "updateUi");

    TextView mainTextView = (TextView) findViewById(R.id.textViewDeviceNotReady);
    View permUnlockView = findViewById(R.id.viewPermanentUnlock);
    View tempUnlockView = findViewById(R.id.viewTemporaryUnlock);

    // If we have permanent unlock then don't show unlock options.
    if (SimLockPrefs.isPermanentlyUnlocked(this)) {

      // Checked before the temporary state, so a permanent unlock wins even while an unexpired
      // temporary one is still stored.
      DebugLog.debug(TAG, "device is unlocked permanent");
      mainTextView.setText(R.string.title_unlocked_permanent);
      mainTextView.setVisibility(View.VISIBLE);
      permUnlockView.setVisibility(View.GONE);
      tempUnlockView.setVisibility(View.GONE);

    } else if (isTemporaryUnlocked()) {

      DebugLog.debug(TAG, "device is unlocked temporary");
      // Shows the server message saved when the temporary unlock was granted.
      mainTextView.setText(SimLockPrefs.getUnlockMessage(this));
      mainTextView.setVisibility(View.VISIBLE);
      permUnlockView.setVisibility(View.VISIBLE);
      tempUnlockView.setVisibility(View.GONE);

      // Update also the permanent unlock text to prepare user for the
      // permanent unlock.
      ((TextView) findViewById(R.id.perm_unlock_description)).setText(R.string.read_more_permanent_description);
      // The read-more link is hidden because the full description is now shown inline.
      findViewById(R.id.perm_unlock_read_more).setVisibility(View.GONE);

    } else {

      // Both unlock options are shown again, also after a temporary unlock has expired.
      mainTextView.setVisibility(View.GONE);
      permUnlockView.setVisibility(View.VISIBLE);
      tempUnlockView.setVisibility(View.VISIBLE);

    }
  }

  /**
   * @return true if we have temporary unlock active and the unlock is valid at the moment.
   */
  private boolean isTemporaryUnlocked() {

    DebugLog.debug(TAG, "isTemporaryUnlocked");

    // Check the prefs for a temporary unlock.
    if (SimLockPrefs.isTemporarilyUnlocked(this)) {

      // OK. We have a temporary unlock set, but is it currently valid.
      long now = System.currentTimeMillis();
      long end = SimLockPrefs.getUnlockExpirationTime(this);
      // The comparison is strict, so at exactly the end time the unlock already counts as expired.
      if (now < end) {

        return true;

      } else {

        // This check has a side effect: an expired unlock is written back as locked, so calling it
        // from updateUi also clears stale state.
        DebugLog.debug(TAG, "Device was temporary unlocked but the time is past due. Setting as locked.");
        DebugLog.debug(TAG, "Current time: " + now + " end time: " + end);
        // It's not unlocked anymore, reset the prefs.
        SimLockPrefs.setLocked(this);

      }
    }
    return false;
  }

  /**
   * Dismiss progress window if it is showing and
   * neither orientation change or such is running.
   */
  final void dismissProgress() {

    // After a configuration change the dialog is restored into this new activity, which takes it
    // back by its tag.
    if (visibleFragment == null) {

      visibleFragment = (ProcessingDialogFragment) getFragmentManager().findFragmentByTag(TAG);

    }

    // Check if we have progress visible and we are not going through a screen rotation
    // e.g. screen landscape portrait transition.
    if (visibleFragment != null && visibleFragment.isAdded() && visibleFragment.isResumed()) {

      // dismissAllowingStateLoss avoids a failure if state was already saved. Clearing the field
      // makes the next showProgress create a fresh fragment.
      visibleFragment.dismissAllowingStateLoss();
      visibleFragment = null;

    }

  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Set the layout
    setContentView(R.layout.activity_sim_unlock);

    // With readAgain false, the XML defaults are applied only if they have not been applied
    // before.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    // See if we have stored state from screen orientation change
    retainedState = (RetainedState) getLastNonConfigurationInstance();
    // Null on a fresh launch; otherwise this is the receiver returned by
    // onRetainNonConfigurationInstance before the configuration change.
    if (retainedState == null) {

      // Construct new since we don't have previous instance
      retainedState = new RetainedState();

    }

    // Always set the Activity for the result receiver
    retainedState.setActivity(this);

  }

  /**
   * @param view
   *            the corresponding UI element.
   */
  public void onPartialUnlock(final View view) {

    // The progress text comes from the string resource and is shown until the result arrives.
    startUnlock("com.torreren.simlock.PARTIAL_UNLOCK", R.string.partial_unlock_message);
  }

  /**
   * @param view
   *            the corresponding UI element.
   */
  public void onPermanentUnlock(final View view) {

    startUnlock("com.torreren.simlock.PERMANENT_UNLOCK", R.string.permanent_unlock_message);

  }

  /**
   * @param view
   *            the corresponding UI element.
   */
  public void onReadMorePermanent(final View view) {

    // Both read-more dialogs share one layout and differ only in their title, subtitle and
    // description texts.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();

    View dialogView = inflater.inflate(R.layout.read_more_dialog, null);

    builder.setView(dialogView);
    builder.setTitle(R.string.read_more_perm_dialog_title);

    builder.setPositiveButton(R.string.dialog_ok, null);

    AlertDialog dialog = builder.create();
    ((TextView) dialogView.findViewById(R.id.subtitle)).setText(R.string.read_more_permanent_title);
    ((TextView) dialogView.findViewById(R.id.description)).setText(R.string.read_more_permanent_description);

    // Dismissed before replacing the reference, so no earlier dialog is left open without a
    // reference to close it.
    if (readMoreDialog != null) {

      readMoreDialog.dismiss();

    }

    readMoreDialog = dialog;
    dialog.show();

  }

  /**
   * @param view
   *            the corresponding UI element.
   */
  public void onReadMoreTemporary(final View view) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();

    View dialogView = inflater.inflate(R.layout.read_more_dialog, null);

    builder.setView(dialogView);
    builder.setTitle(R.string.read_more_temp_dialog_title);

    builder.setPositiveButton(R.string.dialog_ok, null);

    AlertDialog dialog = builder.create();
    ((TextView) dialogView.findViewById(R.id.subtitle)).setText(R.string.read_more_temporary_title);
    ((TextView) dialogView.findViewById(R.id.description)).setText(R.string.read_more_temporary_description);
    if (readMoreDialog != null) {

      readMoreDialog.dismiss();

    }

    readMoreDialog = dialog;
    dialog.show();
  }

  /**
   * @param item
   *            the corresponding menu item.
   */
  @Override
  public void onResetSlb(final MenuItem item) {

    DebugLog.debug(TAG, "onResetSlb");

    // Reset SIM Lock operation needs a special check for local test mode when processing.
    // The local test mode is stored in shared preferences.
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SimUnlockActivity.this);
    // Local mode blocks only this reset; the other unlock buttons do not check it.
    final boolean isLocalMode = prefs.getBoolean("pref_local_messages", false);

    // Check the local mode at reset SIM Lock time.
    if (isLocalMode) {

      // The request is refused with only a log line; the user sees no feedback.
      DebugLog.debug(TAG, "Cannot reset SIM Lock blob in local mode!");

    } else {

      // Start the actual operation on the basis of user action.
      startUnlock("com.torreren.simlock.RESET_SLB", R.string.reset_slb);

    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {

    // This object comes back from getLastNonConfigurationInstance in the next onCreate.
    return this.retainedState;

  }

  @Override
  protected void onStart() {

    super.onStart();

    DebugLog.debug(TAG, "onStart");

    // Update UI always right away to make it responsive
    updateUi();

  }

  @Override
  protected void onStop() {

    super.onStop();

    DebugLog.debug(TAG, "onStop");

    if (readMoreDialog != null) {

      readMoreDialog.dismiss();
      // Cleared so the read-more handlers do not dismiss a dialog that is already gone.
      readMoreDialog = null;

    }

  }

  /**
   * @param view
   *            the corresponding UI element.
   */
  public void onTemporaryUnlock(final View view) {

    // On success, the service stores the expiry and schedules the reminder notification.
    startUnlock("com.torreren.simlock.TEMPORARY_UNLOCK", R.string.temporary_unlock_message);

  }

}
