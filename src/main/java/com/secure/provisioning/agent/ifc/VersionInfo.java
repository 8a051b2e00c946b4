/*
 * The provisioning agent's version, filled in by IProvisioningService.getVersion.
 */
package com.secure.provisioning.agent.ifc;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionInfo implements Parcelable {
    private String versionString;

    /**
     * getVersion needs an existing object to fill, so this form builds an empty holder whose
     * string stays null until readFromParcel runs.
     */
    public VersionInfo() {
    }

    public VersionInfo(String versionString) {
        this.versionString = versionString;
    }

    public String getVersionString() {
        return versionString;
    }

    /**
     * Reads the one string writeToParcel writes, so a null version written on one side reads back
     * as null on the other.
     */
    public void readFromParcel(Parcel source) {
        versionString = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(versionString);
    }
}
