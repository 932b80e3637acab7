// Stand-in for the passport SDK's LocalFeaturesManagerResponse: the reply channel a caller puts
// in GetStsUrlFragment's arguments. It keeps the result Bundle or the error for its owner to read.
// In-process only: a parcelled copy reads back as the same object.
package com.xiaomi.passport.LocalFeatures;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class LocalFeaturesManagerResponse implements Parcelable {
    private static final SparseArray<LocalFeaturesManagerResponse> sParcelled =
            new SparseArray<>();
    private Bundle mResult;
    private int mErrorCode;
    private String mErrorMessage;

    public synchronized void onResult(Bundle result) {
        mResult = result;
    }

    public synchronized void onError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public synchronized Bundle getResult() {
        return mResult;
    }

    /**
     * 0 until onError is called.
     */
    public synchronized int getErrorCode() {
        return mErrorCode;
    }

    public synchronized String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (sParcelled) {
            int key = System.identityHashCode(this);
            sParcelled.put(key, this);
            dest.writeInt(key);
        }
    }

    public static final Creator<LocalFeaturesManagerResponse> CREATOR =
            new Creator<LocalFeaturesManagerResponse>() {
                @Override
                public LocalFeaturesManagerResponse createFromParcel(Parcel in) {
                    synchronized (sParcelled) {
                        return sParcelled.get(in.readInt());
                    }
                }

                @Override
                public LocalFeaturesManagerResponse[] newArray(int size) {
                    return new LocalFeaturesManagerResponse[size];
                }
            };
}
