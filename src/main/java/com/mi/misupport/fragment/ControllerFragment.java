/*
 * Runs the controlling side of a remote-assistance session: it shows the other phone's video
 * stream, sizes the video area from the screen width, and turns button presses into remote
 * commands. Engine callbacks arrive through an observer and are re-posted to MainUIHandler on the
 * main looper. That handler attaches the video, reveals the controls and, once the stream arrives,
 * gives the gesture adapter to the video view. Button clicks post message codes to
 * RemoteControlHandler, which forwards them to the remote control adapter only after that adapter
 * has been fetched. The observer and the call-life listener are registered in onCreate and removed
 * in onDestroy.
 */
package com.mi.misupport.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.engine.EngineAdapter;
import com.mi.misupport.engine.EngineStatusObserver;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.remote.RemoteControlAdapter;
import com.mi.misupport.remote.view.RemoteVideoView;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.DisplayUtils;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.StatisticUtils;

public class ControllerFragment extends BaseFragment {
    private static final String TAG = "ControllerFragment";
    public static final int REQUEST_CODE = GlobalData.getRequestCode();

    /**
     * Command codes for RemoteControlHandler. MSG_POWER also reaches MainUIHandler, where it hangs
     * up the call instead of pressing the remote power key.
     */
    private static final int MSG_VOLUME_UP = 1;
    private static final int MSG_VOLUME_DOWN = 2;
    private static final int MSG_POWER = 3;
    private static final int MSG_DOODLE = 4;
    private static final int MSG_QUALITY_UP = 5;
    private static final int MSG_QUALITY_DOWN = 6;
    private static final int MSG_MENU = 7;
    private static final int MSG_MENU_LONGPRESS = 8;
    private static final int MSG_HOME = 9;
    private static final int MSG_BACK = 10;
    private static final int MSG_MUTE_AUDIO = 11;
    private static final int MSG_HOME_LONGPRESS = 12;

    /**
     * Event codes for MainUIHandler. They reuse the values of the command codes above, so they
     * must only be sent to MainUIHandler; value 3 is left free because MainUIHandler also handles
     * MSG_POWER.
     */
    private static final int MSG_REMOTEVIDEOSTREAMCREATED = 1;
    private static final int MSG_REMOTEVIDEOSTREAMARRIVED = 2;
    private static final int MSG_LOCALLEAVED = 4;
    private static final int MSG_REMOTECONNECTSTATUS = 5;

    /**
     * Bundle key that carries the user id from the engine callback to MainUIHandler.
     */
    private static final String KEY_USERID = "userId";

    // state area
    @Bind(R.id.remote_status_bar)
    View mStatusBar;
    // remote video view
    @Bind(R.id.remote_video_view)
    RelativeLayout mRemoteVideoView;
    /**
     * Container for the video; bindView sets its height to the computed video height and leaves
     * its width alone.
     */
    @Bind(R.id.remote_view_con)
    RelativeLayout mRemoteViewCon;
    /**
     * Side column of controls; bindView subtracts its layout width from the screen width to size
     * the video, then sets its height to the video height.
     */
    @Bind(R.id.extra_control_area)
    RelativeLayout mExtraCArea;

    @Bind(R.id.remote_sharing_key_menu)
    View mPhoneMenu;
    @Bind(R.id.remote_sharing_key_home)
    View mPhoneHome;
    @Bind(R.id.remote_sharing_key_back)
    View mPhoneBack;

    // 当前控制名字
    @Bind(R.id.ctrl_name_tv)
    TextView mCtrlNameTv;
    @Bind(R.id.ctrl_status_tv)
    TextView mCtrlStatusTv;
    /**
     * Volume controls, hidden together with the power, doodle and mute icons until the remote
     * stream arrives.
     */
    @Bind(R.id.control_vol_con)
    FrameLayout mControlVolLayout;
    @Bind(R.id.extra_control_power)
    ImageView mControlPowerIv;
    @Bind(R.id.extra_control_doodle)
    ImageView mGraffitiIv;
    @Bind(R.id.extra_control_mute)
    ImageView mControlMuteIv;

    private EngineAdapter mEngineAdapter;
    private boolean mResumeFlag = false;
    /**
     * Toggled by the click handlers; RemoteControlHandler reads these flags when it handles the
     * message, not when the message is sent.
     */
    private boolean mIsDoodleOn = false;
    private boolean mIsMute = false;
    /**
     * Set once the remote stream arrives; until then, a remote disconnect does not hang up the
     * call.
     */
    private boolean mIsRemoteArrived = false;
    /**
     * Bound to the main looper, so view updates triggered by engine callbacks run on the main
     * thread whatever thread the engine calls from.
     */
    private final MainUIHandler mUIHandler = new MainUIHandler(Looper.getMainLooper());
    /**
     * Null until the stream arrives; RemoteControlHandler drops every command while it is null.
     */
    private RemoteControlAdapter mRemoteControlAdapter;

