/*
 * Parcelable creator for SpContainerStructure: createFromParcel builds an empty structure and lets
 * it read its own fields, and newArray allocates a typed array; both generic overrides just
 * delegate to the typed helpers.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SpContainerStructureCreator implements Parcelable.Creator {
    SpContainerStructureCreator() {
    }

    public SpContainerStructure parseContainer(Parcel source) {
        SpContainerStructure spContainerStructure = new SpContainerStructure();
        spContainerStructure.readFromParcel(source);
        return spContainerStructure;
    }

    public SpContainerStructure[] newContainerArray(int size) {
        return new SpContainerStructure[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return parseContainer(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return newContainerArray(i);
    }
}
