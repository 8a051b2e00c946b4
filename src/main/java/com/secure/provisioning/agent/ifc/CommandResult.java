/*
 * Result of a provisioning agent call: 0 is OK, any other value an error code.
 */
package com.secure.provisioning.agent.ifc;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandResult implements Parcelable {
    /**
     * The only code isOk accepts; any other int is an error code from the agent, carried through
     * the parcel and toString unchanged, so callers compare against RESULT_OK rather than testing
     * for a positive value.
     */
    public static final int RESULT_OK = 0;

    /**
     * Reads back the single int that writeToParcel writes, so both ends must keep this one-field
     * layout; for example a parcel holding 0 yields a result whose isOk is true.
     */
    public static final Creator<CommandResult> CREATOR = new Creator<CommandResult>() {
        @Override
        public CommandResult createFromParcel(Parcel source) {
            return new CommandResult(source.readInt());
        }

        @Override
        public CommandResult[] newArray(int size) {
            return new CommandResult[size];
        }
    };

    private final int result;

    public CommandResult(int result) {
        this.result = result;
    }

    public boolean isOk() {
        return result == RESULT_OK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
    }

    @Override
    public String toString() {
        return "CommandResult{result=" + result + '}';
    }
}
