/*
 * Parcelable creator for KeyBlock: createFromParcel hands the parcel to KeyBlock's reading
 * constructor, and newArray allocates a typed array through the typed helpers.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

final class KeyBlockCreator implements Parcelable.Creator {
	KeyBlockCreator() {
	}

	public KeyBlock parseKeyBlock(Parcel source) {
		return new KeyBlock(source);
	}

	public KeyBlock[] newKeyBlockArray(int size) {
		return new KeyBlock[size];
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return this.parseKeyBlock(parcel);
	}

	@Override
	public Object[] newArray(int i) {
		return this.newKeyBlockArray(i);
	}
}
