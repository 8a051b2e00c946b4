package com.torreren.simlock;

/**
 * An interface used to define the SimLock public API.
 * 
 *
 */
public interface SimLockApi {

	long temporaryUnlock(String imsi) throws SimLockException;

	void permanentUnlock(String imsi) throws SimLockException;

	void partialUnlock(String imsi) throws SimLockException;

	void registerKey(String imei) throws SimLockException;
	
	void resetSLB();
	
	String getServerMessage();

	boolean isRebootRequired();
}
