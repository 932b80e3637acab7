/*
 * Sends three kinds of protobuf request to the server and returns the decoded replies. Each public
 * method fills a request builder with the current account's id from UserAccountManager plus its
 * own arguments, then hands the builder to a private method. The private method serializes the
 * request into a PacketData under a command string, sends it with MiLinkClientAdapter.sendSync and
 * a 10 * 1000 timeout argument, and parses the reply bytes into the matching response type. Every
 * method returns null both when no packet comes back and when the bytes fail to parse, so callers
 * must check for null before reading any field.
 */
package com.mi.misupport.api;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.milink.MiLinkClientAdapter;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.utils.MiLog;

public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Fills vuid with the account id as a long (getUuidAsLong), unlike the identity calls, which
     * fill xiaomiId from getUuid.
     */
    public static SignalProto.SupportedUserRsp getSupportedUserRsp() {
        SignalProto.SupportedUserReq.Builder reqBuilder = SignalProto.SupportedUserReq.newBuilder();
        reqBuilder.setVuid(UserAccountManager.getInstance().getUuidAsLong());
        return getSupportedUserRspFromServer(reqBuilder);
    }

    private static SignalProto.SupportedUserRsp getSupportedUserRspFromServer(SignalProto.SupportedUserReq.Builder reqBuilder) {
        PacketData data = new PacketData();
        // The command string must pair with the SupportedUserReq payload set below and the
        // SupportedUserRsp parse after the send.
        data.setCommand("misupport.signal.query_users");
        data.setData(reqBuilder.build().toByteArray());

        MiLog.v(TAG, "SupportedUserRspFromServer request : \n" + reqBuilder.build().toString());

        // The reply is returned directly from the call, so the caller waits for it. A null result
        // is treated as no reply.
        PacketData rspPacketData = MiLinkClientAdapter.getsInstance().sendSync(data, 10 * 1000);
        MiLog.d(TAG, "SupportedUserRspFromServer rspData =" + rspPacketData);

        if (rspPacketData != null) {
            try {
                final SignalProto.SupportedUserRsp supportedUserRsp = SignalProto.SupportedUserRsp.parseFrom(rspPacketData.getData());
                MiLog.v(TAG, "SupportedUserRspFromServer response : \n" + supportedUserRsp.toString());
                return supportedUserRsp;
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends phoneNumber as given, together with the current vuid.
     */
    public static SignalProto.ChangeSupportedUserRsp changeSupportUserRsp(String phoneNumber) {
        SignalProto.ChangeSupportedUserReq.Builder reqBuilder = SignalProto.ChangeSupportedUserReq.newBuilder();
        reqBuilder.setVuid(UserAccountManager.getInstance().getUuidAsLong()).setPhone(phoneNumber);
        return changeSupportUserRspFromServer(reqBuilder);
    }

    private static SignalProto.ChangeSupportedUserRsp changeSupportUserRspFromServer(SignalProto.ChangeSupportedUserReq.Builder reqBuilder) {
        PacketData data = new PacketData();
        data.setCommand("misupport.signal.change_user");
        data.setData(reqBuilder.build().toByteArray());

        MiLog.v(TAG, "changeSupportUserRspFromServer request : \n" + reqBuilder.build().toString());

        PacketData rspPacketData = MiLinkClientAdapter.getsInstance().sendSync(data, 10 * 1000);
        MiLog.d(TAG, "changeSupportUserRspFromServer rspData =" + rspPacketData);

        if (rspPacketData != null) {
            try {
                final SignalProto.ChangeSupportedUserRsp rsp = SignalProto.ChangeSupportedUserRsp.parseFrom(rspPacketData.getData());
                MiLog.v(TAG, "changeSupportUserRspFromServer response : \n" + rsp.toString());
                return rsp;
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * queryType is forwarded as is, and the xiaomiId field takes the string form of the account
     * id.
     */
    public static SignalProto.IdentityQueryRsp identityQueryRsp(int queryType) {
        SignalProto.IdentityQueryReq.Builder reqBuilder = SignalProto.IdentityQueryReq.newBuilder();
        reqBuilder.setXiaomiId(UserAccountManager.getInstance().getUuid()).setQueryType(queryType);
        return identityQueryRspFromServer(reqBuilder);
    }

    private static SignalProto.IdentityQueryRsp identityQueryRspFromServer(SignalProto.IdentityQueryReq.Builder reqBuilder) {
        PacketData data = new PacketData();
        data.setCommand("misupport.identity.query");
        data.setData(reqBuilder.build().toByteArray());

        MiLog.v(TAG, "identityQueryRspFromServer request : \n" + reqBuilder.build().toString());

        PacketData rspPacketData = MiLinkClientAdapter.getsInstance().sendSync(data, 10 * 1000);
        MiLog.d(TAG, "identityQueryRspFromServer rspData =" + rspPacketData);

        if (rspPacketData != null) {
            try {
                final SignalProto.IdentityQueryRsp rsp = SignalProto.IdentityQueryRsp.parseFrom(rspPacketData.getData());
                MiLog.v(TAG, "identityQueryRspFromServer response : \n" + rsp.toString());
                return rsp;
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * All five arguments go into a single request alongside the account id, and realName and
     * cardNo are set unmodified.
     */
    public static SignalProto.IdentityVerifyBindRsp identityVerifyBindRsp(int verifyType, int bindType,
                         String realName, String cardNo, int cardType) {
        SignalProto.IdentityVerifyBindReq.Builder reqBuilder = SignalProto.IdentityVerifyBindReq.newBuilder();
        reqBuilder.setXiaomiId(UserAccountManager.getInstance().getUuid()).setVerifyType(verifyType)
                .setBindType(bindType).setRealName(realName).setCardNo(cardNo).setCardType(cardType);
        return identityVerifyBindRspFromServer(reqBuilder);
    }

    private static SignalProto.IdentityVerifyBindRsp identityVerifyBindRspFromServer(SignalProto.IdentityVerifyBindReq.Builder reqBuilder) {
        PacketData data = new PacketData();
        data.setCommand("misupport.identity.verify_bind");
        data.setData(reqBuilder.build().toByteArray());

        // The real name and card number stay out of the log.
        MiLog.v(TAG, "identityVerifyBindRspFromServer request : \n" + reqBuilder.clone().clearRealName().clearCardNo().build().toString());

        PacketData rspPacketData = MiLinkClientAdapter.getsInstance().sendSync(data, 10 * 1000);
        MiLog.d(TAG, "identityVerifyBindRspFromServer rspData =" + rspPacketData);

        if (rspPacketData != null) {
            try {
                final SignalProto.IdentityVerifyBindRsp rsp = SignalProto.IdentityVerifyBindRsp.parseFrom(rspPacketData.getData());
                MiLog.v(TAG, "identityVerifyBindRspFromServer response : \n" + rsp.toString());
                return rsp;
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
