/*
 * Runs a second signalling client for tests. Each action method builds a SignalRequest in
 * request(), wraps it in packet() and sends it with send(). send() blocks for the reply, parses it
 * and fails the test if none arrives. Successful invite and accept responses, and accept pushes
 * seen in onReceive, fill the shared volatile roomId, remoteVuid and captcha fields. cancel and
 * eventNotify later read those fields, so a call must be set up first. Incoming pushes are kept in
 * a thread-safe list and acked when flagged. idleUntil is the polling loop the other tests use to
 * wait on the server and the main looper together.
 */
package com.mi.misupport;

import android.os.Looper;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkClient;
import com.mi.milink.sdk.server.SignalServer;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.utils.MD5;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other phone in tests: a second client of the stand-in signal server that sends the app's
 * signalling built as SignalSender builds it (from_id is the phone number, or the vuid without
 * one), acks every push that needs it as SignalHandler does, and records the pushes it receives.
 * It keeps the room and the remote party from its last invite / accept response or accept push.
 */
public class OtherPhone implements MiLinkClient.Listener {
    /**
     * Bounds both the idle wait after each init and every synchronous request; a slower reply
     * fails the test as a missing response.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Built with this object as its listener, so pushes reach onReceive and kicks reach onKicked.
     */
    public final MiLinkClient client = new MiLinkClient(this);
    /** This phone's number; null sends as the vuid. */
    public final String phone;
    /**
     * Copy-on-write because onReceive adds from the client's callback thread while tests stream or
     * read it from the test thread.
     */
    public final List<SignalProto.SignalPush> pushes = new CopyOnWriteArrayList<>();
    /**
     * Written from the test thread by responses and from the receive callback by accept pushes;
     * still 0 until a call is set up, in which case cancel and eventNotify address vuid 0 and room
     * 0.
     */
    public volatile long roomId;
    public volatile long remoteVuid;
    /**
     * Set only by a successful invite; eventNotify sends it back.
     */
    public volatile int captcha;
    /**
     * Set by onKicked and never cleared.
     */
    public volatile boolean kicked;

    private OtherPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Asserts the anonymous connection is up before returning, so a returned instance is always
     * connected.
     */
    public static OtherPhone anonymous(String phone) {
        OtherPhone other = new OtherPhone(phone);
        other.client.initUseAnonymousMode();
        other.client.awaitIdle(TIMEOUT_MS);
        assertTrue("other phone not connected", other.client.isConnected());
        return other;
    }

    /** Login mode as an account's user id; a second login of that id kicks the first. */
    public static OtherPhone login(String userId, String serviceToken, String phone) {
        // Unlike anonymous, no connection is asserted, so a refused login still returns an
        // instance.
        OtherPhone other = new OtherPhone(phone);
        other.client.initUseLoginMode(userId, serviceToken, "security");
        other.client.awaitIdle(TIMEOUT_MS);
        return other;
    }

    /** Invites a number; passThrough is the inviter's info as UserAccountManager builds it. */
    public SignalProto.SignalResponse invite(String toPhone, String passThrough) {
        // The target number also seeds the signal-sequence hash; video mode and the app's current
        // engine type are always set.
        SignalProto.SignalRequest.Builder b = request(SignalProto.SignalAction.INVITE, toPhone)
                .setToId(toPhone).setToAccountType(SignalProto.AccountType.PHONENUMBER)
                .setEngine(engine()).setMode(CallManager.MODE_VIDEO);
        // Only set when given, since protobuf builder setters reject null.
        if (passThrough != null) {
            b.setClientPassThrough(passThrough);
        }
        SignalProto.SignalResponse rsp = send("invite", b);
        // Room and captcha are kept only from a successful response; on an error the earlier
        // values stay.
        if (rsp.getErrorCode() == 0) {
            roomId = rsp.getRoomId();
            captcha = rsp.getCaptcha();
        }
        return rsp;
    }

    /** Accepts an invite to this phone's number, as the helped side does with its own number. */
    public SignalProto.SignalResponse accept() {
        // No to_id is set; the phone value only seeds the sequence hash here.
        SignalProto.SignalResponse rsp = send("accept", request(SignalProto.SignalAction.ACCEPT, phone)
                .setEngine(engine()).setMode(CallManager.MODE_VIDEO));
        // The inviter's vuid comes from the response's to_vuid, so cancel and eventNotify can
        // address it.
        if (rsp.getErrorCode() == 0) {
            roomId = rsp.getRoomId();
            remoteVuid = rsp.getToVuid();
        }
        return rsp;
    }

    public SignalProto.SignalResponse cancel() {
        // The remote party is addressed by the vuid kept from the last accept, and the same string
        // seeds the sequence hash.
        String toId = String.valueOf(remoteVuid);
        return send("cancel", request(SignalProto.SignalAction.CANCEL, toId).setToId(toId)
                .setToAccountType(SignalProto.AccountType.VUID).setRoomId(roomId));
    }

