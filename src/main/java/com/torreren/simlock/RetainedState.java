/*
 * Routes the outcome of a background request, delivered as a ResultReceiver callback, to the
 * SimUnlockActivity given through setActivity, which must happen before any result arrives. A key
 * registration only refreshes the UI on success, while any other action opens a success or failure
 * screen for the result URI and finishes the activity.
 */
package com.torreren.simlock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class RetainedState extends ResultReceiver {

	private SimUnlockActivity activity;

	public RetainedState() {
		// The no-argument Handler binds to the constructing thread's looper, so results are posted
		// to that thread.
		super(new Handler());
	}

	/**
	 * Sets the activity that'll receive the results.
	 * @param activity the activity to notify
     */
	public void setActivity(SimUnlockActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see android.os.ResultReceiver#onReceiveResult(int, android.os.Bundle)
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle bundle) {
		final Uri uri = bundle.getParcelable("key-result-uri");
		final String action = bundle.getString("key-action");
		final String resultString = bundle.getString("key-result-string");
        final boolean isRebootRequired = bundle.getBoolean("key-reboot-required");
		activity.dismissProgress();

		if ("com.torreren.simlock.REGISTER_KEY".equals(action)) {
			if (resultCode == 1) {
				// Update the UI
				activity.updateUi();
				DebugLog.debug(SimUnlockActivity.TAG, "Successfully registered the key");
			}
		} else {
			// Result code 1 means success, and only the success screen receives the reboot flag.
			if (resultCode == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, UnlockSucceededActivity.class);
				intent.putExtra("key-reboot-required", isRebootRequired);
                activity.startActivity(intent);
				activity.finish();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, UnlockFailedActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}
}
