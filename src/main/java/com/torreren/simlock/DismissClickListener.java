/*
 * Closes the menu dialog on click. MenuDialog sets it on the dialog background, so tapping outside
 * the entries closes the menu.
 */
package com.torreren.simlock;

import android.view.View;

/**
 * Dismisses {@link #dialog} on click.
 * 
 */
class DismissClickListener implements View.OnClickListener {
	final MenuDialog dialog;

	DismissClickListener(MenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
