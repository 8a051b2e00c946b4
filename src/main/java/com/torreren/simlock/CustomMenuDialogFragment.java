/*
 * Shows the custom options menu as a full-screen dialog built by MenuDialog, which receives this
 * fragment and the hosting activity.
 */
package com.torreren.simlock;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class CustomMenuDialogFragment extends DialogFragment
{
  static final String TAG = CustomMenuDialogFragment.class.getSimpleName();

  private boolean cancelable = true;
  private boolean canceledOnTouchOutside = true;
  private boolean showsDialog = true;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog menuDialog = new MenuDialog(this, getActivity());
    // The window exists once the dialog is constructed, so its size is set before the fragment
    // shows it.
    Window menuWindow = menuDialog.getWindow();

    // Set the width and height of menu window to fill the parent.

    menuWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    return menuDialog;
  }
}
