// Stand-in for the MiLink SDK's PacketData: one packet between a client and the signal server
// (command, payload, caching rule, sequence number, and whether the server pushed it).
package com.mi.milink.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketData implements Parcelable {
    private String mCommand;
    private byte[] mData;
    private boolean mNeedCached;
    private int mValidTime;
    private int mSeqNo;
    private boolean mIsPushPacket;

    public PacketData() {
    }

    private PacketData(Parcel in) {
        mCommand = in.readString();
        mData = in.createByteArray();
        mNeedCached = in.readInt() != 0;
        mValidTime = in.readInt();
        mSeqNo = in.readInt();
        mIsPushPacket = in.readInt() != 0;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public boolean isNeedCached() {
        return mNeedCached;
    }

    public void setNeedCached(boolean needCached) {
        mNeedCached = needCached;
    }

    /**
     * How long, in milliseconds, a cached packet may wait for a connection before it is dropped.
     */
    public int getValidTime() {
        return mValidTime;
    }

    public void setValidTime(int validTime) {
        mValidTime = validTime;
    }

    /**
     * Set by the client on sending; a response carries the sequence number of its request.
     */
    public int getSeqNo() {
        return mSeqNo;
    }

    public void setSeqNo(int seqNo) {
        mSeqNo = seqNo;
    }

    public boolean isPushPacket() {
        return mIsPushPacket;
    }

    public void setIsPushPacket(boolean isPushPacket) {
        mIsPushPacket = isPushPacket;
    }

    @Override
    public String toString() {
        return "PacketData{command=" + mCommand + ", seq=" + mSeqNo + ", push=" + mIsPushPacket
                + ", data=" + (mData == null ? 0 : mData.length) + " bytes}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCommand);
        dest.writeByteArray(mData);
        dest.writeInt(mNeedCached ? 1 : 0);
        dest.writeInt(mValidTime);
        dest.writeInt(mSeqNo);
        dest.writeInt(mIsPushPacket ? 1 : 0);
    }

    public static final Creator<PacketData> CREATOR = new Creator<PacketData>() {
        @Override
        public PacketData createFromParcel(Parcel in) {
            return new PacketData(in);
        }

        @Override
        public PacketData[] newArray(int size) {
            return new PacketData[size];
        }
    };
}
