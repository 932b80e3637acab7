/*
 * Lets the user enter their own phone number and wait for a remote helper to join and take
 * control. Tapping OK starts a one-second WaitingJoinRoomTask on mTimer, which re-sends captcha
 * verification every fifth tick and posts countdown refreshes to MyUiHandler; these lock the OK
 * button and phone field until the count reaches zero. Engine, record and signal observers
 * registered in bindView post to MainUIHandler on the main looper, and a local-join message stops
 * the countdown, marks the call connected and shows a non-cancelable accept or deny dialog.
 * Accepting starts audio and video, sends the user to the home screen and shows the floating
 * control window, and mCallLifeListener closes the page when the call ends.
 */
package com.mi.misupport.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.dialog.MyAlertDialog;
import com.mi.misupport.engine.EngineAdapter;
import com.mi.misupport.engine.EngineStatusObserver;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.remote.RecordStatusObserver;
import com.mi.misupport.remote.RemoteControlAdapter;
import com.mi.misupport.remote.view.FloatRemoteControlWindow;
import com.mi.misupport.signal.SignalManager;
import com.mi.misupport.signal.SignalStatusObserver;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.KeyboardUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.NetworkUtils;
import com.mi.misupport.utils.PhoneNumUtils;
import com.mi.misupport.utils.StatisticUtils;
import com.mi.misupport.view.NetErrorView;
import com.mi.misupport.view.TitleBar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterLocalPhoneFragment extends BaseFragment implements
        View.OnClickListener,
        TextWatcher {
    private static final String TAG = EnterLocalPhoneFragment.class.getSimpleName();
    /**
     * Taken from GlobalData once, when the class is initialised, and returned by getRequestCode.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();
    /**
     * MSG_REFRESH is only sent to mHandler, while the other codes go to mUIHandler, so the values
     * only need to differ within each handler.
     */
    private static final int MSG_REFRESH = 1;
    private static final int MSG_CAPTCHAVERIFIED = 1;
    private static final int MSG_RECORDSIZECHANGED = 2;
    private static final int MSG_LOCALJOINED = 3;
    private static final int MSG_REMOTECONNECTSTATUS = 4;

    @Bind(R.id.title_bar)
    TitleBar mTitleBar;
    @Bind(R.id.enter_phone)
    EditText mPhoneEt;
    @Bind(R.id.ok)
    Button mOkBtn;
    @Bind(R.id.connecting_tips)
    TextView mTipsTv;
    /**
     * Seconds left in the countdown. It drops by one per WaitingJoinRoomTask tick, and at 0 the OK
     * button and phone field become usable again.
     */
    private int mCountdownSeconds = 60;
    /**
     * Set by showAlertDialog; the call-ended listener cancels it if it is still showing.
     */
    private MyAlertDialog mAlertDialog;
    private Toast mToast;
    private boolean mIsAccept = false;
    /**
     * Runs each WaitingJoinRoomTask on its own background thread; onDestroy cancels it, after
     * which it cannot schedule again.
     */
    private Timer mTimer = new Timer();
    /**
     * Created without a looper, so it runs on the thread that constructs the fragment, and it
     * holds the fragment only weakly.
     */
    private final MyUiHandler mHandler = new MyUiHandler(this);

    @OnClick(R.id.ok)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // Spaces are removed before checking and storing the number. WaitingJoinRoomTask
                // strips them the same way, so both use the same digits.
                String phoneNum = mPhoneEt.getText().toString().replaceAll(" ", "");
                // The countdown starts only when checkPhoneNum accepts the number.
                if (PhoneNumUtils.checkPhoneNum(phoneNum, mToast)) {
                    StatisticUtils.recordCountEvent("category_click",
                            "count_btn_click_local_ok");
                    // Trace: the task first runs about 5 ms after scheduling with the count at 60,
                    // so verification is sent at once; the count drops to 59 and the button shows
                    // 59. Verification goes out again at 55, 50 and so on down to 5, and the
                    // refresh that sees 0 unlocks the button about a minute after the tap.
                    mCountdownSeconds = 60;
                    mWaitingJoinRoomTask = new WaitingJoinRoomTask(this);
                    mTimer.schedule(mWaitingJoinRoomTask, 5, 1000);
                    // The stored number has its spaces removed, so it matches the one sent for
                    // verification.
                    UserAccountManager.getInstance().setLocalPhoneNumber(phoneNum);
                    mTipsTv.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @OnTextChanged(value = R.id.enter_phone, callback = OnTextChanged.Callback.BEFORE_TEXT_CHANGED)
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @OnTextChanged(R.id.enter_phone)
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Hands each edit and its position to CommonUtils.phoneNumTextChanged together with the
        // field itself.
        CommonUtils.phoneNumTextChanged(mPhoneEt, s, start, before);
    }

    @OnTextChanged(value = R.id.enter_phone, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    @Override
    public void afterTextChanged(Editable s) {
        // After each edit, the button and field state are recomputed from the current network
        // state; with no activity attached this counts as offline.
        CommonUtils.setBtnEditNetworkStatus(mOkBtn, mPhoneEt,
                mActivity != null && NetworkUtils.hasNetwork(mActivity));
    }


    @Override
    public void onNetworkConnected() {
        super.onNetworkConnected();
        CommonUtils.setBtnEditNetworkStatus(mOkBtn, mPhoneEt, true);
    }

    @Override
    public void onNetworkDisConnected() {
        super.onNetworkDisConnected();
        CommonUtils.setBtnEditNetworkStatus(mOkBtn, mPhoneEt, false);
        // Losing the network also hides the connecting tips, but a running countdown keeps
        // ticking.
        mTipsTv.setVisibility(View.GONE);
    }

    /**
     * Bound to the main looper, so observer callbacks become UI work here whatever thread they
     * arrive on. As an inner class it reads the fragment's fields directly.
     */
    public class MainUIHandler extends Handler {
        public MainUIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCALJOINED:
                    // A local join ends the wait: the countdown stops so no more verification is
                    // sent, and captcha callbacks are no longer listened for.
                    cancelWaitingJoinRoomTask();
                    SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver);
                    KeyboardUtils.hideSoftInput(mActivity);
                    // Once connected, onBackPressed shows the break-assistance dialog instead of
                    // leaving. onDestroy also leaves mCallLifeListener registered and the busy
                    // flag untouched.
                    CallManager.getInstance().setConnected(true);
                    showAlertDialog();
                    break;
                case MSG_REMOTECONNECTSTATUS:
                    CallManager.getInstance().hangUpCall();
                    break;
                case MSG_RECORDSIZECHANGED:
                    // A zero or negative width or height is ignored.
                    if (msg.arg1 > 0 && msg.arg2 > 0) {
                        mEngineAdapter.switchToScreenRecord(msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void showAlertDialog() {
        // Returns without a dialog when there is no activity, the fragment is detached, or no
        // from-user is known.
        if (mActivity == null || isDetached() || UserAccountManager.getInstance().getFromUser() == null) {
            MiLog.w(TAG, "from user is null or activity is null");
            return;
        }
        String fromXiaomiInfo = UserAccountManager.getInstance().getFromXiaomiUserInfo();
        String fromUserId = "";
        String fromUserName = "";
        String fromNickName = "";
        String fromPhone = "";
        String fromLocalPhone = "";
        // If the info is not valid JSON, every field keeps its empty default and the message falls
        // back to the account template with an empty id.
        try {
            JSONObject obj = new JSONObject(fromXiaomiInfo);
            fromUserId = obj.optString("mi_user_id", "");
            fromUserName = obj.optString("mi_user_name", "");
            fromNickName = obj.optString("mi_nick_name", "");
            fromPhone = obj.optString("mi_user_phone", "");
            fromLocalPhone = obj.optString("mi_control_local_phone", "");
        } catch (JSONException e) {
            MiLog.w(TAG, e);
        }
        String tips;
        // Example choices: a local phone found in the contacts gives name and number; a local
        // phone not in the contacts gives the number only; no local phone gives the account id.
        if (!TextUtils.isEmpty(fromLocalPhone)) {
            if (!TextUtils.isEmpty(CommonUtils.getContactNameFromPhoneBook(fromLocalPhone))) {
                tips = String.format(getString(R.string.dialog_control_name_phone_tips),
                        CommonUtils.getContactNameFromPhoneBook(fromLocalPhone), fromLocalPhone);
            } else {
                tips = String.format(getString(R.string.dialog_control_pure_phone_tips), fromLocalPhone);
            }
        } else {
            tips = String.format(getString(R.string.dialog_control_mi_account_tips), fromUserId);
        }
        // The account details are built line by line: the id, then the user name or, if that is
        // empty, the nick name, then the bound phone. Each empty value is skipped.
        String miAccountTips = "";
        if (!TextUtils.isEmpty(fromUserId)) {
            miAccountTips = String.format(getString(R.string.dialog_mi_id), fromUserId);
        }
        if (!TextUtils.isEmpty(fromUserName)) {
            miAccountTips += '\n' + String.format(getString(R.string.dialog_nick_name), fromUserName);
        } else if (!TextUtils.isEmpty(fromNickName)) {
            miAccountTips += '\n' + String.format(getString(R.string.dialog_nick_name), fromNickName);
        }
        if (!TextUtils.isEmpty(fromPhone)) {
            miAccountTips += '\n' + String.format(getString(R.string.dialog_phone_bind_mi), fromPhone);
        }
        mAlertDialog = new MyAlertDialog(mActivity);
        mAlertDialog.setTitle(R.string.dialog_control_title_tips);
        mAlertDialog.setMessage(tips);
        mAlertDialog.setMiAccountMessage(miAccountTips);
        mAlertDialog.setPositiveButton(getString(R.string.accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtils.recordCountEvent("category_click",
                        "count_btn_click_local_accept");
                acceptControl();
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.setNegativeButton(getString(R.string.deny), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtils.recordCountEvent("category_click",
                        "count_btn_click_local_cancel");
                // Denying hangs up and leaves the page before the dialog is dismissed.
                CallManager.getInstance().hangUpCall();
                finish();
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.setLineState(View.VISIBLE);
        mAlertDialog.show();
        // With cancel disabled, the accept and deny buttons are the only way to close the dialog.
        mAlertDialog.setCancelable(false);
    }

    private void acceptControl() {
        MiLog.w(TAG, "acceptControl");
        mIsAccept = true;
        AudioManager audioManager = (AudioManager) GlobalData.app().getSystemService(Context.AUDIO_SERVICE);
        // updateAudioDevice(true) is called only when neither a wired headset nor Bluetooth A2DP
        // output is active.
        if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
            CallManager.getInstance().updateAudioDevice(true);
        }
        mEngineAdapter.startAudioDevice();
        mEngineAdapter.unMuteAudio();
        mEngineAdapter.unMuteSpeaker();
        mEngineAdapter.startVideo();
        // The size is applied only when the adapter returns exactly two positive values, such as
        // {1080, 1920}; otherwise a later onRecordSizeChanged can still apply it through
        // MainUIHandler.
        int[] size = mRemoteControlAdapter.getCurrRecordSize();
        if (size != null && size.length == 2 && size[0] > 0 && size[1] > 0) {
            mEngineAdapter.switchToScreenRecord(size[0], size[1]);
        }
        // The home screen is brought up before the floating control window is shown.
        toHome(mActivity);
        FloatRemoteControlWindow.getInstance().showFloatControlWindow();
    }

    private void toHome(Context context) {
        if (context != null) {
            MiLog.w(TAG, "toHome");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK allows the start even when the given context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
        }
    }

    /**
     * Registered in bindView. While the call is connected it stays registered after onDestroy, so
     * the float window is still removed and the toast shown when the call ends later. The dialog
     * is cancelled and the page closed only if the fragment is resumed.
     */
    private final CallManager.CallLifeListener mCallLifeListener = new CallManager.CallLifeListener() {

        @Override
        public void onCallEnded() {
            MiLog.d(TAG, "onCallEnded()");
            FloatRemoteControlWindow.getInstance().removeFloatControlView();
            Toast.makeText(GlobalData.app(), R.string.call_ended, Toast.LENGTH_SHORT).show();
            if (isResumed()) {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.cancel();
                }
                finish();
            }
        }

    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.enter_local_fragment, container, false);
        // The network error view is set up only when an activity is attached.
        if (mActivity != null) {
            mNetError = new NetErrorView();
            mNetError.setupViews(mActivity, view.findViewById(R.id.net_error_layout_stub));
        }
        return view;
    }

    @Override
    protected void bindView() {
        mTitleBar.setBackTitle(R.string.seek_assistance);
        mTitleBar.getBackIv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The signal observer is removed on local join or in onDestroy, whichever comes first. The
        // record and engine observers are removed in onDestroy.
        SignalManager.getInstance().addSignalStatusObserver(mSignalStatusObserver);
        // The adapters are fetched here and onDestroy uses them to remove the observers, so
        // onDestroy relies on bindView having run.
        mRemoteControlAdapter = CallManager.getInstance().getRemoteControlAdapter();
        mRemoteControlAdapter.addRecordStatusObserver(mRecordStatusObserver);
        mEngineAdapter = CallManager.getInstance().getEngineAdapter();
        mEngineAdapter.addEngineStatusObserver(mEngineStatusObserver);
        CallManager.getInstance().registerCallLifeListener(mCallLifeListener);
        // The length filter caps input at CommonUtils.PHONE_NUM_EDITTEXT_LENGTH characters, spaces
        // included.
        mPhoneEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                CommonUtils.PHONE_NUM_EDITTEXT_LENGTH)});
        mPhoneEt.setFocusable(true);
        mPhoneEt.setFocusableInTouchMode(true);
        mPhoneEt.requestFocus();
        // The 300 ms delay gives the focused field time to be laid out before the soft input is
        // requested. The one-off timer's thread ends after its task.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The field is checked because it may have been unbound during the delay.
                if (mPhoneEt != null) {
                    InputMethodManager inputManager = (InputMethodManager) mPhoneEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mPhoneEt, 0);
                }
                timer.cancel();
            }
        }, 300);
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public void onDestroyView() {
        MiLog.w(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MiLog.w(TAG, "onDestroy");
        super.onDestroy();
        // Clearing both handlers and cancelling mTimer stops countdown ticks and queued messages
        // from reaching the destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        mTimer.cancel();
        mUIHandler.removeCallbacksAndMessages(null);
        SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver);
        mRemoteControlAdapter.removeRecordStatusObserver(mRecordStatusObserver);
        mEngineAdapter.removeEngineStatusObserver(mEngineStatusObserver);
        // A session without a connected call is torn down here; a connected call keeps its
        // listener and busy state.
        if (!CallManager.getInstance().isConnected()) {
            CallManager.getInstance().unRegisterCallLifeListener(mCallLifeListener);
            CallManager.getInstance().setIsBusy(false);
        }
    }

    /**
     * Each run is one countdown tick on mTimer's thread, and it reaches the fragment through a
     * weak reference so the task does not keep the fragment alive.
     */
    public static class WaitingJoinRoomTask extends TimerTask {
        private WeakReference<EnterLocalPhoneFragment> mFragment;

        public WaitingJoinRoomTask(EnterLocalPhoneFragment fragment) {
            this.mFragment = new WeakReference<EnterLocalPhoneFragment>(fragment);
        }

        @Override
        public void run() {
            EnterLocalPhoneFragment fragment = mFragment.get();
            // Verification of the number without spaces is sent when the count is 60, 55 and so on
            // down to 5, and the busy flag is cleared before each send.
            if (fragment.mCountdownSeconds % 5 == 0) {
                CallManager.getInstance().setIsBusy(false);
                CallManager.getInstance().verifyCaptcha(fragment.getActivity(),
                        fragment.mPhoneEt.getText().toString().replaceAll(" ", ""));
            }
            fragment.mCountdownSeconds--;
            // The UI is updated through mHandler rather than here, because this runs on the timer
            // thread.
            Message message = new Message();
            message.what = MSG_REFRESH;
            fragment.mHandler.sendMessage(message);
        }
    }

    /**
     * Draws the countdown. While the count is above zero, the button shows it and both controls
     * are disabled. At zero or below, it hides the tips, restores the OK label, re-enables input,
     * cancels the task and clears the busy flag.
     */
    public static class MyUiHandler extends Handler {

        private WeakReference<EnterLocalPhoneFragment> mFragment;

        public MyUiHandler(EnterLocalPhoneFragment fragment) {
            this.mFragment = new WeakReference<EnterLocalPhoneFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            EnterLocalPhoneFragment fragment = mFragment.get();
            // Messages that arrive after the fragment is collected or detached are dropped.
            if (fragment == null || fragment.isDetached()) {
                return;
            }
            switch (msg.what) {
                case MSG_REFRESH:
                    if (fragment.mCountdownSeconds > 0) {
                        fragment.mOkBtn.setEnabled(false);
                        fragment.mPhoneEt.setEnabled(false);
                        // The re_send string is formatted with the current count, for example 42
                        // after the eighteenth tick.
                        fragment.mOkBtn.setText(GlobalData.app().getResources()
                                .getString(R.string.re_send,
                                        fragment.mCountdownSeconds));
                    } else {
                        fragment.mTipsTv.setVisibility(View.INVISIBLE);
                        fragment.mOkBtn.setText(R.string.ok);
                        fragment.mOkBtn.setEnabled(true);
                        fragment.mPhoneEt.setEnabled(true);
                        fragment.mWaitingJoinRoomTask.cancel();
                        CallManager.getInstance().setIsBusy(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Assigned in bindView from CallManager and used by acceptControl, MainUIHandler and
     * onDestroy.
     */
    private EngineAdapter mEngineAdapter;
    private RemoteControlAdapter mRemoteControlAdapter;
    private final MainUIHandler mUIHandler = new MainUIHandler(Looper.getMainLooper());

    /**
     * Forwards a size change as MSG_RECORDSIZECHANGED, with the width in arg1 and the height in
     * arg2, for handling on the main looper.
     */
    private RecordStatusObserver mRecordStatusObserver = new RecordStatusObserver() {
        @Override
        public void onRecordSizeChanged(int width, int height) {
            MiLog.i(TAG, "onRecordSizeChanged width=" + width + ", height=" + height);
            Message msg = new Message();
            msg.what = MSG_RECORDSIZECHANGED;
            msg.arg1 = width;
            msg.arg2 = height;
            mUIHandler.sendMessage(msg);
        }
    };

    private EngineStatusObserver mEngineStatusObserver = new EngineStatusObserver() {
        @Override
        public void onLocalJoined() {
            MiLog.i(TAG, "onLocalJoined");
            // The join is handled on the main looper by MainUIHandler.
            mUIHandler.sendEmptyMessage(MSG_LOCALJOINED);
        }

        @Override
        public void onRemoteConnectStatus(String userId, boolean isOn) {
            super.onRemoteConnectStatus(userId, isOn);
        }
    };

    private final SignalStatusObserver mSignalStatusObserver = new SignalStatusObserver() {
        @Override
        public void onCaptchaVerified() {
            MiLog.d(TAG, "onCaptchaVerified");
            // A verified captcha posts MSG_CAPTCHAVERIFIED to mUIHandler; a failed verification
            // does nothing here.
            mUIHandler.sendEmptyMessage(MSG_CAPTCHAVERIFIED);
        }

        @Override
        public void onCaptchaVerifyFailed(int errCode) {
        }


    };

    @Override
    public void finish() {
        // Does nothing without an activity. Otherwise it cancels the toast, hides the keyboard and
        // pops this page off the fragment stack.
        if (mActivity != null) {
            if (mToast != null) {
                mToast.cancel();
            }
            KeyboardUtils.hideKeyboard(mActivity);
            FragmentNaviUtils.popFragmentFromStack(mActivity);
        }
    }

    public static void openFragment(BaseActivity activity) {
        // Hides the calling activity's keyboard before adding a new instance of this fragment.
        KeyboardUtils.hideKeyboard(activity);
        FragmentNaviUtils.addFragment(activity, EnterLocalPhoneFragment.class);
    }

    @Override
    public String getPageName() {
        return "local_page";
    }

    /**
     * Called when the hardware back in pressed.
     *
     * @return true if you handled the event, or false to let the activity handle
     * it.
     */
    @Override
    public boolean onBackPressed() {
        // Back is consumed only while a call is connected, in which case the break-assistance
        // dialog is shown; otherwise the activity handles it.
        boolean handled = false;
        if (CallManager.getInstance().isConnected()) {
            CommonUtils.showBreakAssistanceDialog(getActivity(), false);
            handled = true;
        }
        return handled;
    }
}
