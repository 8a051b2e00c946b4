/*
 * Parcelable creator for TrustletContainer: createFromParcel defers to
 * TrustletContainer.readTrustletContainer, which owns the field order, and newArray allocates a
 * typed array; the generic overrides delegate to the typed helpers.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

final class TrustletContainerCreator implements Parcelable.Creator {
    TrustletContainerCreator() {
    }

    public TrustletContainer parseTrustletContainer(Parcel source) {
        return TrustletContainer.readTrustletContainer(source);
    }

    public TrustletContainer[] newTrustletContainerArray(int size) {
        return new TrustletContainer[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return this.parseTrustletContainer(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return this.newTrustletContainerArray(i);
    }
}
