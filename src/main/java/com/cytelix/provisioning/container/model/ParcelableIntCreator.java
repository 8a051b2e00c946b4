/*
 * Parcelable creator for ParcelableInt: createFromParcel reads the one int field, and newArray
 * allocates a typed array; the generic overrides delegate to the typed helpers.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableIntCreator implements Parcelable.Creator {
	ParcelableIntCreator() {
	}

	public ParcelableInt parseParcelableInt(Parcel source) {
		return new ParcelableInt(source.readInt());
	}

	public ParcelableInt[] newParcelableIntArray(int size) {
		return new ParcelableInt[size];
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return this.parseParcelableInt(parcel);
	}

	@Override
	public Object[] newArray(int i) {
		return this.newParcelableIntArray(i);
	}
}
