/*
 * Handles the menu's Settings entry. If the owning fragment is attached, it starts
 * SettingsActivity through that fragment, and it always dismisses the menu dialog. MenuDialog
 * hides the settings entry whenever an activity is attached.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Starts {@link SettingsActivity} when {@link View} is clicked.
 * 
 */
class SettingsMenuClickListener implements View.OnClickListener {
	final MenuDialog dialog;

	SettingsMenuClickListener(MenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DebugLog.debug(CustomMenuDialogFragment.TAG, "onMenuSettings");
		Activity owner = dialog.owner.getActivity();
		if (owner != null) {
			Intent i = new Intent(owner, SettingsActivity.class);
			dialog.owner.startActivity(i);
		}
		dialog.dismiss();
	}
}
