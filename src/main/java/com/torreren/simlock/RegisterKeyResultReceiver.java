/*
 * Carries SimLockService's result back to the welcome screen on the thread that created it. attach
 * must be called before a result arrives.
 */
package com.torreren.simlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

// The result receiver passed to to SimLockService.
//
// The service will send a notification of the result of the service operation.

class RegisterKeyResultReceiver extends ResultReceiver
{
  private WelcomeActivity welcomeActivity;

  public RegisterKeyResultReceiver()
  {
    // The Handler binds to the creating thread, so results are delivered there, where views can be
    // touched.
    super(new Handler());
  }

  public void attach(WelcomeActivity aWelcomeActivity)
  {
    welcomeActivity = aWelcomeActivity;
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData)
  {
    // Code 1 is success; any other code is failure.
    boolean success = (resultCode == 1);
    String action = resultData.getString("key-action");
    String result = resultData.getString("key-result-string");

    // The dialog is dismissed for every action, before checking which one arrived.
    welcomeActivity.dismissProcessingDialog();
    
    if ("com.torreren.simlock.REGISTER_KEY".equals(action))
    {
      if (success)
      {
        DebugLog.debug(WelcomeActivity.TAG, "Successfully registered the key");

        // Recording the key before moving on makes later launches skip the welcome flow.
        SimLockPrefs.setKeyRegistered(welcomeActivity);
        welcomeActivity.startSimUnlockActivity();
      }
      else
      {
        welcomeActivity.showErrorMessage(result);
      }
    }
  }
}
