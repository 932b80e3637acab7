/*
 * Receives MiLink packets, keeps those whose command starts with the signal or anonymous-wid
 * prefix, and parses their payload with protobuf. Signal packets are parsed as a push or a
 * response depending on the packet's push flag. Both kinds are dropped if their signal sequence
 * was already seen, and otherwise forwarded to the listener. Anonymous-wid packets are forwarded
 * without that check. A push that asks for an ack gets one through SignalManager after the
 * listener returns.
 */
package com.mi.misupport.signal;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.proto.DataExtraProto;
import com.mi.misupport.milink.MiLinkPacketDispatcher;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.utils.MiLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * signal 包、伪匿名数据包
 *
 */
class SignalHandler implements MiLinkPacketDispatcher.PacketDataHandler {
    private static final String TAG = "SignalHandler";

    // 已处理的packetData packet id列表，弱校验用的，防止一个push数据重复处理
    private ConcurrentHashMap<String, String> mHasProcessedPackets = new ConcurrentHashMap<String, String>(100);

    /**
     * Set once in the constructor; every callback runs on whatever thread calls processPacketData.
     */
    private ISignalListener mSignalListener;

    public SignalHandler(@NonNull ISignalListener listener) {
        mSignalListener = listener;
    }

    @Override
    public boolean isAcceptPacket(PacketData packetData) {
        MiLog.d(TAG, "isAcceptPacket");
        // Null packets and empty commands are rejected before the prefix test.
        if (packetData == null || TextUtils.isEmpty(packetData.getCommand())) {
            return false;
        }
        if (!packetData.getCommand().startsWith("misupport.signal") && !packetData.getCommand().startsWith("data.anonymouswid")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean processPacketData(PacketData packetData) {
        final String command = packetData.getCommand();
        MiLog.v(TAG, "processPacketData command=" + command);
        // Stays true even when parsing throws, because the exception is only printed, so a
        // malformed signal or wid payload still reports as handled; only an unknown prefix yields
        // false.
        boolean bRet = true;

        if (command.startsWith("misupport.signal")) {//signal 包，分push 与 response 两种
            // 解析返回结果
            if (packetData.isPushPacket()) {//推送处理
                try {
                    SignalProto.SignalPush push = SignalProto.SignalPush.parseFrom(packetData.getData());
                    processPushEvent(push);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            } else {//Response处理
                try {
                    SignalProto.SignalResponse res = SignalProto.SignalResponse.parseFrom(packetData.getData());
                    processResponseEvent(res);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }

        } else if (command.startsWith("data.anonymouswid")) {//fakeWid 数据包
            try {
                DataExtraProto.DataAnonymousWid response = DataExtraProto.DataAnonymousWid.parseFrom(packetData.getData());
                processDataEvent(response);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * 处理push包
     */
    protected void processPushEvent(SignalProto.SignalPush signalPush) {
        if (signalPush == null) {
            MiLog.w(TAG, "processPushEvent signalPush is null!");
            return;
        }
        // Pushes and responses share one map keyed by sequence, so a response whose sequence
        // equals an earlier push's is treated as a duplicate too.
        String key = signalPush.getSignalSeq();
        if (mHasProcessedPackets.containsKey(key)) {
            MiLog.w(TAG, "processPushEvent received a processed packet! data=" + signalPush.toString());
            return;
        }

        // The capacity of 100 given at construction is only the initial size, and this method
        // removes no entries.
        mHasProcessedPackets.put(key, key);
        MiLog.w(TAG, "processPushEvent signalPush=" + signalPush);

        //进行分发
        mSignalListener.onSignalPush(signalPush);

        // Reached only on a first delivery, since duplicates return earlier and are never acked
        // again; the ack goes out after the listener has run.
        if (signalPush.getNeedAck()) {//需要回复ack回去
            SignalManager.getInstance().sendAck(signalPush);
        }
    }

    /**
     * 处理response包
     */
    protected void processResponseEvent(SignalProto.SignalResponse response) {
        if (response == null) {
            MiLog.w(TAG, "processResponseEvent response is null!");
            return;
        }
        String key = response.getSignalSeq();
        if (mHasProcessedPackets.containsKey(key)) {
            MiLog.w(TAG, "processResponseEvent received a processed packet! data=" + response.toString());
            return;
        }

        mHasProcessedPackets.put(key, key);
        MiLog.w(TAG, "processResponseEvent response=" + response);

        //进行分发
        mSignalListener.onSignalResponse(response);
    }

    /**
     * 处理data包,fakeWid的数据包
     */
    protected void processDataEvent(DataExtraProto.DataAnonymousWid response) {
        // Every wid packet reaches the listener, with no null or duplicate filtering here.
        mSignalListener.onDataEvent(response);
    }

    /**
     * SignalHandler回调
     */
    public interface ISignalListener {
        /**
         * 收到服务端的signal Push
         */
        void onSignalPush(SignalProto.SignalPush signalPush);

        /**
         * 收到服务端返回的Response
         */
        void onSignalResponse(SignalProto.SignalResponse response);

        /**
         * 匿名id数据包处理
         */
        void onDataEvent(DataExtraProto.DataAnonymousWid response);
    }
}
