/*
 * Builds signalling requests for a call flow (invite, accept, cancel, event notify and push
 * acknowledgement) and sends them over MiLink. Each sending method works out the sender id and
 * account type from the same phone number check. It fills a SignalProto.SignalRequest builder,
 * sets a sequence id, and passes the built request with its command name to sendSignalRequest.
 * That method serializes the request into a PacketData and queues it with
 * MiLinkClientAdapter.sendAsync. No state is kept between calls, and sendInvite, sendAccept and
 * sendCancel return the sequence id they put in the request.
 */
package com.mi.misupport.signal;

import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.milink.MiLinkClientAdapter;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.utils.MD5;
import com.mi.misupport.utils.MiLog;

class SignalSender
        implements ISignalSender {
    private static final String TAG = SignalSender.class.getSimpleName();

    /**
     * The seed joins both ids and System.nanoTime with underscores, so two requests for the same
     * pair still get different hashes. For example, fromId "42" and toId "13800000000" give the
     * seed "42_13800000000_" followed by the current nano count, which MD5_32 then hashes. Callers
     * pass the VUID as text here, even when the request's fromId is a phone number.
     */
    private String generateSignalSeq(String fromId, String toId) {
        String seed = fromId + "_" + toId + "_" + System.nanoTime();
        return MD5.MD5_32(seed);
    }

    /**
     * A non-empty phone number takes precedence. A null or empty one falls back to the VUID in
     * decimal, so VUID 42 with no phone gives "42".
     */
    private String generateFromId(long vuid, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return String.valueOf(vuid);
        }
        return phoneNumber;
    }

    /**
     * Uses the same emptiness test as generateFromId, so the account type always matches the kind
     * of id chosen there.
     */
    private SignalProto.AccountType generateFromType(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return SignalProto.AccountType.VUID;
        }
        return SignalProto.AccountType.PHONENUMBER;
    }

    /**
     * The send is asynchronous, so no delivery result is known here and this always returns true.
     * The command is the MiLink command, such as "misupport.signal.invite".
     */
    private boolean sendSignalRequest(SignalProto.SignalRequest signalRequest, String command) {
        PacketData packetData = new PacketData();
        packetData.setCommand(command);
        packetData.setData(signalRequest.toByteArray());
        // Caching is turned on and a valid time of 10000 is set on the packet before it is handed
        // to the SDK. How MiLink applies these is up to the SDK.
        packetData.setNeedCached(true);
        packetData.setValidTime(10000);

        MiLinkClientAdapter.sendAsync(packetData);

        // The log line is written after the packet is queued, so it records what was sent, not
        // whether it arrived.
        MiLog.v(TAG, "sendSignalRequest signalRequest=" + signalRequest.toString());

        return true;
    }

    /**
     * Only the invite carries the local Xiaomi user info as client pass-through. The returned
     * sequence is the caller's only handle on this request.
     */
    public String sendInvite(long fromVUID, String phoneNumber, String toId, SignalProto.AccountType toType, String engine, int mode) {
        String fromId = generateFromId(fromVUID, phoneNumber);
        SignalProto.AccountType fromType = generateFromType(phoneNumber);

        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder();
        builder.setAction(SignalProto.SignalAction.INVITE);
        builder.setFromVuid(fromVUID);
        builder.setClientPassThrough(UserAccountManager.getInstance().getLocalXiaomiUserInfo());
        builder.setFromId(fromId);
        builder.setFromAccountType(fromType);
        builder.setToId(toId);
        builder.setToAccountType(toType);
        // Protobuf builder setters throw NullPointerException on null, so a null engine is sent as
        // an empty string.
        builder.setEngine(engine == null ? "" : engine);
        builder.setMode(mode);
        builder.setSignalSeq(generateSignalSeq(String.valueOf(fromVUID), toId));
        SignalProto.SignalRequest signalRequest = builder.build();
        sendSignalRequest(signalRequest, "misupport.signal.invite");

        return signalRequest.getSignalSeq();
    }

    public void sendRing(String fromId, String toId) {
    }

    /**
     * An accept sets no target id or room. The captcha is used only as the second part of the
     * sequence seed, not as a request field.
     */
    public String sendAccept(long fromVUID, String phoneNumber, String captcha, String engine, int mode) {
        String fromId = generateFromId(fromVUID, phoneNumber);
        SignalProto.AccountType fromType = generateFromType(phoneNumber);

        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder();
        builder.setAction(SignalProto.SignalAction.ACCEPT);
        builder.setFromVuid(fromVUID);
        builder.setFromId(fromId);
        builder.setFromAccountType(fromType);
        builder.setEngine(engine == null ? "" : engine);
        builder.setMode(mode);
        builder.setSignalSeq(generateSignalSeq(String.valueOf(fromVUID), captcha));
        SignalProto.SignalRequest signalRequest = builder.build();
        sendSignalRequest(signalRequest, "misupport.signal.accept");
        // The builder is logged after the send, and it shows the same fields as the built request.
        MiLog.d(TAG, "sendAccept=" + builder.toString());
        return signalRequest.getSignalSeq();
    }

    /**
     * A cancel names its target and room, but it sets no engine or mode.
     */
    public String sendCancel(long fromVUID, String phoneNumber, String toId, SignalProto.AccountType toType, long roomId, String captcha) {
        String fromId = generateFromId(fromVUID, phoneNumber);
        SignalProto.AccountType fromType = generateFromType(phoneNumber);

        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder();
        builder.setAction(SignalProto.SignalAction.CANCEL);
        builder.setFromVuid(fromVUID);
        builder.setFromId(fromId);
        builder.setFromAccountType(fromType);
        builder.setToId(toId);
        builder.setToAccountType(toType);
        builder.setRoomId(roomId);
        builder.setSignalSeq(generateSignalSeq(String.valueOf(fromVUID), toId));
        SignalProto.SignalRequest signalRequest = builder.build();
        sendSignalRequest(signalRequest, "misupport.signal.cancel");

        return signalRequest.getSignalSeq();
    }

    public void sendBusy(String fromId, String toId) {
    }

    /**
     * Nothing is returned here, unlike invite, accept and cancel.
     */
    public void sendExtraInfo(long fromVUID, String phoneNumber, String toId, SignalProto.AccountType toType, long roomId, String info, String captcha, String engine, int mode, boolean support) {
        String fromId = generateFromId(fromVUID, phoneNumber);
        SignalProto.AccountType fromType = generateFromType(phoneNumber);

        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder();
        builder.setAction(SignalProto.SignalAction.EVENT_NOTIFY);
        builder.setFromVuid(fromVUID);
        builder.setFromId(fromId);
        builder.setFromAccountType(fromType);
        builder.setToId(toId);
        builder.setToAccountType(toType);
        builder.setRoomId(roomId);
        // Integer.parseInt throws NumberFormatException on a null or non-numeric captcha, and that
        // happens before anything is sent.
        builder.setCaptcha(Integer.parseInt(captcha));
        builder.setEngine(engine == null ? "" : engine);
        builder.setMode(mode);
        builder.setSignalSeq(generateSignalSeq(String.valueOf(fromVUID), toId));
        // The event notify type is set only for support. Otherwise the field stays at its protobuf
        // default.
        if (support) {
            builder.setEventNotifyType(SignalProto.EventNotifyType.SUPPORT);
        }
        // An empty or null info leaves the pass-through field unset, which also keeps null away
        // from the builder.
        if (!TextUtils.isEmpty(info)) {
            builder.setClientPassThrough(info);
        }

        SignalProto.SignalRequest signalRequest = builder.build();
        sendSignalRequest(signalRequest, "misupport.signal.event_notify");
    }

    /**
     * The ack is addressed back to the pusher's VUID. It reuses the push's room, action and
     * sequence id instead of generating a new one, so the ack carries the same sequence as the
     * push it answers.
     */
    public void sendAck(long fromVUID, String phoneNumber, SignalProto.SignalPush signalPush) {
        String fromId = generateFromId(fromVUID, phoneNumber);
        SignalProto.AccountType fromType = generateFromType(phoneNumber);

        SignalProto.SignalRequest.Builder builder = SignalProto.SignalRequest.newBuilder();
        builder.setAction(SignalProto.SignalAction.PUSHACK);
        builder.setFromVuid(fromVUID);
        builder.setFromId(fromId);
        builder.setFromAccountType(fromType);
        builder.setToId(String.valueOf(signalPush.getFromVuid()));
        builder.setToAccountType(SignalProto.AccountType.VUID);
        builder.setRoomId(signalPush.getRoomId());
        builder.setPushAckType(signalPush.getAction());
        builder.setSignalSeq(signalPush.getSignalSeq());

        SignalProto.SignalRequest signalRequest = builder.build();
        sendSignalRequest(signalRequest, "misupport.signal.push_ack");
    }
}
