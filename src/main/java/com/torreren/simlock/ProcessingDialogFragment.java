package com.torreren.simlock;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A fragment for showing the custom processing dialog.
 * 
 */
public class ProcessingDialogFragment extends DialogFragment {

	protected static final String TAG = ProcessingDialogFragment.class
			.getSimpleName();

	/**
	 * Dialog created by {@link #onCreateDialog}, or null before that.
	 */
	private ProcessingDialog dialog = null;
	String pendingMessage = null;

	public void setMessage(final String msg) {

		if (dialog != null) {
			final TextView text = (TextView) dialog
					.findViewById(R.id.process_msg);
			if (text != null) {
				text.setText(msg);
			}
		}
		pendingMessage = msg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new ProcessingDialog(this, getActivity());
		return dialog;
	}

}
