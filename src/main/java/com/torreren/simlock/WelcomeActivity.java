/*
 * First screen of the app. It makes sure the phone-state permission is granted and a key is
 * registered before handing over to the main flow. When both already hold, onCreate skips straight
 * on. Otherwise it shows the welcome layout and asks for permissions; after a grant, Continue asks
 * SimLockService to register the key while a processing dialog waits. The service answers through
 * a RegisterKeyResultReceiver that is kept across configuration changes and re-attached to each
 * new instance.
 */
package com.torreren.simlock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class WelcomeActivity extends SimLockActivity
{
  /**
   * Package-visible so RegisterKeyResultReceiver logs under the same tag.
   */
  static final String TAG = WelcomeActivity.class.getSimpleName();

  /**
   * Stays null when onCreate takes the early path, since the receiver is only created on the
   * welcome path.
   */
  private RegisterKeyResultReceiver registerKeyReceiver;
  /**
   * Reused between shows and cleared on dismissal or stop.
   */
  private ProcessingDialogFragment processingDialog = null;

  /**
   * The receiver travels in the intent extras, so the service's result reaches whatever activity
   * is attached to it at that time.
   */
  private void startServiceAction(String aAction, int aMessageResourceId)
  {
    // Display a "wait" spinner.

    String message = getString(aMessageResourceId);
    showProcessingDialog(message);

    // Start the SIMLockService to process the request action.

    Intent intent = new Intent(aAction, null, this, SimLockService.class);
    intent.putExtra("key-receiver", registerKeyReceiver);
    startService(intent);
  }

  /**
   * openAppDetails true means the system will no longer show the request dialog, so retry opens
   * the app settings screen instead of asking again.
   */
  private void showPermissionDenied(final boolean openAppDetails)
  {
    DebugLog.debug(TAG, "onPermissionDenied permanentlyDenied: " + openAppDetails);

    View proceedView = findViewById(R.id.proceed_view);
    proceedView.setVisibility(View.GONE);

    Button retryButton = (Button) findViewById(R.id.retry_button);
    retryButton.setVisibility(View.VISIBLE);
    retryButton.setOnClickListener(new RetryClickListener(this, openAppDetails));

    TextView textView = (TextView) findViewById(R.id.welcome_text);

    if (openAppDetails)
    {
      retryButton.setText(R.string.welcome_button_app_details);
      textView.setText(R.string.message_permission_read_phone_state_denied_permanently);
    }
    else
    {
      retryButton.setText(R.string.welcome_button_retry);
      textView.setText(R.string.message_permission_read_phone_state_denied);
    }

    Button cancelButton = (Button) findViewById(R.id.cancel_button);
    cancelButton.setText(R.string.welcome_button_exit);
  }

  private void showProcessingDialog(String aMessage)
  {
    DebugLog.debug(TAG, "showProcessingDialog: message = " + aMessage);

    if (processingDialog == null)
    {
      processingDialog = new ProcessingDialogFragment();
    }

    processingDialog.setMessage(aMessage);
    // Tagged so that dismissal can take the dialog back when the reference was dropped.
    processingDialog.show(getFragmentManager(), TAG);
  }

  /**
   * Checks every mandatory permission rather than stopping at the first missing one; an empty list
   * would count as granted.
   */
  private boolean mandatoryPermissionsAreGranted()
  {
    DebugLog.debug(TAG, "mandatoryPermissionsAreGranted");

    boolean granted = true;

    for (String permission : Permissions.MANDATORY_PERMISSIONS)
    {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED )
      {
        granted = false;
      }
    }
    return granted;
  }

  /**
   * Package-visible so RetryClickListener can run it again; request code 100 is matched in
   * onRequestPermissionsResult.
   */
  final void checkMandatoryPermissions()
  {
    DebugLog.debug(TAG, "checkMandatoryPermissions");

    if (mandatoryPermissionsAreGranted())
    {
        DebugLog.debug(TAG, "checkSelfPermission: GRANTED");
      onPermissionGranted();
    }
    else
    {
      DebugLog.debug(TAG, "checkSelfPermission: NOT GRANTED");
      DebugLog.debug(TAG, "requestPermissions");

      ActivityCompat.requestPermissions(this, Permissions.MANDATORY_PERMISSIONS, 100);
    }
  }

  /**
   * Only a dialog that is added and resumed is dismissed; otherwise the reference is kept and the
   * dialog stays up. dismissAllowingStateLoss avoids an exception when state has already been
   * saved.
   */
  final void dismissProcessingDialog()
  {
    DebugLog.debug(TAG, "dismissProcessingDialog()");
    // onStop drops the reference, and a configuration change restores the dialog into a new
    // instance; either way the dialog is found by its tag.
    if (processingDialog == null)
    {
      processingDialog = (ProcessingDialogFragment) getFragmentManager().findFragmentByTag(TAG);
    }
    if ((processingDialog != null) && processingDialog.isAdded() && processingDialog.isResumed())
    {
      processingDialog.dismissAllowingStateLoss();
      processingDialog = null;
      DebugLog.debug(TAG, "dialog dismissed");
    }
  }

  public void onPermissionGranted()
  {
    DebugLog.debug(TAG, "onPermissionGranted");

    // A key registered earlier means nothing is left to do on this screen.
    if (SimLockPrefs.isKeyRegistered(this))
    {
      startMainActivity();
    }
    else
    {
      View proceedView = findViewById(R.id.proceed_view);
      proceedView.setVisibility(View.VISIBLE);

      Button retryButton = (Button) findViewById(R.id.retry_button);
      retryButton.setVisibility(View.GONE);

      Button cancelButton = (Button) findViewById(R.id.cancel_button);
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setText(R.string.welcome_button_cancel);

      TextView textView = (TextView) findViewById(R.id.welcome_text);
      textView.setText(R.string.welcome_activity_text);
    }

  }

  public void showErrorMessage(String result)
  {
    TextView textView = (TextView) findViewById(R.id.welcome_text);
    textView.setText(result);

    View proceedView = findViewById(R.id.proceed_view);
    proceedView.setVisibility(View.GONE);

    Button retryButton = (Button) findViewById(R.id.retry_button);
    retryButton.setVisibility(View.GONE);

    Button cancelButton = (Button) findViewById(R.id.cancel_button);
    cancelButton.setText(R.string.welcome_button_exit);
  }

  public void startMainActivity()
  {
    DebugLog.debug(TAG, "startMainActivity");

    // An unlock result not yet followed by a restart sends the user back to the success screen to
    // finish the restart step.
    if (SimLockPrefs.hasUnlockResult(this) && !SimLockPrefs.hasRestartedSinceUnlock(this))
    {
      startUnlockSucceededActivity();
    }
    else
    {
      startSimUnlockActivity();
    }
  }

  public void startSimUnlockActivity()
  {
    Intent intent = new Intent(this, SimUnlockActivity.class);
    startActivity(intent);
    // Finishing keeps Back from returning to the welcome screen.
    finish();
  }

  public void startUnlockSucceededActivity()
  {
    Intent intent = new Intent(this, UnlockSucceededActivity.class);
    startActivity(intent);
    finish();
  }

  public void onClose(View v)
  {
    finish();
  }

  public void onContinue(View v)
  {
    // Disable the "Continue" button.
    v.setEnabled(false);
    // Continue stays disabled; a failure shows through showErrorMessage, which also hides the
    // proceed view.
    startServiceAction("com.torreren.simlock.REGISTER_KEY", R.string.register_key_message);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Request hide of title bar.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // With false, defaults are applied only once and never overwrite values already set.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    if (SimLockPrefs.isKeyRegistered(this) && mandatoryPermissionsAreGranted())
    {
      startMainActivity();
    }
    else
    {
      // Takes back the receiver kept by onRetainNonConfigurationInstance, so a registration
      // already running reports to this new instance.
      registerKeyReceiver = (RegisterKeyResultReceiver) getLastNonConfigurationInstance();
      if (registerKeyReceiver == null)
      {
        registerKeyReceiver = new RegisterKeyResultReceiver();
      }

      registerKeyReceiver.attach(this);

      setContentView(R.layout.welcome);

      // Must follow setContentView, because onPermissionGranted and showPermissionDenied look up
      // views from this layout.
      checkMandatoryPermissions();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    DebugLog.debug(TAG, "onRequestPermissionsResult requestCode: " + requestCode);

    switch (requestCode)
    {
      case 100:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          DebugLog.debug(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED");
          onPermissionGranted();
        }
        else
        {
          DebugLog.debug(TAG, "onRequestPermissionsResult: PERMISSION_DENIED");

          // After a denial, if the system would no longer show a rationale, the denial is treated
          // as permanent. Only READ_PHONE_STATE is checked, the single mandatory permission.
          boolean openAppDetails = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);

          showPermissionDenied(openAppDetails);
        }

        return;
      }

      default:
        DebugLog.debug(TAG, "onRequestPermissionsResult unexpected requestCode");
        break;
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    return registerKeyReceiver;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Set reference to null in order to allow the dialog to be GCed.

    processingDialog = null;
    // Outside multi-window mode the activity finishes whenever it stops being visible, except for a
    // configuration change, whose new instance takes over the retained receiver.
    boolean finish = !isChangingConfigurations();
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
      if(isInMultiWindowMode()){
        finish = false;
      }
    }
    if(finish){
      finish();
    }
  }
}
