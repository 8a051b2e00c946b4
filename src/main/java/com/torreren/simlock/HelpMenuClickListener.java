/*
 * Handles the menu's Help entry. If the owning fragment is still attached to an activity, it
 * starts HelpActivity through that fragment, then dismisses the menu dialog regardless.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Starts {@link HelpActivity} when {@link View} is clicked.
 * 
 */
class HelpMenuClickListener implements View.OnClickListener {
	final MenuDialog dialog;

	HelpMenuClickListener(MenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DebugLog.debug(CustomMenuDialogFragment.TAG, "onMenuHelp");
		Activity owner = dialog.owner.getActivity();
		if (owner != null) {
			Intent i = new Intent(owner, HelpActivity.class);
			dialog.owner.startActivity(i);
		}
		dialog.dismiss();
	}
}
