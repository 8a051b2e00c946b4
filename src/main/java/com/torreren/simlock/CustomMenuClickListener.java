/*
 * Forwards clicks on the custom menu button to the owning activity, which opens the dialog menu.
 */
package com.torreren.simlock;

import android.view.View;

class CustomMenuClickListener implements View.OnClickListener
{
  final SimLockActivity menuActivity;
  
  CustomMenuClickListener(SimLockActivity anActivity)
  {
    menuActivity = anActivity;
  }
  
  @Override
  public void onClick(View aView)
  {
    menuActivity.onShowCustomMenu(aView);
  }
}
