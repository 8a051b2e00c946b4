/*
 * A Parcelable that holds an optional LockState and writes it as its constant name, or as a null
 * string when none is set; subclasses read it back in readFromParcel.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelableState implements Parcelable {
	private LockState state;

	public void setState(LockState state) {
		this.state = state;
	}

	public abstract void readFromParcel(Parcel source);

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.state == null ? null : this.state.name());
	}

	@Override
	public String toString() {
		return String.valueOf(this.state);
	}
}