    /** The pass-through text the app sends with SignalManager.sendExtraInfo. */
    public SignalProto.SignalResponse eventNotify(String info) {
        String toId = String.valueOf(remoteVuid);
        SignalProto.SignalRequest.Builder b = request(SignalProto.SignalAction.EVENT_NOTIFY, toId)
                .setToId(toId).setToAccountType(SignalProto.AccountType.VUID).setRoomId(roomId)
                .setCaptcha(captcha).setEngine(engine()).setMode(CallManager.MODE_VIDEO);
        // A null or empty info leaves the pass-through field unset.
        if (!TextUtils.isEmpty(info)) {
            b.setClientPassThrough(info);
        }
        return send("event_notify", b);
    }

    public void pushAck(SignalProto.SignalPush push) {
        // The ack goes to the pusher's vuid and echoes its room, action and signal sequence. seqTo
        // is null, which enters the hash as the text "null".
        SignalProto.SignalRequest.Builder b = request(SignalProto.SignalAction.PUSHACK, null)
                .setToId(String.valueOf(push.getFromVuid())).setToAccountType(SignalProto.AccountType.VUID)
                .setRoomId(push.getRoomId()).setPushAckType(push.getAction()).setSignalSeq(push.getSignalSeq());
        // Fire-and-forget: no reply is awaited or checked.
        client.sendAsync(packet("push_ack", b));
    }

    /** The pushes received with this action, in arrival order. */
    public List<SignalProto.SignalPush> pushes(String action) {
        // Compares the push's action string exactly, so pass the names the server pushes, such as
        // "accept".
        return pushes.stream().filter(push -> push.getAction().equals(action)).collect(Collectors.toList());
    }

    @Override
    public void onReceive(PacketData packet) {
        // Other commands, such as replies, are not pushes and are ignored here.
        if (!SignalServer.PUSH_COMMAND.equals(packet.getCommand())) {
            return;
        }
        try {
            SignalProto.SignalPush push = SignalProto.SignalPush.parseFrom(packet.getData());
            // Room and acceptor vuid are stored before the push is added to the list, so a test
            // that sees the accept push also sees these fields.
            if ("accept".equals(push.getAction())) {
                roomId = push.getRoomId();
                remoteVuid = push.getFromVuid();
            }
            pushes.add(push);
            if (push.getNeedAck()) {
                pushAck(push);
            }
        } catch (Exception e) {
            // A bad push payload is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    @Override
    public void onKicked() {
        kicked = true;
    }

    /**
     * Waits for the stand-ins and runs the main looper, again and again, until the condition holds;
     * fails the test after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each round gives the server up to 50 ms to settle, drains the main looper, then
            // checks. A condition that is already true still costs one round, which is why
            // idleUntil(() -> true, ...) serves as a flush.
            SignalServer.getInstance().awaitIdle(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so the round that crosses the deadline still gets its
            // chance to pass.
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private SignalProto.SignalRequest.Builder request(SignalProto.SignalAction action, String seqTo) {
        // Read on every call, so a request made before the client has a vuid carries 0.
        long vuid = client.getVuid();
        // Null or empty phone sends from_id as the vuid with account type VUID, otherwise the
        // number with PHONENUMBER.
        boolean byVuid = TextUtils.isEmpty(phone);
        // The sequence is the MD5 of vuid, target and nano time, for example
        // 42_13800138001_<nanos>, so two requests to the same target still differ.
        return SignalProto.SignalRequest.newBuilder().setAction(action).setFromVuid(vuid)
                .setFromId(byVuid ? String.valueOf(vuid) : phone)
                .setFromAccountType(byVuid ? SignalProto.AccountType.VUID : SignalProto.AccountType.PHONENUMBER)
                .setSignalSeq(MD5.MD5_32(vuid + "_" + seqTo + "_" + System.nanoTime()));
    }

    private SignalProto.SignalResponse send(String action, SignalProto.SignalRequest.Builder b) {
        // Blocks up to TIMEOUT_MS; a null reply fails with the action's name.
        PacketData rsp = client.sendSync(packet(action, b), TIMEOUT_MS);
        assertTrue("no response to " + action, rsp != null);
        try {
            return SignalProto.SignalResponse.parseFrom(rsp.getData());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static PacketData packet(String action, SignalProto.SignalRequest.Builder b) {
        PacketData packet = new PacketData();
        // The action name completes the command, for example "misupport.signal.invite".
        packet.setCommand("misupport.signal." + action);
        packet.setData(b.build().toByteArray());
        packet.setNeedCached(true);
        packet.setValidTime(10000);
        return packet;
    }

    private static String engine() {
        // Uses the app's CallManager singleton, so this side reports the same engine type as the
        // app under test.
        return CallManager.getInstance().getEngineAdapter().getEngineType();
    }
}
