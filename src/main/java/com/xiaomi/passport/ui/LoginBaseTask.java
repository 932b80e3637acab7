/*
 * Runs a login attempt off the main thread, wrapping a subclass-supplied credential check with a
 * progress dialog, outcome codes and statistics. onPreExecute shows a dialog whose dismissal
 * cancels the task. doInBackground calls getAccountInfo and turns its result or exception into a
 * LoginResult with a numeric code, an analytics event id and an optional failure counter.
 * Afterwards onPostExecute hands a non-null result to processLoginBaseResult, while onCancelled
 * only tears down the dialog. Subclasses supply the login call and the result handling, and may
 * set loginType, which is reported with each event.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.account.stat.AccountStatInterface;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.miui.analyticstracker.AnalyticsTracker;
import com.xiaomi.passport.PassportExternal;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.LoginResult;
import com.xiaomi.passport.exception.IllegalDeviceException;
import com.xiaomi.passport.utils.AnalyticsHelper;
import com.xiaomi.passport.utils.SysHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public abstract class LoginBaseTask extends AsyncTask<Void, Void, LoginResult> {
    /**
     * Analytics event id for the current attempt; reset to null at the start of each run, so an
     * attempt that records no outcome sends no event.
     */
    protected String mEventId;
    /**
     * Not assigned here; whatever a subclass stores is sent as the login_type value, which may be
     * null.
     */
    protected String loginType;
    protected String mUserId;
    private final String mServiceId;
    private SimpleDialogFragment mProgressDialog;
    private AnalyticsTracker mAnalyticsTracker;
    private Activity mActivity;
    private boolean mIsFindDeviceStatusOpen;
    private static final String TAG = LoginBaseTask.class.getSimpleName();

    public LoginBaseTask(Activity activity, String userId, String serviceId, AnalyticsTracker tracker) {
        this(activity, userId, serviceId, tracker, false);
    }

    public LoginBaseTask(Activity activity, String userId, String serviceId, AnalyticsTracker tracker, boolean isFindDeviceStatusOpen) {
        mActivity = activity;
        mUserId = userId;
        mServiceId = serviceId;
        mAnalyticsTracker = tracker;
        mIsFindDeviceStatusOpen = isFindDeviceStatusOpen;
    }

    @Override
    protected void onPreExecute() {
        // A missing or finishing activity cannot host the dialog, so the task cancels itself and
        // drops the activity reference instead.
        if (mActivity != null && !mActivity.isFinishing()) {
            mProgressDialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(2)
                    .setMessage(mActivity.getString(R.string.passport_checking_account)).create();
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the dialog, including by the user, cancels and interrupts the
                    // task, so onCancelled runs in place of onPostExecute.
                    cancel(true);
                }
            });
            mProgressDialog.show(mActivity.getFragmentManager(), "LoginProgress");
        } else {
            this.cancel(true);
            mActivity = null;
        }
    }

    @Override
    protected LoginResult doInBackground(Void... voids) {
        // Covers cancellation from onPreExecute: no login call is made, no stats are recorded and
        // null is returned.
        if (isCancelled()) {
            return null;
        }

        LoginResult loginResult;
        String statKey = null;
        boolean statFailed = false;
        mEventId = null;
        long startTime = System.currentTimeMillis();
        String exceptionName = null;
        try {
            AccountInfo accountInfo = this.getAccountInfo();
            // A late cancellation discards even a successful login: control falls through to the
            // code 3 result below with mEventId still null, so no event is tracked.
            if (accountInfo != null && !isCancelled()) {
                Log.i(TAG, "login success");
                mEventId = "v6_login_success";
                // Runs on the background thread and passes the activity to the find-device hook.
                if(PassportExternal.getPassportFindDeviceInterface() != null) {
                    PassportExternal.getPassportFindDeviceInterface().onLoginSuccess(mActivity, mIsFindDeviceStatusOpen);
                }
                loginResult = new LoginResult(accountInfo,
                        -1, mServiceId, mUserId, null);
                // Returning from inside try still runs the finally block, so the success event is
                // tracked too.
                return loginResult;
            }

            Log.w(TAG, "login failure, failed to get service token");
            loginResult = new LoginResult(null,
                        3, mServiceId, mUserId, null);
        } catch (InvalidCredentialException e) {
            Log.e(TAG, "invalid pwd", e);
            mEventId = "v6_login_err_pwd";
            statKey = "password_error";
            statFailed = true;
            exceptionName = e.getMessage();
            // InvalidCredentialException may contain captchaUrl
            String captchaUrl = e.getCaptchaUrl();
            if (captchaUrl != null) {
                mEventId = "v6_login_err_captcha";
            }
            loginResult = new LoginResult(null,
                    1, mServiceId, mUserId, null, captchaUrl, null, null);
        } catch (InvalidUserNameException e) {
            Log.e(TAG, "invalid username", e);
            statKey = "invalid_user_name";
            statFailed = true;
            mEventId = "v6_login_err_user_name";
            loginResult = new LoginResult(null,
                    7, mServiceId, mUserId, null, null, null, null);
        } catch (InvalidResponseException e) {
            Log.e(TAG, "invalid response", e);
            mEventId = "v6_login_err_invalid_response";
            statKey = "server_error";
            statFailed = true;
            exceptionName = e.getMessage();
            loginResult = new LoginResult(null,
                    3, mServiceId, mUserId, null);
        } catch (SSLHandshakeException e) {
            Log.e(TAG, "SSLHandshakeException exception", e);
            mEventId = "v6_login_err_ssl_handshake";
            statKey = "ssl_hand_shake_exception";
            statFailed = true;
            exceptionName = e.getMessage();
            loginResult = new LoginResult(null,
                    10, mServiceId, mUserId, null);
        } catch (IOException e) {
            Log.e(TAG, "io exception", e);
            mEventId = "v6_login_err_io";
            statKey = "network_error";
            statFailed = true;
            exceptionName = e.getMessage();
            loginResult = new LoginResult(null,
                    2, mServiceId, mUserId, null);
        } catch (AccessDeniedException e) {
            Log.e(TAG, "access denied", e);
            mEventId = "v6_login_err_forbidden";
            statKey = "access_denied";
            statFailed = true;
            exceptionName = e.getMessage();
            loginResult = new LoginResult(null,
                    4, mServiceId, mUserId, null);
        } catch (AuthenticationFailureException e) {
            Log.e(TAG, "auth failure", e);
            mEventId = "v6_login_err_auth";
            statKey = "authentication_failure";
            statFailed = true;
            loginResult = new LoginResult(null,
                    3, mServiceId, mUserId, null);
        } catch (NeedCaptchaException e) {
            Log.e(TAG, "need captcha or captcha wrong", e);
            statKey = "captcha_error";
            statFailed = true;
            String captchaUrl = e.getCaptchaUrl();
            mEventId = "v6_login_need_captcha";
            loginResult = new LoginResult(null,
                    5, mServiceId, mUserId, null, captchaUrl, null, null);
        } catch (NeedVerificationException e) {
            Log.e(TAG, "need verification", e);
            statKey = "need_step2";
            statFailed = true;

            // The step-one token and meta login data are kept so a second verification step can
            // continue this login.
            String step1Token = e.getStep1Token();
            MetaLoginData metaLoginDataStep2 = e.getMetaLoginData();

            mEventId = "v6_login_need_verification";
            loginResult = new LoginResult(null,
                    6, mServiceId, mUserId, null,
                    null, metaLoginDataStep2, step1Token);
        } catch (NeedNotificationException e) {
            Log.e(TAG, "need notification", e);
            // statFailed is not set, so this outcome is tracked as an event but not counted as a
            // login_failure.
            statKey = "need_notification";

            String notificationUrl = e.getNotificationUrl();
            mEventId = "v6_login_need_notification";
            loginResult = new LoginResult(null,
                    8, mServiceId, mUserId, null,
                    null, null, null, notificationUrl);
        } catch (IllegalDeviceException e) {
            Log.e(TAG, "IllegalDeviceException", e);
            mEventId = "v6_login_err_illegal_device";
            statKey = "illegal_device_id";
            statFailed = true;
            exceptionName = e.getMessage();
            // Built with the two-argument constructor, so no service or user id is attached.
            loginResult = new LoginResult(null, 9);
        } finally {
            // Counted only for outcomes flagged as failures; success, late cancellation and the
            // notification case are skipped.
            if (statFailed) {
                AccountStatInterface.getInstance().statCountEvent(
                        "login_failure", statKey);
            }

            // Skipped when no tracker was given or no event id was set, for example the
            // cancelled-after-login path.
            if (mEventId != null && mAnalyticsTracker != null) {
                Map<String, String> map = new HashMap<>();
                map.put("login_type", loginType);
                map.put("login_sid", mServiceId);
                // Elapsed time from just before getAccountInfo to here, e.g. started at 1000 ms
                // and ending at 1450 ms gives "450".
                map.put("login_response_time",
                        String.valueOf(System.currentTimeMillis() - startTime));
                map.put("login_connection_type", SysHelper.getCurrentConnectionType(mActivity));
                if (exceptionName != null) {
                    map.put("exception_info", exceptionName);
                }

                AnalyticsHelper.trackEvent(mAnalyticsTracker, mEventId, map);
            }
        }

        return loginResult;
    }

    /**
     * Performs the actual login; returning null is treated as a failure with code 3, and each
     * declared exception maps to its own code above.
     */
    protected abstract AccountInfo getAccountInfo() throws IOException, NeedCaptchaException,
            InvalidUserNameException, InvalidResponseException, AccessDeniedException,
            AuthenticationFailureException, InvalidCredentialException, NeedVerificationException, NeedNotificationException, IllegalDeviceException;

    @Override
    protected void onPostExecute(LoginResult loginResult) {
        // AsyncTask calls this only for tasks that were not cancelled; state loss is allowed
        // because the activity may already be saving its state.
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }
        // Results are handed on only to a live activity; otherwise the reference is dropped so the
        // finished task does not hold the activity.
        if (loginResult != null && mActivity != null && !mActivity.isFinishing()) {
            processLoginBaseResult(loginResult);
        } else {
            mActivity = null;
        }
    }

    @Override
    protected void onCancelled(LoginResult loginResult) {
        super.onCancelled(loginResult);
        // The dialog is dismissed only while its own host activity is alive; a null result here
        // means the login never ran or its outcome is ignored.
        if (mProgressDialog != null &&
                mProgressDialog.getActivity() != null &&
                !mProgressDialog.getActivity().isFinishing()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Receives every non-null outcome, success or failure, on the main thread, and only while the
     * activity is not finishing.
     */
    protected abstract void processLoginBaseResult(LoginResult loginResult);
}
