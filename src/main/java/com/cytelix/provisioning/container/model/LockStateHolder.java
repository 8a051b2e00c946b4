/*
 * Parcelable holder for a LockState, read back from its constant name. A null name leaves the
 * state unset; an unknown name makes valueOf throw.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LockStateHolder extends ParcelableState {
	public static final Parcelable.Creator CREATOR = new LockStateHolderCreator();

	public void readFromParcel(Parcel source) {
		String stateStr = source.readString();
		if(stateStr != null) {
			this.setState(LockState.valueOf(stateStr));
		}
	}
}