    /**
     * Computed in bindView and zero before that; MainUIHandler falls back to a fixed size while
     * either is zero.
     */
    int remoteVideoVH;
    int remoteVideoVW;


    private final CallManager.CallLifeListener mCallLifeListener = new CallManager.CallLifeListener() {
        @Override
        public void onCallEnded() {
            MiLog.d(TAG, "onCallEnded()");
            // When the fragment is not resumed, the end of the call shows no toast and does not
            // pop the fragment.
            if (isResumed()) {
                Toast.makeText(GlobalData.app(), R.string.call_ended,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    private EngineStatusObserver mEngineStatusObserver = new EngineStatusObserver() {
        @Override
        public void onRemoteVideoStreamCreated(String userId) {
            MiLog.d(TAG, "onRemoteVideoStreamCreated userId=" + userId);
            // The user id travels in the message's bundle, because the handler processes the
            // message later and cannot see the callback's arguments.
            Message msg = new Message();
            msg.what = MSG_REMOTEVIDEOSTREAMCREATED;
            Bundle bundle = new Bundle();
            bundle.putString(KEY_USERID, userId);
            msg.setData(bundle);
            mUIHandler.sendMessage(msg);
        }

        @Override
        public void onRemoteVideoStreamArrived() {
            MiLog.w(TAG, "onRemoteVideoStreamArrived()");
            mUIHandler.sendEmptyMessage(MSG_REMOTEVIDEOSTREAMARRIVED);
        }

        @Override
        public void onLocalLeaved() {
            super.onLocalLeaved();
            MiLog.d(TAG, "onLocalLeaved() hangUpCall");
            mUIHandler.sendEmptyMessage(MSG_POWER);
        }

        @Override
        public void onRemoteConnectStatus(String userId, boolean isOn) {
            super.onRemoteConnectStatus(userId, isOn);
            MiLog.d(TAG, "onRemoteConnectStatus");
            // A disconnect reported before the stream arrived is ignored; after that, it hangs up
            // the call through MainUIHandler.
            if (!isOn && mIsRemoteArrived) {
                mUIHandler.sendEmptyMessage(MSG_POWER);
            }
        }
    };

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment.
     */
    private RemoteControlHandler mRemoteControlHandler = new RemoteControlHandler();


    @OnClick(R.id.control_vol_up)
    void volumeUp() {
        mRemoteControlHandler.sendEmptyMessage(MSG_VOLUME_UP);
    }

    @OnClick(R.id.control_vol_down)
    void volumeDown() {
        mRemoteControlHandler.sendEmptyMessage(MSG_VOLUME_DOWN);
    }

    @OnClick(R.id.extra_control_power)
    void power() {
        mRemoteControlHandler.sendEmptyMessage(MSG_POWER);
    }

    @OnClick(R.id.extra_control_mute)
    void muteAudio() {
        // The icon shows the action now available, so a muted state shows the unmute drawable. The
        // flag is flipped before the message is posted so the handler sends the new state.
        mIsMute = !mIsMute;
        if (mIsMute) {
            mControlMuteIv.setImageResource(R.drawable.ctrl_unmute);
        } else {
            mControlMuteIv.setImageResource(R.drawable.ctrl_mute);
        }
        // Mutes or unmutes audio locally through CallManager, then tells the remote side through
        // the posted command.
        CallManager.getInstance().muteUnMuteAudio(mIsMute);
        mRemoteControlHandler.sendEmptyMessage(MSG_MUTE_AUDIO);
    }

    @OnClick(R.id.extra_control_doodle)
    void doodle() {
        // Like mute: the flag is toggled and the icon updated first, then performDoodle receives
        // the new state.
        mIsDoodleOn = !mIsDoodleOn;
        if (mIsDoodleOn) {
            mGraffitiIv.setImageResource(R.drawable.ctrl_graffiti_checked);
        } else {
            mGraffitiIv.setImageResource(R.drawable.ctrl_graffiti);
        }
        mRemoteControlHandler.sendEmptyMessage(MSG_DOODLE);
    }

    @OnClick(R.id.extra_control_clarify)
    void qualityUp() {
        mRemoteControlHandler.sendEmptyMessage(MSG_QUALITY_UP);
    }

    @OnClick(R.id.control_clarify_down)
    void qualityDown() {
        mRemoteControlHandler.sendEmptyMessage(MSG_QUALITY_DOWN);
    }

    @OnClick(R.id.extra_control_pause)
    void resumeOrPause() {
        // Only flips mResumeFlag; no message is posted.
        mResumeFlag = !mResumeFlag;
    }

    /**
     * 结束远程控制
     */
    @OnClick(R.id.extra_control_end)
    void stop() {
        // Does not end the session directly; the end control opens the same break-assistance
        // dialog as the back key, then records a click statistic.
        CommonUtils.showBreakAssistanceDialog(getActivity(), false);
        StatisticUtils.recordCountEvent("category_click", "count_btn_click_controller_close");
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MiLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The observer and listener added here must stay registered until onDestroy removes them,
        // or callbacks would reach a dead fragment.
        mEngineAdapter = CallManager.getInstance().getEngineAdapter();
        mEngineAdapter.addEngineStatusObserver(mEngineStatusObserver);
        CallManager.getInstance().registerCallLifeListener(mCallLifeListener);
    }

    private void initCtrlStatus() {
        MiLog.d(TAG, "initView");
        String phoneNumber = UserAccountManager.getInstance().getToPhoneNumber();
        // With no target phone number the fragment closes itself. bindView still continues its
        // sizing after this return.
        if ( TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }
        String showName = CommonUtils.getContactNameFromPhoneBook(phoneNumber);
        // Shows the contact name if the phone book has one, otherwise the raw number.
        mCtrlNameTv.setText(TextUtils.isEmpty(showName) ? phoneNumber : showName);
        mCtrlStatusTv.setText(R.string.control_connecting);
    }

    /**
     * status is a View visibility constant, applied to the volume layout and the power, doodle and
     * mute icons alike.
     */
    private void setControlBtnStatus(int status) {
        mControlVolLayout.setVisibility(status);
        mControlPowerIv.setVisibility(status);
        mGraffitiIv.setVisibility(status);
        mControlMuteIv.setVisibility(status);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        MiLog.d(TAG, "createView");
        return inflater.inflate(R.layout.controller_fragment, container, false);
    }

    @Override
    protected void bindView() {
        MiLog.d(TAG, "bindView");

        // Controls start hidden; MSG_REMOTEVIDEOSTREAMARRIVED makes them visible.
        setControlBtnStatus(View.GONE);
        initCtrlStatus();

        RelativeLayout.LayoutParams extraCAreaLp = (RelativeLayout.LayoutParams) mExtraCArea.getLayoutParams();
        // Video width is the screen width minus the control column, and height keeps a 9:16
        // portrait ratio. Example: a screen 1080 wide with a 180 column gives 900, and 900 * 16 /
        // 9 = 1600; multiplying before dividing keeps the integer result exact.
        remoteVideoVW = DisplayUtils.getScreenWidth() - extraCAreaLp.width;
        remoteVideoVH = remoteVideoVW * 16 /9;

        MiLog.d(TAG, "remoteViewW=" + remoteVideoVW + " remoteViewH=" + remoteVideoVH + " extraCAreaW=" + extraCAreaLp.width);
        RelativeLayout.LayoutParams remoteConLp = (RelativeLayout.LayoutParams) mRemoteViewCon.getLayoutParams();
        MiLog.d(TAG, "remoteViewConW=" + remoteConLp.width + " remoteViewConH=" + remoteConLp.height);
        // Container, control column and video view all take the same height, so the video and the
        // controls line up.
        remoteConLp.height = remoteVideoVH;

        mRemoteViewCon.setLayoutParams(remoteConLp);
        mRemoteViewCon.requestLayout();

        extraCAreaLp.height = remoteVideoVH;
        mExtraCArea.setLayoutParams(extraCAreaLp);
        mExtraCArea.requestLayout();

        RelativeLayout.LayoutParams remoteVideoVLp = (RelativeLayout.LayoutParams) mRemoteVideoView.getLayoutParams();
        remoteVideoVLp.width = remoteVideoVW;
        remoteVideoVLp.height = remoteVideoVH;
        mRemoteVideoView.setLayoutParams(remoteVideoVLp);
        mRemoteVideoView.requestLayout();

        RelativeLayout.LayoutParams statusBarVLp = (RelativeLayout.LayoutParams) mStatusBar.getLayoutParams();
        // The spacer view takes the system status bar height, so content starts below it.
        statusBarVLp.height = DisplayUtils.getStatusBarHeight(getActivity());
        mStatusBar.setLayoutParams(statusBarVLp);
        mStatusBar.requestLayout();

        // The phone keys get plain listeners here rather than debounced ones, so every tap is
        // sent.
        mPhoneMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemoteControlHandler.sendEmptyMessage(MSG_MENU);
            }
        });
        mPhoneMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mRemoteControlHandler.sendEmptyMessage(MSG_MENU_LONGPRESS);
                // Returning true consumes the long press, so no click, and no MSG_MENU, follows
                // it.
                return true;
            }
        });
        mPhoneHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemoteControlHandler.sendEmptyMessage(MSG_HOME);
            }
        });
        mPhoneHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mRemoteControlHandler.sendEmptyMessage(MSG_HOME_LONGPRESS);
                return true;
            }
        });
        mPhoneBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemoteControlHandler.sendEmptyMessage(MSG_BACK);
            }
        });
    }

    @Override
    public void onDestroy() {
        MiLog.d(TAG, "onDestroy()");
        super.onDestroy();
        // Drops queued engine events so none of them touches views after destruction, then undoes
        // the registrations made in onCreate.
        mUIHandler.removeCallbacksAndMessages(null);
        mEngineAdapter.removeEngineStatusObserver(mEngineStatusObserver);
        CallManager.getInstance().unRegisterCallLifeListener(mCallLifeListener);
    }

    @Override
    public void finish() {
        // Does nothing if the fragment is already detached.
        if (getActivity() != null) {
            MiLog.d(TAG, "finish()");
            FragmentNaviUtils.popFragmentFromStack(getActivity());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key; leaving goes through the dialog instead.
        CommonUtils.showBreakAssistanceDialog(getActivity(), false);
        return true;
    }

    public static void openFragment(BaseActivity activity) {
        // Adding a fragment to a destroyed activity is skipped silently.
        if (activity.isDestroyed()) {
            return;
        }
        FragmentNaviUtils.addFragment(activity, ControllerFragment.class);
    }

    @Override
    public String getPageName() {
        return "remote_controller_page";
    }

    public class MainUIHandler extends Handler {
        public MainUIHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REMOTEVIDEOSTREAMCREATED:
                    String userId = msg.getData().getString(KEY_USERID);
                    // Before bindView has run, the video is shown at a fixed 1080 * 3 / 4 = 810 by
                    // 1920 * 3 / 4 = 1440.
                    if (remoteVideoVH ==0 || remoteVideoVW ==0 ) {
                        mEngineAdapter.showVideoOfUid(mRemoteVideoView, userId, 1080 * 3 / 4, 1920 * 3 / 4, false);
                    } else {
                        mEngineAdapter.showVideoOfUid(mRemoteVideoView, userId, remoteVideoVW, remoteVideoVH, false);
                    }
                    break;
                case MSG_REMOTEVIDEOSTREAMARRIVED:
                    // On arrival: reveal the controls, update the status text, start audio, mark
                    // the stream as arrived, and hand the remote control adapter to the video view
                    // as its gesture interpreter. The adapter is fetched here, so commands only
                    // begin to work from this point.
                    setControlBtnStatus(View.VISIBLE);
                    mCtrlStatusTv.setText(R.string.controlling);
                    mEngineAdapter.startAudioDevice();
                    mIsRemoteArrived = true;
                    mRemoteControlAdapter = CallManager.getInstance().getRemoteControlAdapter();
                    ((RemoteVideoView)mRemoteVideoView).setGestureInterpreter(mRemoteControlAdapter);
                    break;
                case MSG_POWER:
                    // Reached from onLocalLeaved and from a remote disconnect. The power button
                    // posts MSG_POWER to RemoteControlHandler instead, which presses the remote
                    // power key.
                    CallManager.getInstance().hangUpCall();
                    break;
            }
        }
    }
    public class RemoteControlHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Commands sent before the stream arrived are consumed here and lost, not queued.
            if (mRemoteControlAdapter != null) {
                switch (msg.what) {
                    case MSG_VOLUME_UP:
                        // Volume and quality change by one step per press: +1 for up, -1 for down.
                        mRemoteControlAdapter.performVolumeChange(1);
                        break;
                    case MSG_VOLUME_DOWN:
                        mRemoteControlAdapter.performVolumeChange(-1);
                        break;
                    case MSG_POWER:
                        mRemoteControlAdapter.performClickPower();
                        break;
                    case MSG_DOODLE:
                        mRemoteControlAdapter.performDoodle(mIsDoodleOn);
                        break;
                    case MSG_QUALITY_UP:
                        mRemoteControlAdapter.performQualityChange(1);
                        break;
                    case MSG_QUALITY_DOWN:
                        mRemoteControlAdapter.performQualityChange(-1);
                        break;
                    case MSG_MENU:
                        mRemoteControlAdapter.performClickMenu();
                        break;
                    case MSG_MENU_LONGPRESS:
                        mRemoteControlAdapter.performLongPressMenu();
                        break;
                    case MSG_HOME:
                        mRemoteControlAdapter.performClickHome();
                        break;
                    case MSG_BACK:
                        mRemoteControlAdapter.performClickBack();
                        break;
                    case MSG_MUTE_AUDIO:
                        mRemoteControlAdapter.performClickMuteAudio(mIsMute);
                        break;
                    case MSG_HOME_LONGPRESS:
                        mRemoteControlAdapter.performLongPressHome();
                        break;
                }
            }
        }
    }
}
