/*
 * Handles the welcome screen's retry button: after a permanent denial it opens the app's settings
 * page, otherwise it asks for the permissions again through the activity.
 */
package com.torreren.simlock;

import android.view.View;

class RetryClickListener implements View.OnClickListener
{
  final WelcomeActivity activity;
  final boolean openAppDetails;
  
  RetryClickListener(WelcomeActivity aActivity, boolean aOpenAppDetails) {
    activity = aActivity;
    openAppDetails = aOpenAppDetails;
  }
  
  @Override
  public void onClick(View aView)
  {
    if (openAppDetails)
    {
      DeviceUtils.openApplicationDetailsScreen(activity.getApplicationContext());
    }
    else
    {
      activity.checkMandatoryPermissions();
    }
  }
}
