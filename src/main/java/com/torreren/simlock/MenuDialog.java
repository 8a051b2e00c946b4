/*
 * Builds the popup menu that CustomMenuDialogFragment shows. onCreate inflates the layout and
 * attaches one listener to each button. Each listener holds this dialog, reaches the host activity
 * through the owner field, starts or finishes an activity, and then dismisses the dialog. Entries
 * that lead to the activity already on screen are hidden, and so is the settings entry whenever
 * the fragment is attached.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Popup menu dialog owned by {@link CustomMenuDialogFragment}.
 *
 */
class MenuDialog extends Dialog {
	/**
	 * The fragment that shows this dialog. Listeners use it to find the host activity and to start
	 * new activities.
	 */
	final CustomMenuDialogFragment owner;

	public MenuDialog(CustomMenuDialogFragment owner, Context context) {
		super(context, R.style.MenuDialog);
		this.owner = owner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_dialog);
		findViewById(R.id.dialog_background).setOnClickListener(
				new DismissClickListener(this));

		// History
		findViewById(R.id.menu_history_button).setOnClickListener(
				new HistoryMenuClickListener(this));

		// Help
		findViewById(R.id.menu_help_button).setOnClickListener(
				new HelpMenuClickListener(this));

		// About
		findViewById(R.id.menu_about_button).setOnClickListener(
				new AboutMenuClickListener(this));

		// Settings
		findViewById(R.id.menu_settings_button).setOnClickListener(
				new SettingsMenuClickListener(this));

		// Exit
		findViewById(R.id.menu_exit).setOnClickListener(
				new ExitMenuClickListener(this));

		// Hide the entries that lead to the activity already shown
		final Activity activity = owner.getActivity();
		// When the fragment is detached, no entry is hidden, the settings entry included.
		if (activity != null) {
			if (activity instanceof HistoryActivity)
				findViewById(R.id.menu_history).setVisibility(View.GONE);
			else if (activity instanceof HelpActivity)
				findViewById(R.id.menu_help).setVisibility(View.GONE);
			else if (activity instanceof AboutActivity)
				findViewById(R.id.menu_about).setVisibility(View.GONE);
			else if (activity instanceof WelcomeActivity) {
				// On the welcome screen, history, help and about are all hidden, and each of these
				// lookups is null-checked before use.
				View v = findViewById(R.id.menu_history);
				if (v != null)
					v.setVisibility(View.GONE);
				v = findViewById(R.id.menu_help);
				if (v != null)
					v.setVisibility(View.GONE);
				v = findViewById(R.id.menu_about);
				if (v != null)
					v.setVisibility(View.GONE);
			}
			View v = findViewById(R.id.menu_settings);
			if (null != v)
				v.setVisibility(View.GONE);
		}
	}
}
