package com.torreren.simlock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Custom non-cancelable processing dialog created by {@link ProcessingDialogFragment}.
 * 
 */
class ProcessingDialog extends Dialog {
	final ProcessingDialogFragment fragment;

	public ProcessingDialog(ProcessingDialogFragment fragment, Context context) {
		super(context, R.style.ProcessingDialog);
		this.fragment = fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.processing_dialog);
		setCancelable(false);

		// Show a message set before the dialog was created
		if (fragment.pendingMessage != null)
			fragment.setMessage(fragment.pendingMessage);
	}
}
