/*
 * Handles the menu's Exit entry by finishing the activity that hosts the owning fragment, if one
 * is still attached, and then dismissing the menu dialog either way.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.view.View;

/**
 * Finishes {@link Activity}, which {@link #dialog} is created from.
 * 
 */
class ExitMenuClickListener implements View.OnClickListener {
	final MenuDialog dialog;

	ExitMenuClickListener(MenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DebugLog.debug(CustomMenuDialogFragment.TAG, "onMenuExit");
		Activity owner = dialog.owner.getActivity();
		if (owner != null)
			owner.finish();
		dialog.dismiss();
	}
}
