/*
 * Handles a click on the menu's About entry. If the owning fragment is still attached to an
 * activity, it launches AboutActivity through that fragment, and in every case it closes the menu
 * dialog.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Starts {@link AboutActivity} when {@link View} is clicked.
 * 
 */
class AboutMenuClickListener implements View.OnClickListener {
	final MenuDialog dialog;

	AboutMenuClickListener(MenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DebugLog.debug(CustomMenuDialogFragment.TAG, "onMenuAbout");
		Activity owner = dialog.owner.getActivity();
		if (owner != null) {
			Intent i = new Intent(owner, AboutActivity.class);
			dialog.owner.startActivity(i);
		}
		dialog.dismiss();
	}
}
