package com.torreren.simlock;

/**
 * Calls {@link UnlockExpiredDialog#showExpiredDialog} with the service's application context.
 * 
 */
class ShowExpiredDialogRunnable implements Runnable {
	final SimLockService service;

    ShowExpiredDialogRunnable(SimLockService service) {
        this.service = service;
    }

    @Override
	public void run() {
		UnlockExpiredDialog.showExpiredDialog(service
				.getApplicationContext());
	}
}
