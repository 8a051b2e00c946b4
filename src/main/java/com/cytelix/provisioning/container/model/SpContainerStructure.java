/*
 * Holds an optional UnlockServer state and a list of trustlet containers, and moves both through
 * an Android Parcel. writeToParcel writes the state as its name string (or null) and then a typed
 * list. readFromParcel must read the same two items in the same order.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SpContainerStructure implements Parcelable {
    private UnlockServer state;
    private final List<TrustletContainer> tcList;
    public static final Creator CREATOR = new SpContainerStructureCreator();

    public SpContainerStructure() {
        this(null, new ArrayList<TrustletContainer>());
    }

    public SpContainerStructure(UnlockServer state, List<TrustletContainer> tcList) {
        this.state = state;
        this.tcList = tcList;
    }

    public void readFromParcel(Parcel source) {
        String stateStr = source.readString();
        // A null or empty name leaves state as it was, which is null after the no-argument
        // constructor; valueOf throws if the name is not an UnlockServer constant.
        if (stateStr != null && stateStr.length() > 0) {
            this.state = UnlockServer.valueOf(stateStr);
        }

        // Entries are added into the existing list, so the creator's fresh instance starts from an
        // empty one.
        source.readTypedList(this.tcList, TrustletContainer.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "SPContainerStructure{state=" + this.state + ", tcList=" + this.tcList + '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (this.state == null) {
            dest.writeString(null);
        } else {
            dest.writeString(this.state.toString());
        }

        dest.writeTypedList(this.tcList);
    }
}
