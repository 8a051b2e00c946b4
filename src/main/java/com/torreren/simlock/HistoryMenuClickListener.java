/*
 * Handles the menu's History entry. When the owning fragment is attached, it starts
 * HistoryActivity with a VIEW intent whose data is the history provider's content URI, then
 * dismisses the menu dialog.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Starts {@link HistoryActivity} when {@link View} is clicked.
 * 
 */
class HistoryMenuClickListener implements View.OnClickListener {
	final MenuDialog dialog;

	HistoryMenuClickListener(MenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DebugLog.debug(CustomMenuDialogFragment.TAG, "onMenuHistory");
		Activity owner = dialog.owner.getActivity();
		if (owner != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, HistoryProvider.HISTORY_CONTENT_URI, owner,
					HistoryActivity.class);
			dialog.owner.startActivity(i);
		}
		dialog.dismiss();
	}
}
