/*
 * Parcelable creator for LockStateHolder: createFromParcel builds an empty holder and lets it read
 * its state, and newArray allocates a typed array; the generic overrides delegate to the typed
 * helpers.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

final class LockStateHolderCreator implements Parcelable.Creator {
	LockStateHolderCreator() {
	}

	public LockStateHolder parseLockStateHolder(Parcel source) {
		LockStateHolder holder = new LockStateHolder();
		holder.readFromParcel(source);
		return holder;
	}

	public LockStateHolder[] newLockStateHolderArray(int size) {
		return new LockStateHolder[size];
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return this.parseLockStateHolder(parcel);
	}

	@Override
	public Object[] newArray(int i) {
		return this.newLockStateHolderArray(i);
	}
}
