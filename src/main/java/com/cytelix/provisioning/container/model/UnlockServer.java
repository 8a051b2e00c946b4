/*
 * State of a service provider container; its constant names are what cross a Parcel, the same
 * lock states as LockState's.
 */
package com.cytelix.provisioning.container.model;

public enum UnlockServer {
    UNDEFINED,
    REGISTERED,
    ACTIVATED,
    SP_LOCKED
}
