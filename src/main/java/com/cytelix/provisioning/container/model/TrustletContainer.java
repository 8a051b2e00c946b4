/*
 * Pairs a trustlet UUID with its LockStateHolder and moves them through a Parcel. The id travels
 * as its string form and the state as the holder's own parcel data. readTrustletContainer reads
 * back in the same order writeToParcel writes: id first, then state.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class TrustletContainer implements Parcelable {
    private LockStateHolder state;
    private UUID trustletId;
    public static final Creator CREATOR = new TrustletContainerCreator();

    /**
     * The state is rebuilt through LockStateHolder.CREATOR, so its format stays owned by the
     * holder.
     */
    public static TrustletContainer readTrustletContainer(Parcel source) {
        TrustletContainer trustletContainer = new TrustletContainer();
        trustletContainer.setTrustletId(source.readString());
        trustletContainer.setLockState((LockStateHolder) LockStateHolder.CREATOR.createFromParcel(source));
        return trustletContainer;
    }

    
    public void setLockState(LockStateHolder lockState) {
        this.state = lockState;
    }

    public void setTrustletId(String trustletId) {
        // UUID.fromString throws IllegalArgumentException on a malformed id string; a null string
        // clears the id.
        if(trustletId != null) {
            this.trustletId = UUID.fromString(trustletId);
        } else {
            this.trustletId = null;
        }

    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "TrustletContainer{trustletId=" + this.trustletId + ", state=" + this.state + '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A missing id goes out as a null string, which setTrustletId reads back as no id.
        dest.writeString(this.trustletId == null ? null : this.trustletId.toString());
        // A missing state goes out as a null string, the slot that LockStateHolder.readFromParcel
        // reads as a state name and skips when null.
        if(this.state == null) {
            dest.writeString(null);
        } else {
            this.state.writeToParcel(dest, 0);
        }

    }
}
