/*
 * Coordinates call signalling. The public send methods check their input against the shared
 * CallStatus and pass messages to SignalSender. Pushes and responses come in through
 * SignalHandler's listener and are routed by action string to two inner processors, which update
 * CallStatus and notify the registered SignalStatusObserver instances. Every send, every incoming
 * callback and every observer add or remove is queued on one single-thread executor, so they run
 * one at a time in submission order. Invite, accept and cancel sends store the sequence id
 * SignalSender returns, and responses are acted on only after that id is checked.
 */
package com.mi.misupport.signal;

import android.text.TextUtils;

import com.mi.milink.sdk.proto.DataExtraProto;
import com.mi.misupport.dao.User;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.CallStatus;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.utils.MiLog;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 信令消息管理类
 * 
 * 将信令消息抽象成邀请、接受、取消、额外信息通知、应答等消息<br />
 * 本类对外提供各个消息的发送接口<br />
 * 对内处理各个push、response事件<br />
 */
public class SignalManager {
    static final String COMMAND_SIGNAL = "misupport.signal";

    /**
     * Action strings matched against getAction() of both pushes and responses in the listener's
     * switch statements. An incoming action equal to none of INVITE, RING, ACCEPT, CANCEL, BUSY or
     * EVENT_NOTIFY is logged and dropped. PUSH_ACK is not one of the switch cases.
     */
    public final static String INVITE = "invite";
    public final static String ACCEPT = "accept";
    public final static String CANCEL = "cancel";
    public final static String RING = "ring";
    public final static String PUSH_ACK = "push_ack";
    public final static String EVENT_NOTIFY = "event_notify";
    public final static String BUSY = "busy";
    private static final String TAG = "SignalManager";

    private static SignalManager sInstance;

    /**
     * Creates the singleton lazily under the class lock. CallManager's observer is registered
     * inside the same locked block, and the add is posted to the executor, so it runs before any
     * task a caller queues after getting the instance.
     */
    public static SignalManager getInstance() {
        synchronized (SignalManager.class) {
            if (sInstance == null) {
                sInstance = new SignalManager();
                sInstance.addSignalStatusObserver(CallManager.getInstance()
                        .getSignalStatusObserver());
            }
            return sInstance;
        }
    }

    private final ExecutorService mExecutor;// 内部自己维护同步锁
    private final CallStatus mCallStatus;
    private final SignalSender mSignalSender;
    private final SignalHandler.ISignalListener mSignalListener;
    private final SignalHandler mSignalHandler;
    private final SignalPushProcessor mPushProcessor;
    private final SignalResponseProcessor mResponseProcessor;

    /**
     * Observers are notified in insertion order, and adding the same observer twice keeps one
     * entry. After construction the set is read and changed only inside executor tasks, so no two
     * accesses overlap even though the set has no lock.
     */
    private final LinkedHashSet<SignalStatusObserver> mStatusObservers;

