package com.torreren.simlock;

/**
 * Calls {@link UnlockExpiredDialog#showExpiredDialog} with the service's application context.
 * 
 */
class ServiceStartRunnable implements Runnable {
	final SimLockService service;

    ServiceStartRunnable(SimLockService service) {
        this.service = service;
    }

    @Override
	public void run() {
		UnlockExpiredDialog.showExpiredDialog(service
				.getApplicationContext());
	}
}
