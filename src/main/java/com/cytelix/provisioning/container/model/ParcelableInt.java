/*
 * Wraps a single int so it can cross a Parcel as exactly one int field. Equality and hash rest on
 * the value alone, so two wrappers of 5 are equal and both hash to 5.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableInt implements Parcelable {
    private int value;

    public static final Creator CREATOR = new ParcelableIntCreator();

    public ParcelableInt(){
    }

    public ParcelableInt(int value){
        this.value = value;
    }

    private ParcelableInt(Parcel parcel){
        this.value = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            ParcelableInt that = (ParcelableInt)o;
            return this.value == that.value;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.value;
    }


    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }


}