    /**
     * CallStatus is fetched from CallManager once, and every task below shares that one object.
     */
    public SignalManager() {
        // A single worker thread gives the FIFO order the class relies on: a send queued after an
        // observer registration or after onDataEvent sees its effect.
        mExecutor = Executors.newSingleThreadExecutor();
        mCallStatus = CallManager.getInstance().getCallStatus();
        mSignalSender = new SignalSender();

        // Each callback only captures the message and posts a task, so SignalHandler's calling
        // thread never runs processor or observer code.
        mSignalListener = new SignalHandler.ISignalListener() {

            @Override
            public void onSignalPush(final SignalProto.SignalPush signalPush) {
                mExecutor.execute(new Runnable() {
                    public void run() {
                        // SignalHandler receives this listener before the two processors are
                        // assigned further down. A task that ran in that gap would find them null,
                        // so the check logs instead of dereferencing.
                        if (mPushProcessor == null) {
                            MiLog.e(TAG, "onSignalPush but mPushProcessor is null");
                        } else {
                            switch (signalPush.getAction()) {
                            case INVITE:
                                mPushProcessor.processInvite(signalPush);
                                break;
                            case RING:
                                mPushProcessor.processRing(signalPush);
                                break;
                            case ACCEPT:
                                mPushProcessor.processAccept(signalPush);
                                break;
                            case CANCEL:
                                mPushProcessor.processCancel(signalPush);
                                break;
                            case BUSY:
                                mPushProcessor.processBusy(signalPush);
                                break;
                            case EVENT_NOTIFY:
                                mPushProcessor.processEventNotify(signalPush);
                                break;
                            default:
                                MiLog.w(TAG, "processPushEvent unknown signalAction="
                                        + signalPush.getAction());
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onSignalResponse(final SignalProto.SignalResponse signalResponse) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mResponseProcessor == null) {
                            MiLog.e(TAG, "onSignalResponse but mResponseProcessor is null");
                        } else {
                            // Response actions use the same strings as pushes, and each one goes
                            // to the SignalResponseProcessor method of the same name.
                            switch (signalResponse.getAction()) {
                            case INVITE:
                                mResponseProcessor.processInvite(signalResponse);
                                break;
                            case RING:
                                mResponseProcessor.processRing(signalResponse);
                                break;
                            case ACCEPT:
                                mResponseProcessor.processAccept(signalResponse);
                                break;
                            case CANCEL:
                                mResponseProcessor.processCancel(signalResponse);
                                break;
                            case BUSY:
                                mResponseProcessor.processBusy(signalResponse);
                                break;
                            case EVENT_NOTIFY:
                                mResponseProcessor.processEventNotify(signalResponse);
                                break;
                            default:
                                MiLog.w(TAG, "processResponseEvent unknown signalAction="
                                        + signalResponse.getAction());
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onDataEvent(final DataExtraProto.DataAnonymousWid data) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MiLog.e(TAG, "onDataEvent wid=" + data.getWid());
                        // Stores the wid as decimal text, which later send tasks parse back with
                        // Long.valueOf: wid 1001 becomes "1001" and then 1001L. Because this runs
                        // on the same executor, sends queued after the event use the new id.
                        mCallStatus.setLocalUserId(String.valueOf(data.getWid()));
                    }
                });

            }
        };
        mSignalHandler = new SignalHandler(mSignalListener);
        mPushProcessor = new SignalPushProcessor();
        mResponseProcessor = new SignalResponseProcessor();

        mStatusObservers = new LinkedHashSet<SignalStatusObserver>();
    }

    /**
     * Exposes the handler built around this manager's listener, which is how incoming pushes,
     * responses and data events reach the executor.
     */
    public SignalHandler getSignalHandler() {
        return mSignalHandler;
    }

    /**
     * 添加信令状态观察者
     */
    public void addSignalStatusObserver(final SignalStatusObserver observer) {
        // A null observer is rejected on the caller's thread and never reaches the set.
        if (observer == null) {
            MiLog.w(TAG, "addSignalStatusObserver but observer is null");
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MiLog.d(TAG, "addSignalStatusObserver");
                    mStatusObservers.add(observer);
                }
            });
        }
    }

