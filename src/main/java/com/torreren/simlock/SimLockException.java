/*
 * Checked exception that carries a numeric error code with its message; the remote error code is
 * always -1, since nothing here sets it.
 */
package com.torreren.simlock;

public class SimLockException extends Exception {

    private int mCode;
    private int mRemoteErrorCode = -1;

    public SimLockException(int code, String msg) {
        super(msg);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public int getRemoteErrorCode() {
        return mRemoteErrorCode;
    }
}
