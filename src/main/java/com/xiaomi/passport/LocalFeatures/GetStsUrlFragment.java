/*
 * A login screen that reuses the QuickLoginFragment form and flow but replaces its three account
 * lookups with AccountHelper calls that fetch an STS URL instead of signing in. onViewCreated
 * reads the arguments: a result callback, a password to prefill and an optional notification URL.
 * It then starts the notification page if there is one, and moves the inherited stage forward.
 * Each lookup result ends in processLoginResult. There the auto-login URL goes back under
 * "sts_url", or a numbered error is reported through finishOnError, which also closes the host
 * activity. Captcha, step-2 and notification results keep the fragment open for another attempt.
 */
package com.xiaomi.passport.LocalFeatures;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.exception.IllegalDeviceException;
import com.xiaomi.passport.ui.QuickLoginFragment;
import com.xiaomi.passport.utils.AccountHelper;

import java.io.IOException;

public class GetStsUrlFragment extends QuickLoginFragment {
    /**
     * Read from the "local_feature_response" argument; it gets either the URL bundle or an error
     * code with text, and may be null, in which case outcomes are dropped but the activity still
     * closes.
     */
    private LocalFeaturesManagerResponse mLocalFeaturesManagerResponse;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        mLocalFeaturesManagerResponse = arguments.getParcelable("local_feature_response");

        String password = arguments.getString("password");
        String notificationUrl = arguments.getString("notification_url");

        // Hides the forgotten-password link and fills in the password passed by the caller, so the
        // user only has to supply what the server still asks for.
        mForgetPwdView.setVisibility(View.GONE);
        mPasswordView.setText(password);

        // mCaptchaUrl is inherited state; when it is non-empty the title becomes the captcha
        // prompt instead of the default.
        if(!TextUtils.isEmpty(mCaptchaUrl)) {
            mTitle = getString(R.string.passport_input_captcha_hint);
        }

        // The notification page is started before switchStage, so a pending notification is opened
        // as soon as the view exists.
        if(!TextUtils.isEmpty(notificationUrl)) { // To process notification
            startNotificationActivityForResult(notificationUrl);
        }
        switchStage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected AccountInfo getAccountInfoByPassword(String userId, String password, String captcha, String captchaIc, String serviceId) throws IOException, InvalidResponseException, NeedVerificationException, AuthenticationFailureException, IllegalDeviceException, NeedCaptchaException, InvalidCredentialException, AccessDeniedException, InvalidUserNameException, NeedNotificationException {
        return AccountHelper.getStsUrlByPassword(userId, password, serviceId, captcha, captchaIc);
    }

    @Override
    protected AccountInfo getAccountInfoByStep2(String userId, String code, MetaLoginData metaLoginData, boolean dontTrustThisDevice, String step1Token, String serviceId) throws InvalidResponseException, IOException, IllegalDeviceException, InvalidCredentialException, NeedVerificationException, AccessDeniedException, InvalidUserNameException, AuthenticationFailureException {
        // Arguments pass through in the same order as received.
        return AccountHelper.getStsUrlByStep2(userId, code, metaLoginData, dontTrustThisDevice, step1Token, serviceId);
    }

    @Override
    protected AccountInfo getAccountInfoByPassToken(String userId, String passToken, String serviceId) throws InvalidCredentialException, IllegalDeviceException, IOException, NeedNotificationException, InvalidResponseException, AccessDeniedException, InvalidUserNameException, AuthenticationFailureException {
       return AccountHelper.getStsUrlByPassToken(userId, passToken, serviceId);
    }

    @Override
    protected void processLoginResult(LoginResult loginResult) {
        // A missing result is reported with code 5, then the activity closes.
        if (loginResult == null) {
            finishOnError(5, "loginResult is null");
            return;
        }
        AccountInfo accountInfo = loginResult.getAccountInfo();
        // Success needs both account info and a callback; the auto-login URL of the account is
        // what the caller receives as "sts_url".
        if (accountInfo != null&& mLocalFeaturesManagerResponse != null) {
            Bundle result = new Bundle();
            result.putString("sts_url", accountInfo.getAutoLoginUrl());
            mLocalFeaturesManagerResponse.onResult(result);
            getActivity().finish();
        } else {
            // Codes 1, 2, 3, 7, 9 and 10 are forwarded with the same number, 4 is forwarded as 5,
            // and 5, 6 and 8 keep the screen open; a code with no case here does nothing and
            // leaves the activity open.
            switch(loginResult.getError()) {
                case 1:
                    finishOnError(1, getString(R.string.passport_bad_authentication));
                    break;
                case 2:
                    finishOnError(2, getString(R.string.passport_error_network));
                    break;
                case 3:
                    finishOnError(3, getString(R.string.passport_error_server));
                    break;
                case 4:
                    finishOnError(5, getString(R.string.passport_access_denied));
                    break;
                case 5:
                    applyCaptchaUrl(loginResult.getCaptchaUrl());
                    break;
                case 6:
                    // Without a step-1 token the entered code is treated as wrong and an error is
                    // shown on the code field; the break exits the switch.
                    if(loginResult.getStep1Token()==null){
                        mVCodeView.setError(getString(R.string.passport_wrong_vcode));
                        break;
                    }
                    // Stores the step-2 token and metadata in inherited fields before switchStage,
                    // so the next stage has them.
                    mStep1Token = loginResult.getStep1Token();
                    mMetaLoginDataStep2 = loginResult.getMetaLoginDataStep2();
                    switchStage();
                    break;
                case 7:
                    finishOnError(7, getString(R.string.passport_error_user_name));
                    break;
                case 8:
                    startNotificationActivityForResult(loginResult.getNotificationUrl());
                    break;
                case 9:
                    finishOnError(9, getString(R.string.passport_error_device_id));
                    break;
                case 10:
                    finishOnError(10, getString(R.string.passport_error_ssl_hand_shake));
                    break;
            }
        }
    }

    /**
     * Reports to the callback only if one was supplied, but finishes the activity in every case.
     */
    private void finishOnError(int error, String description) {
        if (mLocalFeaturesManagerResponse != null) {
            mLocalFeaturesManagerResponse.onError(error, description);
        }
        getActivity().finish();
    }
}
