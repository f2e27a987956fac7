/*
 * Lets a String-to-String HashMap cross a binder call as a Parcelable. writeToParcel emits the
 * entry count and then alternating keys and values. The Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.welvavex.empower.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries a module's string properties across the binder: the entry count, then each key and
 * value.
 */
public class HashMapWrapper implements Parcelable {
    /**
     * Held by reference, not copied, so getHashMap returns the very map the wrapper was built
     * with.
     */
    private final HashMap<String, String> mMap;

    public HashMapWrapper(HashMap<String, String> map) {
        mMap = map;
    }

    private HashMapWrapper(Parcel in) {
        int size = in.readInt();
        // A negative count gives an empty map, and the loop below reads nothing.
        mMap = new HashMap<>(size < 0 ? 0 : size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            // The key is read before the value to match the writer's order; a repeated key keeps
            // its last value.
            mMap.put(key, in.readString());
        }
    }

    public HashMap<String, String> getHashMap() {
        return mMap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMap.size());
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HashMapWrapper> CREATOR = new Creator<HashMapWrapper>() {
        @Override
        public HashMapWrapper createFromParcel(Parcel in) {
            return new HashMapWrapper(in);
        }

        @Override
        public HashMapWrapper[] newArray(int size) {
            return new HashMapWrapper[size];
        }
    };
}
