package com.mi.misupport.signal;

import com.mi.misupport.proto.SignalProto;

/**
 * SignalManager封装的信令接口
 */
interface ISignalSender {


    /**
     * Package-private, so only classes in this package can see these calls. Invite, cancel and
     * accept return a String; the other sends return nothing.
     */
    String sendInvite(long toUuid, String toAccount, String fromAccount, SignalProto.AccountType fromAccountType, String authorization, int version);

    String sendCancel(long toUuid, String toAccount, String sessionId, SignalProto.AccountType fromAccountType, long reason, String authorization);

    String sendAccept(long toUuid, String toAccount, String fromAccount, String sessionId, int callType);

    void sendRing(String toAccount, String sessionId);

    void sendBusy(String toAccount, String sessionId);

    /**
     * 客户端收到服务器发出的需要ack的push之后，发一个ack
     */
    void sendAck(long toUuid, String to, SignalProto.SignalPush push);

    void sendExtraInfo(long toUuid, String to, String sessionId, SignalProto.AccountType accountType, long type, String key, String value, String extra, int needPush, boolean bPush);
}
