/*
 * Declares the outgoing call-signalling operations: invite, cancel, accept, ring, busy, ack and
 * extra info. Only invite, cancel and accept return a String.
 */
package com.mi.misupport.signal;

import com.mi.misupport.proto.SignalProto;

/**
 * SignalManager封装的信令接口
 */
interface ISignalSender {


    String sendInvite(long fromVUID, String phoneNumber, String toId, SignalProto.AccountType toType, String engine, int mode);

    /**
     * Cancel and extra-info name an existing room by roomId and carry a captcha, while invite has
     * neither.
     */
    String sendCancel(long fromVUID, String phoneNumber, String toId, SignalProto.AccountType toType, long roomId, String captcha);

    /**
     * Accept takes no target id or type, unlike invite and cancel.
     */
    String sendAccept(long fromVUID, String phoneNumber, String captcha, String engine, int mode);

    void sendRing(String fromId, String toId);

    void sendBusy(String fromId, String toId);

    /**
     * 客户端收到服务器发出的需要ack的push之后，发一个ack
     */
    void sendAck(long fromVUID, String phoneNumber, SignalProto.SignalPush signalPush);

    void sendExtraInfo(long fromVUID, String phoneNumber, String toId, SignalProto.AccountType toType, long roomId, String info, String captcha, String engine, int mode, boolean support);
}
