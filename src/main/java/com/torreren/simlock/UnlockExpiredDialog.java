/*
 * Shows a non-cancelable alert telling the user an unlock has expired. The alert has a single OK
 * button with no click handler, so closing it runs the UnlockExpiredListener attached as its
 * dismiss listener.
 */
package com.torreren.simlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Shows an AlertDialog when an unlock has expired.
 */

public class UnlockExpiredDialog {

    private static final String TAG = UnlockExpiredDialog.class.getSimpleName();

    private UnlockExpiredDialog() {
        // No need to instantiate this class
    }

    /**
     * Show an expired dialog.
     * 
     * @param context the context to show the dialog in
     */
    public static void showExpiredDialog(Context context) {
        Dialog dialog;

        DebugLog.debug(TAG, "showExpiredDialog");
        // Building the alert dialog

        dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.dialog_ok, null)
                .setTitle(R.string.dialog_unlock_expired_title)
                .setMessage(R.string.dialog_unlock_expired_message).setCancelable(false)
                .create();

        // System dialog window type
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        // Touch-outside is disabled too, so only the OK button closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new UnlockExpiredListener(context));

        // Any exception from show is only logged, so the dialog stays hidden and the dismiss
        // listener never runs.
        try {
            dialog.show();
        } 
        catch (Exception e) {
            DebugLog.debug(TAG, "showExpiredDialog exception: " + e);
        }
    }

}
