// Stand-in for the passport SDK's QuickLoginFragment: the sign-in screen for one account and
// service (arguments "user_id", "service_id", optional "captcha_url") that GetStsUrlFragment
// extends. Its views are built in code. Two stages: the password (with a captcha row once a
// captcha url is applied), then the step-2 code once mStep1Token is set. Each login runs as a
// LoginBaseTask whose result goes to processLoginResult. A notification page is started for a
// result (REQUEST_NOTIFICATION); when it ends OK, its "passToken" extra signs in.
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassport;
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
import com.xiaomi.miui.analyticstracker.AnalyticsTracker;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.exception.IllegalDeviceException;

import java.io.IOException;

public abstract class QuickLoginFragment extends Fragment {
    private static final int REQUEST_NOTIFICATION = 1;

    private String mUserId;
    private String mServiceId;
    protected String mTitle;
    protected String mCaptchaUrl;
    protected String mStep1Token;
    protected MetaLoginData mMetaLoginDataStep2;
    private TextView mTitleView;
    protected View mForgetPwdView;
    protected EditText mPasswordView;
    private View mCaptchaLayout;
    private EditText mCaptchaView;
    private ImageView mCaptchaImageView;
    protected EditText mVCodeView;
    private String mIck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mUserId = arguments.getString("user_id");
        mServiceId = arguments.getString("service_id");
        mCaptchaUrl = arguments.getString("captcha_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitleView = new TextView(context);
        TextView userView = new TextView(context);
        userView.setText(mUserId);
        mPasswordView = new EditText(context);
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // the forgot-password link: this stand-in has no page behind it
        mForgetPwdView = new TextView(context);
        LinearLayout captchaLayout = new LinearLayout(context);
        mCaptchaView = new EditText(context);
        mCaptchaImageView = new ImageView(context);
        captchaLayout.addView(mCaptchaView);
        captchaLayout.addView(mCaptchaImageView);
        mCaptchaLayout = captchaLayout;
        mVCodeView = new EditText(context);
        mVCodeView.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button loginButton = new Button(context);
        loginButton.setText(android.R.string.ok);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean captchaShown = mCaptchaLayout.getVisibility() == View.VISIBLE;
                startLogin(mPasswordView.getText().toString(),
                        captchaShown ? mCaptchaView.getText().toString() : null,
                        mVCodeView.getText().toString(), null);
            }
        });
        root.addView(mTitleView);
        root.addView(userView);
        root.addView(mPasswordView);
        root.addView(mForgetPwdView);
        root.addView(mCaptchaLayout);
        root.addView(mVCodeView);
        root.addView(loginButton);
        switchStage();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!TextUtils.isEmpty(mCaptchaUrl)) {
            applyCaptchaUrl(mCaptchaUrl);
        }
    }

    /**
     * Shows the title and the views of the current stage: the step-2 code once mStep1Token is
     * set, the password (and the captcha row when there is a captcha url) before.
     */
    protected void switchStage() {
        boolean step2 = mStep1Token != null;
        mTitleView.setText(mTitle);
        mPasswordView.setVisibility(step2 ? View.GONE : View.VISIBLE);
        mCaptchaLayout.setVisibility(!step2 && !TextUtils.isEmpty(mCaptchaUrl)
                ? View.VISIBLE : View.GONE);
        mVCodeView.setVisibility(step2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the captcha row and loads a new image; its ick goes with the next password login.
     */
    protected void applyCaptchaUrl(final String captchaUrl) {
        mCaptchaUrl = captchaUrl;
        mCaptchaView.setText(null);
        switchStage();
        if (TextUtils.isEmpty(captchaUrl)) {
            return;
        }
        new AsyncTask<Void, Void, Pair<Bitmap, String>>() {
            @Override
            protected Pair<Bitmap, String> doInBackground(Void... voids) {
                return XMPassport.getCaptchaImage(captchaUrl);
            }

            @Override
            protected void onPostExecute(Pair<Bitmap, String> image) {
                mCaptchaImageView.setImageBitmap(image.first);
                mIck = image.second;
            }
        }.execute();
    }

    protected void startNotificationActivityForResult(String notificationUrl) {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(notificationUrl)),
                REQUEST_NOTIFICATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTIFICATION && resultCode == Activity.RESULT_OK
                && data != null) {
            startLogin(null, null, null, data.getStringExtra("passToken"));
        }
    }

    /**
     * Signs in by pass token when one is given, else by the step-2 code in the step-2 stage,
     * else by password (with the captcha code and the last image's ick).
     */
    private void startLogin(final String password, final String captcha, final String vcode,
            final String passToken) {
        final String userId = mUserId;
        final String serviceId = mServiceId;
        final String ick = mIck;
        final String step1Token = mStep1Token;
        final MetaLoginData metaLoginData = mMetaLoginDataStep2;
        new LoginBaseTask(getActivity(), userId, serviceId, AnalyticsTracker.getInstance()) {
            @Override
            protected AccountInfo getAccountInfo() throws IOException, NeedCaptchaException,
                    InvalidUserNameException, InvalidResponseException, AccessDeniedException,
                    AuthenticationFailureException, InvalidCredentialException,
                    NeedVerificationException, NeedNotificationException,
                    IllegalDeviceException {
                if (passToken != null) {
                    loginType = "pass_token";
                    return getAccountInfoByPassToken(userId, passToken, serviceId);
                }
                if (step1Token != null) {
                    loginType = "step2";
                    return getAccountInfoByStep2(userId, vcode, metaLoginData, false, step1Token,
                            serviceId);
                }
                loginType = "password";
                return getAccountInfoByPassword(userId, password, captcha, ick, serviceId);
            }

            @Override
            protected void processLoginBaseResult(LoginResult loginResult) {
                processLoginResult(loginResult);
            }
        }.execute();
    }

    protected abstract AccountInfo getAccountInfoByPassword(String userId, String password,
            String captcha, String captchaIc, String serviceId) throws IOException,
            InvalidResponseException, NeedVerificationException, AuthenticationFailureException,
            IllegalDeviceException, NeedCaptchaException, InvalidCredentialException,
            AccessDeniedException, InvalidUserNameException, NeedNotificationException;

    protected abstract AccountInfo getAccountInfoByStep2(String userId, String code,
            MetaLoginData metaLoginData, boolean dontTrustThisDevice, String step1Token,
            String serviceId) throws InvalidResponseException, IOException,
            IllegalDeviceException, InvalidCredentialException, NeedVerificationException,
            AccessDeniedException, InvalidUserNameException, AuthenticationFailureException;

    protected abstract AccountInfo getAccountInfoByPassToken(String userId, String passToken,
            String serviceId) throws InvalidCredentialException, IllegalDeviceException,
            IOException, NeedNotificationException, InvalidResponseException,
            AccessDeniedException, InvalidUserNameException, AuthenticationFailureException;

    protected abstract void processLoginResult(LoginResult loginResult);
}
