/*
 * Reboots the device as soon as the dialog it is attached to is dismissed, by any means, giving
 * the unlock expiry as the reason.
 */
package com.torreren.simlock;

import android.content.Context;
import android.content.DialogInterface;

final class UnlockExpiredListener implements DialogInterface.OnDismissListener
{
  final Context context;
  
  UnlockExpiredListener(Context aContext)
  {
    context = aContext;
  }
  
  @Override
  public void onDismiss(DialogInterface dialog)
  {
    DeviceUtils.reboot(context, "SimLock: unlock expired");
  }
}
