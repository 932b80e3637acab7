// Stand-in for the signal server behind MiLink: in-process, one instance per JVM
// (getInstance()), serving every MiLinkClient. It decodes the app's SignalProto and does the work
// the app's signalling relies on:
// - anonymous connections get a fresh wid, pushed as "data.anonymouswid"; login connections use the
//   account's user id, and a second login of one account kicks the first;
// - misupport.signal.invite to a phone number: a captcha and a new room (error 1186 when the
//   number is new and the inviter already supports SUPPORT_LIMIT numbers);
// - misupport.signal.accept from an invited number pairs the two: the response carries the room,
//   the inviter's vuid, gslb info, the inviter's pass-through and the inviter as first member, and
//   the inviter gets an "accept" push (no invite: error 1181);
// - cancel and event_notify are pushed to the other party of the room; every push asks for an ack,
//   and push_ack gets no response;
// - query_users / change_user keep each inviter's supported numbers (1186 past the limit, 1185
//   past CHANGE_LIMIT changes in CHANGE_INTERVAL days);
// - misupport.identity.query / verify_bind keep one id card bound to one account id.
// Responses keep the request's command and sequence number (and signal_seq).
package com.mi.milink.sdk.server;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkClient;
import com.mi.milink.sdk.proto.DataExtraProto;
import com.mi.misupport.manager.ErrorCode;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.signal.SignalCode;
import com.mi.misupport.task.UserTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignalServer {
    private static final String TAG = "SignalServer";
    public static final int SUPPORT_LIMIT = 5;
    public static final int CHANGE_LIMIT = 3;
    public static final int CHANGE_INTERVAL = 30; // days
    public static final String PUSH_COMMAND = "misupport.signal.push";

    private static final SignalServer sInstance = new SignalServer();

    public static SignalServer getInstance() {
        return sInstance;
    }

    private static class Room {
        long id;
        int captcha;
        String phone;
        SignalProto.SignalRequest invite;
        MiLinkClient inviter;
        MiLinkClient accepter;
        SignalProto.GslbInfo gslb;
    }

    private static class Identity {
        String realName;
        String cardNo;
    }

    private final List<MiLinkClient> mClients = new CopyOnWriteArrayList<>();
    private final Random mRandom = new Random();
    private long mNextWid = 100000001L;
    private long mNextRoomId = 1001L;
    private int mNextPushSeq = 1;
    private final Map<Long, Room> mRooms = new HashMap<>();
    /** Invites not yet accepted, by invited phone number. */
    private final Map<String, Room> mInvites = new HashMap<>();
    /** Supported numbers and change times, by inviter vuid. */
    private final Map<Long, List<String>> mSupported = new HashMap<>();
    private final Map<Long, List<Long>> mChanges = new HashMap<>();
    private final Map<String, Identity> mIdentities = new HashMap<>();

    public void addClient(MiLinkClient client) {
        mClients.add(client);
    }

    /** Returns true once no client has anything queued, false after timeoutMs. */
    public boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        boolean idle;
        do {
            idle = true;
            for (MiLinkClient client : mClients) {
                idle &= client.awaitIdle(Math.max(0, end - System.currentTimeMillis()));
            }
            // One more pass: delivering to one client may have queued work on another.
            for (MiLinkClient client : mClients) {
                idle &= client.isIdle();
            }
        } while (!idle && System.currentTimeMillis() < end);
        return idle;
    }

    /** Called on the client's thread. userId null: anonymous mode. */
    public synchronized void connect(MiLinkClient client, String userId, String serviceToken) {
        if (client.isConnected() && TextUtils.equals(userId, client.getLoginUserId())) {
            return;
        }
        if (userId == null) {
            long wid = mNextWid++;
            client.setSession(true, wid, null);
            PacketData packet = new PacketData();
            packet.setCommand("data.anonymouswid");
            packet.setIsPushPacket(true);
            packet.setData(DataExtraProto.DataAnonymousWid.newBuilder().setWid(wid).build().toByteArray());
            client.deliver(packet);
        } else if (TextUtils.isEmpty(serviceToken)) {
            Log.w(TAG, "login without token, refused: " + userId);
            client.setSession(false, 0, null);
            client.deliverKick();
        } else {
            for (MiLinkClient other : mClients) {
                if (other != client && userId.equals(other.getLoginUserId())) {
                    other.setSession(false, 0, null);
                    other.deliverKick();
                }
            }
            client.setSession(true, Long.parseLong(userId), userId);
        }
    }

    /** Called on the sending client's thread with each packet it sends while connected. */
    public synchronized void receive(MiLinkClient from, PacketData packet) {
        String command = packet.getCommand();
        try {
            MessageLite rsp;
            if ("misupport.signal.query_users".equals(command)) {
                rsp = queryUsers(SignalProto.SupportedUserReq.parseFrom(packet.getData()));
            } else if ("misupport.signal.change_user".equals(command)) {
                rsp = changeUser(SignalProto.ChangeSupportedUserReq.parseFrom(packet.getData()));
            } else if ("misupport.identity.query".equals(command)) {
                rsp = identityQuery(SignalProto.IdentityQueryReq.parseFrom(packet.getData()));
            } else if ("misupport.identity.verify_bind".equals(command)) {
                rsp = verifyBind(SignalProto.IdentityVerifyBindReq.parseFrom(packet.getData()));
            } else if (command != null && command.startsWith("misupport.signal.")) {
                rsp = signal(from, SignalProto.SignalRequest.parseFrom(packet.getData()));
            } else {
                Log.w(TAG, "unknown command " + command);
                return;
            }
            if (rsp != null) {
                PacketData out = new PacketData();
                out.setCommand(command);
                out.setSeqNo(packet.getSeqNo());
                out.setData(rsp.toByteArray());
                from.deliver(out);
            }
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "bad packet " + command, e);
        }
    }

    private SignalProto.SignalResponse signal(MiLinkClient from, SignalProto.SignalRequest req) {
        SignalProto.SignalResponse.Builder rsp = SignalProto.SignalResponse.newBuilder()
                .setSignalSeq(req.getSignalSeq()).setErrorCode(SignalCode.SUCCESS);
        switch (req.getAction()) {
            case INVITE:
                return invite(from, req, rsp.setAction("invite"));
            case ACCEPT:
                return accept(from, req, rsp.setAction("accept"));
            case CANCEL:
                return relay(from, req, rsp.setAction("cancel"), "cancel", true);
            case EVENT_NOTIFY:
                return relay(from, req, rsp.setAction("event_notify"), "event_notify", false);
            default:
                return null;
        }
    }

    private SignalProto.SignalResponse invite(MiLinkClient from, SignalProto.SignalRequest req,
                                              SignalProto.SignalResponse.Builder rsp) {
        String phone = req.getToId();
        if (TextUtils.isEmpty(phone)) {
            return error(rsp, SignalCode.ERR_CODE_ILLEGAL_INPUT_PARA, "no number to invite");
        }
        List<String> phones = supported(from.getVuid());
        if (!phones.contains(phone)) {
            if (phones.size() >= SUPPORT_LIMIT) {
                return error(rsp, ErrorCode.CODE_ERROR_CONTROL_UPTO_LIMIT, "supported numbers up to limit");
            }
            phones.add(phone);
        }
        Room room = new Room();
        room.id = mNextRoomId++;
        room.captcha = 100000 + mRandom.nextInt(900000);
        room.phone = phone;
        room.invite = req;
        room.inviter = from;
        room.gslb = SignalProto.GslbInfo.newBuilder().setRoomId(room.id)
                .setMediaKey(UUID.randomUUID().toString()).build();
        Room old = mInvites.put(phone, room);
        if (old != null) {
            mRooms.remove(old.id);
        }
        mRooms.put(room.id, room);
        return rsp.setCaptcha(room.captcha).setRoomId(room.id).build();
    }

    private SignalProto.SignalResponse accept(MiLinkClient from, SignalProto.SignalRequest req,
                                              SignalProto.SignalResponse.Builder rsp) {
        Room room = mInvites.remove(req.getFromId());
        if (room == null) {
            return error(rsp, SignalCode.MISMATCHED_CAPTCHA, "no invite for this number");
        }
        room.accepter = from;
        push(room.inviter, newPush("accept", from, room).setGslbInfo(room.gslb));
        return rsp.setRoomId(room.id)
                .setToVuid(room.inviter.getVuid())
                .setGslbInfo(room.gslb)
                .setClientPassThrough(room.invite.getClientPassThrough())
                .addMembers(SignalProto.Member.newBuilder()
                        .setAccountType(room.invite.getFromAccountType())
                        .setAccountId(room.invite.getFromId()))
                .build();
    }

    /** Pushes cancel / event_notify to the other party of the request's room. */
    private SignalProto.SignalResponse relay(MiLinkClient from, SignalProto.SignalRequest req,
                                             SignalProto.SignalResponse.Builder rsp, String action,
                                             boolean closeRoom) {
        Room room = mRooms.get(req.getRoomId());
        if (room == null || (from != room.inviter && from != room.accepter)) {
            return error(rsp, SignalCode.ERR_CODE_ILLEGAL_INPUT_PARA, "not in this room");
        }
        MiLinkClient other = from == room.inviter ? room.accepter : room.inviter;
        if (other != null) {
            SignalProto.SignalPush.Builder push = newPush(action, from, room);
            if (req.hasClientPassThrough()) {
                push.setClientPassThrough(req.getClientPassThrough());
            }
            push(other, push);
        } else if (!closeRoom) {
            return error(rsp, SignalCode.ERR_CODE_MISSING_IMPORTANT_INFO, "nobody has accepted yet");
        }
        if (closeRoom) {
            mRooms.remove(room.id);
            if (mInvites.get(room.phone) == room) {
                mInvites.remove(room.phone);
            }
        }
        return rsp.setRoomId(room.id).build();
    }

    private SignalProto.SignalPush.Builder newPush(String action, MiLinkClient from, Room room) {
        return SignalProto.SignalPush.newBuilder().setAction(action)
                .setSignalSeq("push-" + mNextPushSeq++).setNeedAck(true)
                .setFromVuid(from.getVuid()).setRoomId(room.id);
    }

    private void push(MiLinkClient to, SignalProto.SignalPush.Builder builder) {
        PacketData packet = new PacketData();
        packet.setCommand(PUSH_COMMAND);
        packet.setIsPushPacket(true);
        packet.setData(builder.build().toByteArray());
        to.deliver(packet);
    }

    private static SignalProto.SignalResponse error(SignalProto.SignalResponse.Builder rsp, int code, String msg) {
        Log.w(TAG, rsp.getAction() + " failed: " + code + " " + msg);
        return rsp.setErrorCode(code).setErrorMsg(msg).build();
    }

    private List<String> supported(long vuid) {
        List<String> phones = mSupported.get(vuid);
        if (phones == null) {
            phones = new ArrayList<>();
            mSupported.put(vuid, phones);
        }
        return phones;
    }

    private SignalProto.SupportedUserRsp queryUsers(SignalProto.SupportedUserReq req) {
        return SignalProto.SupportedUserRsp.newBuilder().setErrorCode(ErrorCode.CODE_SUCCESS)
                .addAllPhones(supported(req.getVuid())).setSupportLimit(SUPPORT_LIMIT)
                .setChangeLimit(CHANGE_LIMIT).setChangeInterval(CHANGE_INTERVAL).build();
    }

    /** Removes a supported number, or adds a new one within the limit; each change counts. */
    private SignalProto.ChangeSupportedUserRsp changeUser(SignalProto.ChangeSupportedUserReq req) {
        SignalProto.ChangeSupportedUserRsp.Builder rsp = SignalProto.ChangeSupportedUserRsp.newBuilder();
        List<String> phones = supported(req.getVuid());
        List<Long> changes = mChanges.get(req.getVuid());
        if (changes == null) {
            changes = new ArrayList<>();
            mChanges.put(req.getVuid(), changes);
        }
        long now = System.currentTimeMillis();
        long since = now - CHANGE_INTERVAL * 24L * 60 * 60 * 1000;
        int recent = 0;
        for (long time : changes) {
            recent += time > since ? 1 : 0;
        }
        if (recent >= CHANGE_LIMIT) {
            return rsp.setErrorCode(ErrorCode.CODE_ERROR_CHANGE_TIMES_ENOUGH).build();
        }
        if (!phones.remove(req.getPhone())) {
            if (phones.size() >= SUPPORT_LIMIT) {
                return rsp.setErrorCode(ErrorCode.CODE_ERROR_CONTROL_UPTO_LIMIT).build();
            }
            phones.add(req.getPhone());
        }
        changes.add(now);
        return rsp.setErrorCode(ErrorCode.CODE_SUCCESS).build();
    }

    private SignalProto.IdentityQueryRsp identityQuery(SignalProto.IdentityQueryReq req) {
        Identity identity = mIdentities.get(req.getXiaomiId());
        SignalProto.IdentityQueryRsp.Builder rsp = SignalProto.IdentityQueryRsp.newBuilder().setRet(0);
        if (identity == null) {
            return rsp.setErrcode(ErrorCode.CERTIFICATION_ID_NOT_BOUND).setResponseData("").build();
        }
        return rsp.setErrcode(ErrorCode.CERTIFICATION_SUCCESS).setResponseData(identity.realName).build();
    }

    private SignalProto.IdentityVerifyBindRsp verifyBind(SignalProto.IdentityVerifyBindReq req) {
        SignalProto.IdentityVerifyBindRsp.Builder rsp = SignalProto.IdentityVerifyBindRsp.newBuilder()
                .setRet(0).setResponseData("");
        String xiaomiId = req.getXiaomiId();
        Identity bound = mIdentities.get(xiaomiId);
        if (TextUtils.isEmpty(xiaomiId) || TextUtils.isEmpty(req.getRealName()) || TextUtils.isEmpty(req.getCardNo())) {
            return rsp.setErrcode(ErrorCode.CERTIFICATION_PARAMS_ERROR).build();
        }
        if (req.getBindType() == UserTask.XIAOMI_REAL_UNBIND) {
            if (bound == null || !bound.cardNo.equals(req.getCardNo())) {
                return rsp.setErrcode(ErrorCode.CERTIFICATION_ID_NOT_BOUND).build();
            }
            mIdentities.remove(xiaomiId);
            return rsp.setErrcode(ErrorCode.CERTIFICATION_SUCCESS).build();
        }
        for (Map.Entry<String, Identity> entry : mIdentities.entrySet()) {
            if (entry.getValue().cardNo.equals(req.getCardNo()) && !entry.getKey().equals(xiaomiId)) {
                return rsp.setErrcode(ErrorCode.CERTIFICATION_ID_CARD_BOUND_OTHER_XIAOMI_ID).build();
            }
        }
        if (bound != null && !bound.cardNo.equals(req.getCardNo())) {
            return rsp.setErrcode(ErrorCode.CERTIFICATION_XIAOMI_ID_BOUND_OTHER_ID_CARD).build();
        }
        Identity identity = new Identity();
        identity.realName = req.getRealName();
        identity.cardNo = req.getCardNo();
        mIdentities.put(xiaomiId, identity);
        return rsp.setErrcode(ErrorCode.CERTIFICATION_SUCCESS).setResponseData(identity.realName).build();
    }
}
