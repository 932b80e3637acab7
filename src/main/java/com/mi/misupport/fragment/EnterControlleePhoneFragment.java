/*
 * Screen where the user types a phone number, sends a captcha request for it through CallManager
 * and waits for the remote side to accept. A valid click on OK starts a WaitingJoinRoomTask on
 * mTimer, which counts mCountdownSeconds down once a second and posts MSG_REFRESH to MyUiHandler.
 * MyUiHandler keeps the input and button disabled until the count reaches zero.
 * mSignalStatusObserver posts MSG_ERR_LIMIT when the server reports the supporter limit, or opens
 * ControllerFragment once the remote side accepts during a call. CallManager's busy flag is
 * cleared when the countdown ends, on the limit error, on back, in finish and in onDestroyView.
 */
package com.mi.misupport.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.api.UserManager;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.ErrorCode;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.proto.SignalProto;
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EnterControlleePhoneFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    private static final String TAG = EnterControlleePhoneFragment.class.getSimpleName();
    /**
     * This is read once when the class loads, so every instance of this fragment returns the same
     * code from getRequestCode.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();
    /**
     * Message codes for MyUiHandler: MSG_REFRESH comes from each countdown tick and MSG_ERR_LIMIT
     * from the signal observer.
     */
    private static final int MSG_REFRESH = 1;
    private static final int MSG_ERR_LIMIT = 2;

    @Bind(R.id.title_bar) TitleBar mTitleBar;
    @Bind(R.id.phone_et) EditText mPhoneEt;
    @Bind(R.id.ok) TextView mOkBtn;
    @Bind(R.id.connecting_tips) TextView mConnectingTipsTv;
    @Bind(R.id.control_tips) TextView mControlTipsTv;
    private Toast mToast;
    /**
     * Seconds left before OK is enabled again. WaitingJoinRoomTask lowers it by one per tick.
     */
    private int mCountdownSeconds = 60; //seconds
    /**
     * Runs each WaitingJoinRoomTask on the timer's own background thread. After onDestroyView
     * cancels it, this Timer can no longer schedule tasks.
     */
    private Timer mTimer = new Timer();
    /**
     * Uses the looper of the thread that constructs the fragment, and holds the fragment only
     * weakly.
     */
    private final MyUiHandler mHandler = new MyUiHandler(this);
    /**
     * Bound to the main looper explicitly, so observer callbacks touch views on the UI thread
     * whatever thread they arrive on.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    private final SignalStatusObserver mSignalStatusObserver =
    new SignalStatusObserver() {
        @Override
        public void onCaptchaAssigned(String rsp) {
        }

        @Override
        public void onCaptchaAssignFailed(int error) {
            // Only the supporter-limit error is acted on. Any other failure code leaves the
            // countdown running until it ends by itself.
            if (error == ErrorCode.CODE_ERROR_CONTROL_UPTO_LIMIT){
                Message msg = new Message();
                msg.what = MSG_ERR_LIMIT;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onRemoteAcceptCall(final String remoteId) {
            // The call check runs on the main thread when the runnable executes. If CallManager no
            // longer reports a call by then, the acceptance is ignored.
            mUIHandler.post(new Runnable() {
                public void run() {
                    if (CallManager.getInstance().isUnderCall()) {
                        MiLog.d(TAG, "onRemoteAcceptCall remoteId=" + remoteId);

                        //从观察者列表删除自己
                        SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver);

                        //UI动作，隐藏键盘
                        KeyboardUtils.hideSoftInput(mActivity);

                        //取消倒计时
                        cancelWaitingJoinRoomTask();

                        //CallManager状态
                        CallManager.getInstance().setConnected(true);

                        //打开新的Fragment
                        ControllerFragment.openFragment((BaseActivity) mActivity);
                    }
                }
            });
        }
    };

    @Override
    @OnClick(R.id.ok)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok: {
                // Spaces are removed before validation, so a field showing "123 4567 8901" is
                // checked and stored as "12345678901".
                String phoneNum = mPhoneEt.getText().toString().replaceAll(" ","");
                if (PhoneNumUtils.checkPhoneNum(phoneNum, mToast)){
                    StatisticUtils.recordCountEvent("category_click",
                            "count_btn_click_controller_ok");
                    // The count is reset because an earlier run may have left it at zero. With a
                    // delay of 0 the first tick fires at once, lowering 60 to 59, so the button
                    // shows 59 right away.
                    mCountdownSeconds = 60;
                    // A new task is needed on every click, because a TimerTask that has run or
                    // been cancelled cannot be scheduled again.
                    mWaitingJoinRoomTask = new WaitingJoinRoomTask(this);
                    mTimer.schedule(mWaitingJoinRoomTask, 0, 1000);
                    UserAccountManager.getInstance().setToPhoneNumber(phoneNum);
                    CallManager.getInstance().requestCaptcha(mActivity, phoneNum);
                    // Hides the supporter-limit tip and shows the connecting tip while the request
                    // is pending.
                    setTipsStatus(View.GONE, View.VISIBLE);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    @OnTextChanged(value = R.id.phone_et, callback = OnTextChanged.Callback.BEFORE_TEXT_CHANGED)
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    @OnTextChanged(R.id.phone_et)
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        CommonUtils.phoneNumTextChanged(mPhoneEt, s, start, before);
    }

    @Override
    @OnTextChanged(value = R.id.phone_et, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    public void afterTextChanged(Editable s) {
        // Runs after every edit. When no activity is attached, the network is treated as absent
        // for the button and field state.
        CommonUtils.setBtnEditNetworkStatus(mOkBtn, mPhoneEt, mActivity != null && NetworkUtils.hasNetwork(mActivity));
    }

    @Override
    public void onNetworkConnected(){
        super.onNetworkConnected();
        CommonUtils.setBtnEditNetworkStatus(mOkBtn, mPhoneEt, true);
    }

    @Override
    public void onNetworkDisConnected(){
        super.onNetworkDisConnected();
        CommonUtils.setBtnEditNetworkStatus(mOkBtn, mPhoneEt, false);

        // Losing the network shows the control tip again and hides the connecting tip, the reverse
        // of what a successful click on OK sets.
        setTipsStatus(View.VISIBLE, View.GONE);
    }



    /**
     * The first argument sets the control tip and the second sets the connecting tip.
     */
    private void setTipsStatus(int controlStatus, int connetingStatus){
        mControlTipsTv.setVisibility(controlStatus);
        mConnectingTipsTv.setVisibility(connetingStatus);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.enter_controllee_fragment, container, false);
        // The net error view is set up only when an activity is attached, because setupViews
        // receives mActivity.
        if (mActivity != null) {
            mNetError = new NetErrorView();
            mNetError.setupViews(mActivity, view.findViewById(R.id.net_error_layout_stub));
        }
        return view;
    }

    @Override
    protected void bindView() {
        MiLog.d(TAG, "bindView");

        // Supporter data is requested only when an account exists. Otherwise the tips keep the
        // state they have in the layout.
        if (UserAccountManager.getInstance().hasAccount()) {
            getSupportorsFromServer();
        }

        mTitleBar.setBackTitle(R.string.provide_assistance);
        // The back icon calls finish, not onBackPressed, so finish clears the busy flag and pops
        // this fragment.
        mTitleBar.getBackIv().setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }
        );

        //监听信令服务器
        SignalManager.getInstance().addSignalStatusObserver(mSignalStatusObserver);

        /**
         * 打开页面请求获焦并弹出键盘
         */
        mPhoneEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(CommonUtils.PHONE_NUM_EDITTEXT_LENGTH) });
        mPhoneEt.setFocusable(true);
        mPhoneEt.setFocusableInTouchMode(true);
        mPhoneEt.requestFocus();
        // The keyboard is requested 300 ms after focus, on its own one-off timer separate from
        // mTimer, whose thread ends after the task. The null check makes it do nothing once unbind
        // has cleared mPhoneEt.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mPhoneEt != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) mPhoneEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mPhoneEt, 0);
                }
                timer.cancel();
            }
        }, 300);
    }

    /**
     * 支持者数量接近上限时显示剩余名额提示
     */
    private void setTipsTv(EnterControlleePhoneFragment fragment){
        UserAccountManager userAccountManager = UserAccountManager.getInstance();
        // Shows the remaining-slots tip once the list is within two of the limit. With a limit of
        // 10, 8 numbers meets 8 >= 10 - 2 and the tip is shown. With 7 numbers the connecting tip
        // becomes INVISIBLE and the control tip is left as it was.
        if ((userAccountManager.getPhoneList() != null)
                && (userAccountManager.getPhoneList().size() >= userAccountManager.getMaxSupporters() - 2)) {
            // The plural form is chosen by the limit, not by the slots left. The string is
            // formatted with the limit first and then the remaining count, for example 10 and 2.
            fragment.mControlTipsTv.setText(GlobalData.app().getResources().getQuantityString(R.plurals.control_tips,
                    userAccountManager.getMaxSupporters(), userAccountManager.getMaxSupporters(),
                    userAccountManager.getMaxSupporters() - userAccountManager.getPhoneList().size()));
            fragment.mControlTipsTv.setVisibility(View.VISIBLE);
            fragment.mConnectingTipsTv.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the connecting tip's space in the layout.
            fragment.mConnectingTipsTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A countdown tick that runs on mTimer's thread: it lowers the count there and leaves all view
     * changes to MyUiHandler.
     */
    public static class WaitingJoinRoomTask extends TimerTask {
        private WeakReference<EnterControlleePhoneFragment> mFragment;

        public WaitingJoinRoomTask(EnterControlleePhoneFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void run() {
            EnterControlleePhoneFragment fragment = mFragment.get();
            fragment.mCountdownSeconds--;
            Message message = new Message();
            message.what = MSG_REFRESH;
            fragment.mHandler.sendMessage(message);
        }
    }

    /**
     * Applies countdown and limit-error messages to the fragment's views. The weak reference means
     * queued messages do not keep the fragment reachable, and onDestroyView empties the queue.
     */
    public static class MyUiHandler extends Handler {
        private WeakReference<EnterControlleePhoneFragment> mFragment;

        public MyUiHandler(EnterControlleePhoneFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            EnterControlleePhoneFragment fragment = mFragment.get();
            switch (msg.what) {
                case MSG_REFRESH:
                    // While seconds remain, both controls stay disabled and the button shows the
                    // count through re_send. Tick k, fired k - 1 seconds after the click, leaves
                    // 60 - k, so the 60th tick reaches 0 about 59 seconds in. At that point the
                    // controls are re-enabled and the task is cancelled so no more ticks come.
                    if (fragment.mCountdownSeconds > 0) {
                        fragment.mOkBtn.setEnabled(false);
                        fragment.mPhoneEt.setEnabled(false);
                        fragment.mOkBtn.setText(GlobalData.app().getResources().getString(
                                R.string.re_send, fragment.mCountdownSeconds));
                    } else {
                        fragment.mOkBtn.setEnabled(true);
                        fragment.mPhoneEt.setEnabled(true);
                        fragment.setTipsTv(fragment);
                        fragment.mOkBtn.setText(R.string.ok);

                        //取消Task，Busy状态设置为空闲
                        fragment.mWaitingJoinRoomTask.cancel();
                        CallManager.getInstance().setIsBusy(false);
                    }
                    break;
                // Performs the same reset as the countdown reaching zero, but early, because the
                // server refused the request. It also shows a toast built from the application
                // context.
                case MSG_ERR_LIMIT:{
                    fragment.mOkBtn.setEnabled(true);
                    fragment.mPhoneEt.setEnabled(true);
                    fragment.setTipsTv(fragment);
                    fragment.mOkBtn.setText(R.string.ok);

                    //取消Task，Busy状态设置为空闲
                    fragment.mWaitingJoinRoomTask.cancel();
                    CallManager.getInstance().setIsBusy(false);

                    Toast.makeText(GlobalData.app(), R.string.control_up_to_limit, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer drops the pending countdown task and stops its thread.
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null); //解除所有Handler中的消息
        CallManager.getInstance().setIsBusy(false); //释放占线状态
        SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver); //释放对信令服务器的监听
        SignalManager.getInstance().sendCancelCall(); //告诉信令服务器我放弃本次Call
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     *释放占线状态
     */
    @Override
    public boolean onBackPressed(){
        MiLog.d(TAG, "onBackPressed");
        CallManager.getInstance().setIsBusy(false);
        KeyboardUtils.hideKeyboard(mActivity);

        return super.onBackPressed();
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public void finish() {
        // With no activity attached, finish does nothing: neither the busy flag nor the back stack
        // is touched.
        if (mActivity != null) {
            // 如果本次拨打未成功。需要释放占线状态
            CallManager.getInstance().setIsBusy(false);
            KeyboardUtils.hideKeyboard(mActivity);
            FragmentNaviUtils.popFragmentFromStack(mActivity);
        }
    }

    public static void openFragment(BaseActivity activity) {
        // The caller's keyboard is hidden before this fragment is added. bindView later requests
        // it again for the phone field.
        KeyboardUtils.hideKeyboard(activity);
        FragmentNaviUtils.addFragment(activity, EnterControlleePhoneFragment.class);
    }

    @Override
    public String getPageName() {
        return "controller_page";
    }

    /**
     *出错则不断重试，直到取得数据
     */
    private void getSupportorsFromServer() {
        Observable.create(new Observable.OnSubscribe<Boolean>(){
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // The lookup runs on the io scheduler and results are delivered on the main
                // thread. A null reply and a non-success code both end in onError.
                SignalProto.SupportedUserRsp rsp = UserManager.getSupportedUserRsp();
                if(rsp == null) {
                    subscriber.onError(new Exception(GlobalData.app().getString(R.string.send_failed_server_not_response)));
                } else if(rsp.getErrorCode() == ErrorCode.CODE_SUCCESS) {
                    MiLog.d(TAG, "rsp =" + rsp.toString());
                    ArrayList<String> supportList = new ArrayList<>();
                    // The numbers are copied into a new list before being stored, together with
                    // the limit, ahead of onNext and onCompleted, so setTipsTv reads the new
                    // values.
                    supportList.addAll(rsp.getPhonesList());
                    UserAccountManager.getInstance().setPhoneList(supportList);
                    UserAccountManager.getInstance().setMaxSupporters(rsp.getSupportLimit());

                    // The emitted value carries no data; only completion matters to the
                    // subscriber.
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception(GlobalData.app().getString(R.string.get_err_msg)));
                }
            }

        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe
        ( new Subscriber<Boolean>(){
              @Override
              public void onCompleted() {
                  MiLog.d(TAG, "onCompleted");
                  // The tip is refreshed only while the fragment is visible, so a reply that
                  // arrives while it is hidden or after its view is gone changes no views.
                  if (isVisible()) {
                      setTipsTv(EnterControlleePhoneFragment.this);
                  }
              }

              @Override
              public void onError(Throwable e) {
                  // Each failure subscribes a fresh request straight away, with no delay between
                  // attempts.
                  MiLog.e(TAG, "onError msg=" + e.getMessage());
                  /**
                   * 这种情况是没有收到此接口数据，在初始情况下，不显示提示
                   * 提示有机会重设在网络通畅的情况下
                   */
                  getSupportorsFromServer();

              }

              @Override
              public void onNext(Boolean errorCode) {
                  MiLog.d(TAG, "onNext");
              }
          }
        );
    }

}