    /**
     * 移除信令状态观察者，observer为null时清空全部观察者
     */
    public void removeSignalStatusObserver(final SignalStatusObserver observer) {
        // The remove or clear is queued, so tasks already queued ahead of it can still call the
        // observer.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    MiLog.d(TAG, "removeSignalStatusObserver");
                    mStatusObservers.remove(observer);
                } else {
                    MiLog.i(TAG, "removeSignalStatusObserver clear");
                    mStatusObservers.clear();
                }
            }
        });
    }

    /**
     * 发送邀请/呼叫信令
     * 
     * @param toId
     *            被叫者id
     * @param toType
     *            被叫类型
     */
    public void sendInvite(final String toId, final SignalProto.AccountType toType) {
    	
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Validation runs inside the task, so a failure reaches observers asynchronously,
                // as onCaptchaRequestFailed with ERR_CODE_ILLEGAL_INPUT_PARA.
                if (TextUtils.isEmpty(toId)) {
                    MiLog.e(TAG, "sendInvite but toId is empty");
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onCaptchaRequestFailed(SignalCode.ERR_CODE_ILLEGAL_INPUT_PARA);
                    }
                } else {
                    MiLog.i(TAG, "sendInvite toId=" + toId + ", toType=" + String.valueOf(toType));
                    // The local id, phone number and engine type are read when the task runs,
                    // after any earlier queued task such as onDataEvent has updated CallStatus.
                    long localUid = Long.valueOf(mCallStatus.getLocalUserId());
                    String localphoneNumber = mCallStatus.getLocalPhoneNumber();
                    MiLog.d(TAG, "localNumber =" + localphoneNumber);
                    String engineType = CallManager.getInstance().getEngineAdapter()
                            .getEngineType();
                    String signalSeq = mSignalSender.sendInvite(localUid, localphoneNumber, toId,
                            toType, engineType, CallManager.MODE_VIDEO);
                    // The returned sequence is stored in CallStatus, and SignalResponseProcessor
                    // consults it through checkSignalSeq before acting on the invite response.
                    mCallStatus.updateSignalSeq(signalSeq);
                }
            }
        });
    }

    /**
     * 发送接受信令
     * 
     * @param captcha
     *            验证码
     */
    public void sendAccept(final String captcha) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An empty captcha is reported through onCaptchaVerifyFailed, the same callback a
                // failed accept response uses.
                if (TextUtils.isEmpty(captcha)) {
                    MiLog.e(TAG, "sendAccept but captcha is empty");
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onCaptchaVerifyFailed(SignalCode.ERR_CODE_ILLEGAL_INPUT_PARA);
                    }
                } else {
                    MiLog.i(TAG, "sendAccept");
                    // Unlike the other sends, an empty local user id is accepted here and sent as
                    // 0, so an accept can go out before onDataEvent has supplied a wid.
                    long localUid = 0L;
                    if (!TextUtils.isEmpty(mCallStatus.getLocalUserId())) {
                        localUid = Long.valueOf(mCallStatus.getLocalUserId());
                        MiLog.w(TAG, "localUserId =" + localUid);
                    }
                    String localPhoneNumber = mCallStatus.getLocalPhoneNumber();
                    MiLog.i(TAG, "sendAccept localPhoneNumber=" + localPhoneNumber);
                    String engineType = CallManager.getInstance().getEngineAdapter()
                            .getEngineType();
                    String signalSeq = mSignalSender.sendAccept(localUid, localPhoneNumber,
                            captcha, engineType, CallManager.MODE_VIDEO);
                    mCallStatus.updateSignalSeq(signalSeq);
                }
            }
        });
    }

    /**
     * 取消当前呼叫信令
     */
    public void sendCancel() {
        // The call is read now: CallManager.onEndCall resets its status right after this call.
        final String toId = mCallStatus.getFirstRemoteUserId();
        final long roomId = mCallStatus.getRoomId();
        final String captcha = mCallStatus.getCaptcha();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
            	SignalProto.AccountType toType = SignalProto.AccountType.VUID;
                if (TextUtils.isEmpty(toId)) {
                    MiLog.e(TAG, "sendCancel but toId is empty");
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onSendCancelFailed(SignalCode.ERR_CODE_MISSING_IMPORTANT_INFO);
                    }
                } else {
                    // Either identifier is enough to cancel. A captcha "1234" with roomId 0 is
                    // sent, while an empty captcha with roomId 0 reports
                    // ERR_CODE_MISSING_IMPORTANT_INFO. Both values were captured on the caller's
                    // thread before the task was queued.
                    if (TextUtils.isEmpty(captcha) && roomId <= 0) {
                        MiLog.e(TAG, "sendCancel but both captcha and roomId are illegal");
                        for (SignalStatusObserver observer : mStatusObservers) {
                            observer.onSendCancelFailed(SignalCode.ERR_CODE_MISSING_IMPORTANT_INFO);
                        }
                    } else {
                        MiLog.i(TAG, "sendCancel toId=" + toId + ", toType=" + toType);
                        // The local user id and phone number are still read inside the task,
                        // unlike the call fields captured above.
                        long localUid = Long.valueOf(mCallStatus.getLocalUserId());
                        String localphoneNumber = mCallStatus.getLocalPhoneNumber();
                        MiLog.d(TAG, "localPhoneNumber=" +
                         localphoneNumber);
                        String signalSeq = mSignalSender.sendCancel(localUid, localphoneNumber, toId, toType, roomId, captcha);
                        mCallStatus.updateSignalSeq(signalSeq);
                    }
                }
            }
        });
    }
    
    /**
     * 取消当前呼叫信令，不指定对方id
     */
    public void sendCancelCall() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
            	// Sends the cancel with an empty target id, so only the room id or the captcha
            	// identifies the call. Unlike sendCancel, these are read when the task runs, so
            	// the task sees whatever CallStatus holds at that moment.
            	String toId = "";
            	SignalProto.AccountType toType = SignalProto.AccountType.VUID;
                {
                    long roomId = mCallStatus.getRoomId();
                    String captcha = mCallStatus.getCaptcha();
                    if (TextUtils.isEmpty(captcha) && roomId <= 0) {
                        MiLog.e(TAG, "sendCancel but both captcha and roomId are illegal");
                        for (SignalStatusObserver observer : mStatusObservers) {
                            observer.onSendCancelFailed(SignalCode.ERR_CODE_MISSING_IMPORTANT_INFO);
                        }
                    } else {
                        long localUid = Long.valueOf(mCallStatus.getLocalUserId());
                        String localphoneNumber = mCallStatus.getLocalPhoneNumber();
                        MiLog.d(TAG, "localPhoneNumber=" +
                         localphoneNumber);
                        String signalSeq = mSignalSender.sendCancel(localUid, localphoneNumber, toId, toType, roomId, captcha);
                        mCallStatus.updateSignalSeq(signalSeq);
                    }
                }
            }
        });
    }

    /**
     * 发送额外信息
     * 
     * @param extraInfo
     *            要发送的内容
     */
    public void sendExtraInfo(final String extraInfo) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
              
                // An empty payload fails with ERR_CODE_ILLEGAL_INPUT_PARA. The payload is still
                // passed to the callback, so observers can tell which message failed.
                if (TextUtils.isEmpty(extraInfo)) {
                    MiLog.e(TAG, "sendExtraInfo but extraInfo is empty");
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onSendExtraInfoFailed(SignalCode.ERR_CODE_ILLEGAL_INPUT_PARA, extraInfo);
                    }
                } else {
                    long roomId = mCallStatus.getRoomId();
                    long localUid = Long.valueOf(mCallStatus.getLocalUserId());
                    String localPhoneNumber = mCallStatus.getLocalPhoneNumber();
                    MiLog.d(TAG, "localPhoneNumber =" + localPhoneNumber);
                    String toId = mCallStatus.getFirstRemoteUserId();
                    // Extra info needs both a remote id and a positive room id, which is stricter
                    // than cancel, where a captcha alone is enough. For roomId 0, whatever the
                    // toId, observers get ERR_CODE_MISSING_IMPORTANT_INFO.
                    if (TextUtils.isEmpty(toId) || roomId <= 0) {
                        MiLog.e(TAG, "sendExtraInfo but toId or roomId is illegal");
                        for (SignalStatusObserver observer : mStatusObservers) {
                            observer.onSendExtraInfoFailed(SignalCode.ERR_CODE_MISSING_IMPORTANT_INFO, extraInfo);
                        }
                    } else {
                        MiLog.i(TAG, "sendExtraInfo");
                        SignalProto.AccountType toType = SignalProto.AccountType.VUID;
                        String engineType = CallManager.getInstance().getEngineAdapter()
                                .getEngineType();
                        // The captcha and engine type go along with the room id, so the message
                        // carries the same call identifiers as the invite or accept that set them.
                        String captcha = mCallStatus.getCaptcha();
                        mSignalSender.sendExtraInfo(localUid, localPhoneNumber, toId,
                                toType, roomId, extraInfo, captcha, engineType, CallManager.MODE_VIDEO, false);
                    }
                }
            }
        });
    }

    /**
     * Acknowledges a received push by passing it whole to SignalSender along with the local
     * identity. A null push is only logged, and no observer is told.
     */
    public void sendAck(final SignalProto.SignalPush signalPush) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (signalPush == null) {
                    MiLog.e(TAG, "sendAck but signalPush is null");
                } else {
                    MiLog.i(TAG, "sendAck");
                    long localUid = Long.valueOf(mCallStatus.getLocalUserId());
                    String localPhoneNumber = mCallStatus.getLocalPhoneNumber();
                    MiLog.d(TAG, "localPhoneNumber =" + localPhoneNumber);
                    mSignalSender.sendAck(localUid, localPhoneNumber, signalPush);
                }
            }
        });
    }

    /**
     * 对推送信令的处理器，提供一些常用的判别能力
     */
    private class SignalPushProcessor {
        private static final String TAG = "SignalPushProcessor";

        /**
         * Room ids count as valid only when positive. isTheSameRoomAsNow also requires the push to
         * name the room CallStatus currently holds. With current room 42, a push for room 42
         * passes and one for 41 fails. A push for 0 fails even if CallStatus also holds 0.
         */
        protected final boolean isRoomIdLegal(long roomId) {
            return roomId > 0;
        }

        protected final boolean isTheSameRoomAsNow(long roomId) {
            return roomId > 0 && mCallStatus.getRoomId() == roomId;
        }

        protected void processInvite(final SignalProto.SignalPush signalPush) {

        }

        protected void processRing(final SignalProto.SignalPush signalPush) {

        }

        protected void processAccept(final SignalProto.SignalPush signalPush) {
            MiLog.d(TAG, " hasCaptcha=" + !TextUtils.isEmpty(mCallStatus.getCaptcha()));

            // An accept push needs only a positive room id, not a match, because this push is what
            // sets the current room. The room, remote id and media access data are stored before
            // observers hear of the accept, so their callbacks see the new call state.
            if (isRoomIdLegal(signalPush.getRoomId())) {
                MiLog.v(TAG,
                        "processAccept remoteId=" + signalPush.getFromVuid() + ", roomId="
                                + signalPush.getRoomId());
                mCallStatus.updateRoomId(signalPush.getRoomId());
                mCallStatus.updateRemoteUserId(String.valueOf(signalPush.getFromVuid()));
                // getGslbInfo() is serialized to bytes and kept in CallStatus as the media access
                // data.
                mCallStatus.updateMediaAcc(signalPush.getGslbInfo().toByteArray());
                MiLog.d(TAG, "signalPush.getGslbInfo().toByteArray()= " + signalPush.getGslbInfo());
                for (SignalStatusObserver observer : mStatusObservers) {
                    observer.onRemoteAcceptCall(String.valueOf(signalPush.getFromVuid()));
                }
            } else {
                MiLog.e(TAG, "processAccept but roomId is illegal");
            }
        }

        protected void processBusy(final SignalProto.SignalPush signalPush) {

        }

        protected void processCancel(final SignalProto.SignalPush signalPush) {
            // A cancel for any other room, or one that arrives when no positive room is set, is
            // logged and dropped, so a late cancel from an earlier call does not reach observers
            // of the current one.
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                MiLog.v(TAG,
                        "processCancel remoteId=" + signalPush.getFromVuid() + ", roomId="
                                + signalPush.getRoomId());
                for (SignalStatusObserver observer : mStatusObservers) {
                    observer.onRemoteCancelCall(String.valueOf(signalPush.getFromVuid()));
                }
            } else {
                MiLog.e(TAG, "processCancel but roomId not equals current roomId");
            }
        }

        protected void processEventNotify(final SignalProto.SignalPush signalPush) {
            // Uses the same room filter as cancel. The pass-through text is forwarded unchanged,
            // together with the sender's vuid.
            if (isTheSameRoomAsNow(signalPush.getRoomId())) {
                MiLog.w(TAG, "processEventNotify");
                String extraInfo = signalPush.getClientPassThrough();
                for (SignalStatusObserver observer : mStatusObservers) {
                    observer.onRemoteExtraInfo(String.valueOf(signalPush.getFromVuid()), extraInfo);
                }
            } else {
                MiLog.e(TAG, "processEventNotify but roomId not equals current roomId");
            }
        }

    }

    /**
     * Handles server replies to this client's own sends. Each handled reply is first matched
     * against the sequence CallStatus stored when the request went out, and a mismatch is logged
     * and ignored.
     */
    private class SignalResponseProcessor {
        private static final String TAG = "SignalResponseProcessor";

        protected final boolean checkSignalSeq(String signalSeq) {
            return mCallStatus.checkSignalSeq(signalSeq);
        }

        protected void processInvite(final SignalProto.SignalResponse signalResponse) {
            if (checkSignalSeq(signalResponse.getSignalSeq())) {
                MiLog.w(TAG, "processInvite errCode=" + signalResponse.getErrorCode());
                // On success, the response's captcha is converted with String.valueOf and stored
                // along with the room id before onCaptchaAssigned runs, so a later sendCancel or
                // sendExtraInfo can use them. On failure, the error code and message go to
                // CallStatus and observers receive the code.
                if (signalResponse.getErrorCode() == SignalCode.SUCCESS) {//invite邀请成功
                    String captcha = String.valueOf(signalResponse.getCaptcha());
                    mCallStatus.updateRoomId(signalResponse.getRoomId());
                    mCallStatus.updateCaptcha(captcha);
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onCaptchaAssigned(captcha);
                    }
                } else {//失败
                    mCallStatus.updateErrCode(signalResponse.getErrorCode(),
                            signalResponse.getErrorMsg());
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onCaptchaAssignFailed(signalResponse.getErrorCode());
                    }
                }
            } else {
                MiLog.e(TAG, "processInvite but Sequence mismatched");
            }
        }

        protected void processRing(final SignalProto.SignalResponse signalResponse) {

        }

        protected void processAccept(final SignalProto.SignalResponse signalResponse) {
            // Performs the same check as checkSignalSeq, calling CallStatus directly.
            if (mCallStatus.checkSignalSeq(signalResponse.getSignalSeq())) {
                MiLog.w(TAG, "processAccept errCode=" + signalResponse.getErrorCode());
                if (signalResponse.getErrorCode() == SignalCode.SUCCESS) {//accept成功
                    // On success, the call state is filled in from the response before observers
                    // run: the room id, the remote vuid from getToVuid, the media access bytes,
                    // and the pass-through text handed to UserAccountManager.
                    mCallStatus.updateRoomId(signalResponse.getRoomId());
					mCallStatus.updateRemoteUserId(String.valueOf(signalResponse.getToVuid()));
					mCallStatus.updateMediaAcc(signalResponse.getGslbInfo().toByteArray());
					UserAccountManager.getInstance().setFromXiaomiUserInfo(signalResponse.getClientPassThrough());

					// The first member, when present, becomes the from-user with its account type
					// and id. The count check keeps getMembers(0) from indexing an empty list.
					if (signalResponse.getMembersCount() > 0 && signalResponse.getMembers(0) != null) {
						MiLog.w(TAG, "set fromUser");
						User user = new User();
						user.setAccountType(signalResponse.getMembers(0).getAccountType());
						user.setAccountId(signalResponse.getMembers(0).getAccountId());
						UserAccountManager.getInstance().setFromUser(user);
					}

                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onCaptchaVerified();
                    }
                } else {//失败
                    // A failed accept leaves the room and remote id untouched; only the error code
                    // and message are recorded before onCaptchaVerifyFailed.
                    mCallStatus.updateErrCode(signalResponse.getErrorCode(),
                            signalResponse.getErrorMsg());
                    for (SignalStatusObserver observer : mStatusObservers) {
                        observer.onCaptchaVerifyFailed(signalResponse.getErrorCode());
                    }
                }
            } else {
                MiLog.e(TAG, "processAccept but Sequence mismatched");
            }
        }

        protected void processBusy(final SignalProto.SignalResponse signalResponse) {

        }

        protected void processCancel(final SignalProto.SignalResponse signalResponse) {

        }

        protected void processEventNotify(final SignalProto.SignalResponse signalResponse) {

        }
    }
}
