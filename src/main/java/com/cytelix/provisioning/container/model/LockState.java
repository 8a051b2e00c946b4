/*
 * Lock states a trustlet container can be in; their constant names are what cross a Parcel.
 */
package com.cytelix.provisioning.container.model;

public enum LockState {
    UNDEFINED,
    REGISTERED,
    ACTIVATED,
    SP_LOCKED
}
