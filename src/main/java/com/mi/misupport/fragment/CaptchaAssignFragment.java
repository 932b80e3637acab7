/*
 * Shows a screen that asks for a captcha for the phone number held by UserAccountManager and
 * displays the answer. bindView reads that number, then registers a SignalManager observer and
 * asks CallManager for the captcha. Observer results are posted to a main-looper Handler before
 * they touch views. The observer is removed on failure, when the remote side accepts (which opens
 * ControllerFragment), and in onDestroy. Leaving through back or finish hangs up the call.
 */
package com.mi.misupport.fragment;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.dao.User;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.signal.SignalManager;
import com.mi.misupport.signal.SignalStatusObserver;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.Network;
import com.mi.misupport.view.TitleBar;

public class CaptchaAssignFragment extends BaseFragment {

    private static final String TAG = CaptchaAssignFragment.class.getSimpleName();
    /**
     * Obtained once from GlobalData when the class loads, so every instance reports the same code
     * through getRequestCode.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();

    @Bind(R.id.title_bar)
    TitleBar mTitleBar;
    @Bind(R.id.captcha)
    EditText mCaptchaTv;

    private User mToUser;
    private String mToPhoneNumber;

    /**
     * Bound to the main looper so posted observer work runs on the UI thread; onDestroy clears
     * anything still queued.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    private final SignalStatusObserver mSignalStatusObserver = new SignalStatusObserver() {
        @Override
        public void onCaptchaAssigned(final String captcha) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.d(TAG, "onCaptchaAssigned");
                    mCaptchaTv.setText(captcha);
                }
            });
        }

        @Override
        public void onCaptchaAssignFailed(final int errCode) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.d(TAG, "onCaptchaAssignFailed errCode=" + errCode);
                    // The observer unregisters itself so this fragment gets no further signals
                    // after a failure, then shows the failure string in place of a captcha.
                    SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver);
                    mCaptchaTv.setText(R.string.request_captcha_failed);
                }
            });
        }

        @Override
        public void onRemoteAcceptCall(final String remoteId) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    MiLog.d(TAG, "onRemoteAcceptCall remoteId=" + remoteId);
                    SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver);
                    // Assumes the host activity is a BaseActivity; the observer is already
                    // removed, so a repeated accept cannot open the controller twice through this
                    // fragment.
                    ControllerFragment.openFragment((BaseActivity) getActivity());
                }
            });
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        MiLog.d(TAG, "createView");
        return inflater.inflate(R.layout.captcha_fragment, container, false);
    }

    @Override
    protected void bindView() {
        MiLog.d(TAG, "bindView");
        mTitleBar.setBackTitle(R.string.choose_helper);
        mTitleBar.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before startRemoteControlInvite, which sends mToPhoneNumber; reversing them
        // would request a captcha for a null number.
        initData();

        startRemoteControlInvite();
    }

    private void initData() {
        mToPhoneNumber = UserAccountManager.getInstance().getToPhoneNumber();
        MiLog.d(TAG, "mToPhoneNumber =" + mToPhoneNumber);
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    private void startRemoteControlInvite() {
        MiLog.d(TAG, "startRemoteControlInvite mToPhoneNumber =" + mToPhoneNumber);
        // Registering before the request means a quick reply still finds an observer.
        SignalManager.getInstance().addSignalStatusObserver(mSignalStatusObserver);
        CallManager.getInstance().requestCaptcha(getActivity(), mToPhoneNumber);
    }

    @Override
    public void finish() {
        MiLog.d(TAG, "finish");
        // Hangs up first, then pops this fragment off the activity's stack.
        CallManager.getInstance().hangUpCall();
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    @Override
    public void onDestroy() {
        MiLog.d(TAG, "onDestroy");
        super.onDestroy();
        // Drops queued runnables so none update views after destruction; the observer is also
        // removed here because it may still be registered if neither failure nor acceptance
        // arrived.
        mUIHandler.removeCallbacksAndMessages(null);
        SignalManager.getInstance().removeSignalStatusObserver(mSignalStatusObserver);
    }

    @Override
    public boolean onBackPressed() {
        MiLog.d(TAG, "onBackPressed");
        CallManager.getInstance().hangUpCall();
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the target number has been cleared while this screen was away, it closes instead of
        // showing a stale request.
        if ( UserAccountManager.getInstance().getToPhoneNumber() == null) {
            finish();
        }
    }

    public static void openFragment(BaseActivity activity) {
        // Missing Wi-Fi only produces a toast; the fragment is added either way.
        if(!Network.isWIFIConnected(activity)){
            MiLog.d(TAG, "wifi is disable");
            Toast.makeText(activity, R.string.WIFI_disabled,
                    Toast.LENGTH_SHORT).show();
        }
        FragmentNaviUtils.addFragment(
                activity,
                CaptchaAssignFragment.class);
    }

    public static void replaceFragment(BaseActivity activity) {
        FragmentNaviUtils.replaceFragment(
                activity,
                android.R.id.content,
                CaptchaAssignFragment.class, null, true, false, false);
    }
}
