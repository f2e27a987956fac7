package com.welvavex.empower.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Out parameter of every remote call that can fail: the service fills in an error code (0 for
 * success) and its message, and the caller's object is overwritten with them in place.
 */
public class RemoteCallResult implements Parcelable {
    public int errorCode;
    public String errorMsg;

    /**
     * Defaults read as success with an empty message until the service overwrites them.
     */
    public RemoteCallResult() {
        errorCode = 0;
        errorMsg = "";
    }

    /**
     * Used only by CREATOR.
     */
    private RemoteCallResult(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is part of the wire format: errorCode, then errorMsg.
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    public void readFromParcel(Parcel in) {
        errorCode = in.readInt();
        errorMsg = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<RemoteCallResult> CREATOR = new Creator<RemoteCallResult>() {
        @Override
        public RemoteCallResult createFromParcel(Parcel in) {
            return new RemoteCallResult(in);
        }

        @Override
        public RemoteCallResult[] newArray(int size) {
            return new RemoteCallResult[size];
        }
    };
}
