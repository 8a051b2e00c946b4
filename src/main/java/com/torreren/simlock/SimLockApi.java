package com.torreren.simlock;

/**
 * An interface used to define the SimLock public API.
 * 
 *
 */
public interface SimLockApi {

	long temporaryUnlock(String unlockCode) throws SimLockException;

	void permanentUnlock(String unlockCode) throws SimLockException;

	void partialUnlock(String unlockCode) throws SimLockException;

	void registerKey(String unlockCode) throws SimLockException;
	
	void resetSLB();
	
	String getServerMessage();

	boolean isRebootRequired();
}
