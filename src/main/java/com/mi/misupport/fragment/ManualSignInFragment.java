/*
 * Lets the user sign in with an account name and password. login checks the form, then
 * startLoginTask runs the passport login on an IO thread for two service ids, stores both
 * resulting accounts, and turns each kind of failure into a message tag that a main-thread
 * observer maps to a toast, a captcha row, a second-step dialog or a notification page. Fields
 * carry state between rounds: the captcha URL and ick from one failure go into the next attempt,
 * the step-1 token and cached meta data feed the step-2 dialog, and the notification URL and saved
 * login content let onActivityResult resume the login from a returned location without the
 * password. Captcha images load through a single subscription that each refresh replaces and
 * onDestroyView cancels.
 */
package com.mi.misupport.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.dao.UserAccount;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.KeyboardUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.NetworkUtils;
import com.mi.misupport.utils.PassportUtils;
import com.mi.misupport.view.TitleBar;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ManualSignInFragment extends BaseFragment {

    public static final String TAG = ManualSignInFragment.class
            .getSimpleName();

    /**
     * Taken from GlobalData once, when the class loads, and returned by getRequestCode.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();
    /**
     * These views are filled in by the generated binder when the view is bound and set to null on
     * unbind.
     */
    @Bind(R.id.title_bar) TitleBar mTitleBar;
    @Bind(R.id.my_account) AutoCompleteTextView mAccount;
    @Bind(R.id.my_password) EditText mPassword;
    @Bind(R.id.show_pwd_cb) CheckBox mShowPwdBtn;
    @Bind(R.id.verifyPictureCodeLayout) RelativeLayout mVerifyPictureCodeLayout;
    @Bind(R.id.inputPictureCode) EditText mInputPictureCode;
    @Bind(R.id.pictureCode) ImageView mPictureCode;

    /**
     * Captured when the user taps login and reused by the step-2 and resumed logins.
     */
    private String mUserName;
    /**
     * Read only while the captcha row is visible; otherwise it keeps its last value, which is null
     * before any captcha has been shown.
     */
    private String mCaptchaCode;
    private String mPassStr;

    /**
     * Set from NeedCaptchaException; the refresh button and showInputPictureCode do nothing while
     * it is empty.
     */
    private String mCaptchaUrl;
    /**
     * Set from NeedVerificationException and sent with the code by loginByStep2.
     */
    private String mStep1Token;
    private Subscription mDownloadingCaptchaSubscription;
    /**
     * Second element of the pair returned for the captcha image, sent with the next password
     * login.
     */
    private String mIck;
    /**
     * Set from NeedNotificationException; it is what parseLoginResult re-reads when the login
     * resumes.
     */
    private SimpleRequest.StringContent mLoginContent = null;
    /**
     * Passed to NotificationFragment under "notification_url".
     */
    private String mNotificationUrl;
    /**
     * Once this and mLoginContent are both set, the login that the notification page resumes
     * parses the saved response instead of sending the password again. A login by the user clears
     * it.
     */
    private String mServiceTokenLocation;
    /**
     * Each tag travels as the message of the Throwable sent to onError and is matched by the
     * switch there. LOGIN_FAILED has no case of its own, so it falls to the default toast.
     */
    private static final String LOGIN_NEED_NOTIFICATION = "login_need_notification";
    private static final String LOGIN_FAILED = "login_failed";
    private static final String LOGIN_TWO_STEP = "login_two_step";
    private static final String LOGIN_NEED_CAPTCHA = "login_capt_cha";
    private static final String LOGIN_WRONG_PWD = "login_wrong_pwd";
    private static final String LOGIN_NO_ACCOUNT = "login_no_account";

    /**
     * Changing the input type moves the cursor, so the selection start is saved first and restored
     * afterward. Both branches keep TYPE_CLASS_TEXT; only the password variation flips between
     * visible and masked.
     */
    @OnCheckedChanged(R.id.show_pwd_cb) void checkShowPwd(boolean isChecked) {
        int currentPos = mPassword.getSelectionStart();
        if (isChecked) {
            mPassword.setInputType(
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            mPassword.setInputType(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        mPassword.setSelection(currentPos);
    }

    /**
     * Checks run in this order: an empty account shows a toast and focuses the account box, an
     * empty password does the same for the password box, and no network only shows a toast. The
     * login task starts only when all three checks pass.
     */
    @OnClick(R.id.login) void login() {
        mUserName = mAccount.getText().toString();
        if (TextUtils.isEmpty(mUserName)) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.err_input_account_hint), Toast.LENGTH_SHORT)
                    .show();
            mAccount.requestFocus();
        } else {
            mPassStr = mPassword.getText().toString();
            if (TextUtils.isEmpty(mPassStr)) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.err_pls_input_pwd), Toast.LENGTH_SHORT)
                        .show();
                mPassword.requestFocus();
            } else if (!NetworkUtils.hasNetwork(GlobalData.app())) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT)
                        .show();
            } else {
                KeyboardUtils.hideSoftInput(getActivity());
                // A login by the user sends the entered password, not an earlier notification's
                // response.
                mServiceTokenLocation = null;
                mPassword.clearFocus();
                mAccount.clearFocus();

                // A captcha typed into a hidden row is not picked up. Once the row is visible, its
                // text replaces any earlier code.
                if (mVerifyPictureCodeLayout.getVisibility() == View.VISIBLE) {
                    mCaptchaCode = mInputPictureCode.getText().toString();
                }
                startLoginTask();
            }
        }
    }

    /**
     * The progress dialog is dismissed in onNext and onError; onCompleted leaves it alone.
     */
    private void startLoginTask() {
        MiLog.d(TAG, "startLoginTask");
        final ProgressDialog progressDialog =
                ProgressDialog.show(getActivity(), null, getString(R.string.logining));
        // The body runs on an IO thread because of subscribeOn, and every subscriber callback runs
        // on the main thread because of observeOn.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override public void call(Subscriber<? super Void> subscriber) {
                MiLog.d(TAG, "call");
                AccountInfo accountInfo = null;
                AccountInfo passAccountInfo = null;
                // Exceptions map to tags as follows: invalid response, IO, access denied and
                // authentication failure all give LOGIN_FAILED; bad credentials give
                // LOGIN_WRONG_PWD; an unknown user gives LOGIN_NO_ACCOUNT. The verification,
                // captcha and notification cases save data first and send their own tags. Each
                // mapped case returns, so nothing is stored.
                try {
                    // On the resume path, the saved login content is parsed once per service id
                    // together with the location returned by the notification page.
                    if (mServiceTokenLocation != null) {
                        accountInfo = XMPassport.parseLoginResult(mUserName, mLoginContent,
                                "misupport", mServiceTokenLocation);
                        passAccountInfo = XMPassport.parseLoginResult(mUserName, mLoginContent,
                                "passportapi", mServiceTokenLocation);
                    } else {
                        // The two logins run one after the other. If the first throws, the second
                        // is never tried.
                        accountInfo = XMPassport.loginByPassword(mUserName,
                                "misupport", PassportUtils.getDeviceId(getActivity()),
                                mPassStr, mCaptchaCode, mIck, null, true);
                        passAccountInfo = XMPassport.loginByPassword(mUserName,
                                "passportapi", PassportUtils.getDeviceId(getActivity()),
                                mPassStr, mCaptchaCode, mIck, null, true);
                    }
                    MiLog.d(TAG, "accountInfo =" + accountInfo.toString() + " encryptedUserId="
                            + accountInfo.getEncryptedUserId());
                } catch (InvalidResponseException e) {
                    MiLog.e(TAG, "e=" + e);
                    subscriber.onError(new Throwable(LOGIN_FAILED));
                    return;
                } catch (InvalidCredentialException e) {
                    MiLog.e(TAG, "e=" + e);
                    subscriber.onError(new Throwable(LOGIN_WRONG_PWD));
                    return;
                } catch (IOException e) {
                    MiLog.e(TAG, "e=" + e);
                    subscriber.onError(new Throwable(LOGIN_FAILED));
                    return;
                } catch (AccessDeniedException e) {
                    MiLog.e(TAG, "e=" + e);
                    subscriber.onError(new Throwable(LOGIN_FAILED));
                    return;
                } catch (NeedVerificationException e) {
                    MiLog.e(TAG, "e=" + e);
                    // The token and meta data are saved before the error is signalled, so the
                    // dialog opened on the main thread can read them.
                    mStep1Token = e.getStep1Token();
                    PassportUtils.setCachedData(e.getMetaLoginData());
                    subscriber.onError(new Throwable(LOGIN_TWO_STEP));
                    return;
                } catch (NeedCaptchaException e) {
                    MiLog.e(TAG, "e=" + e);
                    mCaptchaUrl = e.getCaptchaUrl();
                    subscriber.onError(new Throwable(LOGIN_NEED_CAPTCHA));
                    return;
                } catch (InvalidUserNameException e) {
                    MiLog.e(TAG, "e=" + e);
                    subscriber.onError(new Throwable(LOGIN_NO_ACCOUNT));
                    return;
                } catch (AuthenticationFailureException e) {
                    MiLog.e(TAG, "e=" + e);
                    subscriber.onError(new Throwable(LOGIN_FAILED));
                    return;
                } catch (NeedNotificationException e) {
                    MiLog.e(TAG, "e=" + e);
                    // The URL and content are saved before signalling, for the notification page
                    // and for the later resume in onActivityResult.
                    mNotificationUrl = e.getNotificationUrl();
                    mLoginContent = e.getLoginContent();
                    subscriber.onError(new Throwable(LOGIN_NEED_NOTIFICATION));
                    return;
                } catch (Exception e) {
                    // Other exceptions are only logged and fall through to the account check
                    // below, with any AccountInfo not yet returned left null.
                    MiLog.d(TAG, "e =" + e);
                }
                // Both accounts must be non-null before either is stored. If one is missing, the
                // result is LOGIN_FAILED and neither is saved.
                UserAccount account =
                        UserAccountManager.getInstance().createNewFromAccountInfo(accountInfo);
                UserAccount passAccount =
                        UserAccountManager.getInstance().createNewFromAccountInfo(passAccountInfo);
                if (account != null && passAccount != null) {
                    UserAccountManager.getInstance().resetAccount(account);
                    UserAccountManager.getInstance().resetPassAccount(passAccount);
                    // The null value only signals success; the observer's onNext dismisses the
                    // dialog.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } else {
                    MiLog.d(TAG, "account account" + account);
                    subscriber.onError(new Throwable(LOGIN_FAILED));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override public void onCompleted() {
                        MiLog.d(TAG, "onCompleted");
                    }

                    @Override public void onError(Throwable e) {
                        MiLog.d(TAG, "onError e=" + e.getMessage() + " " + e.toString());
                        progressDialog.dismiss();
                        // Once the user has left this screen, there is nothing to show.
                        if (getActivity() == null) {
                            return;
                        }
                        switch (e.getMessage()) {
                            case LOGIN_NEED_CAPTCHA: //show captcha
                                showInputPictureCode();
                                break;
                            // A two-step response with an empty token cannot go on to the dialog,
                            // so it shows a failure toast.
                            case LOGIN_TWO_STEP:
                                if (TextUtils.isEmpty(mStep1Token)) {
                                    Toast.makeText(getActivity(), getResources().getString(
                                            R.string.login_failed), Toast.LENGTH_SHORT).show();
                                } else {
                                    showLoginStep2Dialog();
                                }
                                break;
                            case LOGIN_NO_ACCOUNT:
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.err_no_account),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case LOGIN_WRONG_PWD:
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.wrong_password),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case LOGIN_NEED_NOTIFICATION:
                                Bundle bundle = new Bundle();
                                bundle.putString("notification_url", mNotificationUrl);
                                // The result of this page comes back through onActivityResult
                                // under NotificationFragment.REQUEST_CODE.
                                NotificationFragment.openFragment(
                                        (BaseActivity) getActivity(),
                                        bundle);
                                break;
                            // This covers LOGIN_FAILED and any other message.
                            default:
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.login_failure),
                                        Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Success does nothing here beyond closing the dialog; the accounts were
                    // already stored on the IO thread.
                    @Override public void onNext(Void aVoid) {
                        MiLog.d(TAG, "onNext");
                        progressDialog.dismiss();
                    }
                });
    }

    @Override public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * The layout is inflated without being attached; the caller adds it to the container.
     */
    @Override protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.manual_signin_fragment, container, false);
    }

    /**
     * Before any captcha has been requested there is no URL, so the tap is ignored.
     */
    @OnClick(R.id.refreshPictureCode) void clickRefreshPictureCode() {
        if (!TextUtils.isEmpty(mCaptchaUrl)) {
            startDownloadingCaptcha();
        }
    }

    /**
     * When an account is already stored, its uuid fills the account box and focus moves to the
     * password. Unchecking the box masks the password if it had been left visible.
     */
    @Override protected void bindView() {
        mTitleBar.setBackTitle(R.string.xiaomi_accont_login);
        mTitleBar.setBackOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
            }
        });
        if (UserAccountManager.getInstance().hasAccount()) {
            mAccount.setText(UserAccountManager.getInstance().getUuid());
            mPassword.requestFocus();
        }
        mAccount.setTypeface(Typeface.SANS_SERIF);//使设备上字体和未显示时字体一致性，可选Typeface.DEFAULT
        mPassword.setTypeface(Typeface.SANS_SERIF);//使设备上字体和未显示时字体一致性，可选Typeface.DEFAULT
        mShowPwdBtn.setChecked(false);
    }

    /**
     * The positive button reads the trust box and the code. An empty code shows a toast, and the
     * dialog still closes, since AlertDialog buttons dismiss it after their listener runs.
     */
    private void showLoginStep2Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View contentView = LayoutInflater.from(GlobalData.app())
                .inflate(R.layout.login_step2_dialog, null);
        builder.setView(contentView);
        final CheckBox trustCb = (CheckBox) contentView.findViewById(R.id.trust_cb);
        final EditText inputEt = (EditText) contentView.findViewById(R.id.input_et);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                final boolean trust = trustCb.isChecked();
                final String code = inputEt.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.vcode_empty), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    KeyboardUtils.hideSoftInput(getActivity(), inputEt);
                    final ProgressDialog progressDialog =
                            ProgressDialog.show(getActivity(), "",
                                    getString(R.string.login_step2_checking));
                    Observable.create(new Observable.OnSubscribe<Void>() {
                        @Override public void call(Subscriber<? super Void> subscriber) {
                            AccountInfo accountInfo = null;
                            try {
                                // Only the "misupport" service is logged in on this path; the
                                // cached meta data and step-1 token come from the failed password
                                // login.
                                accountInfo = XMPassport.loginByStep2(mUserName,
                                        "misupport",
                                        PassportUtils.getDeviceId(getActivity()), code,
                                        PassportUtils.getCachedData(), trust, mStep1Token);
                            } catch (NeedVerificationException | IOException | AccessDeniedException
                                    | AuthenticationFailureException | InvalidResponseException e) {
                                // a failed step leaves accountInfo null and is reported below
                            }
                            // Any caught failure leaves accountInfo null. A null account ends in
                            // onError with an empty Throwable, which shows the login_failure
                            // toast.
                            UserAccount account =
                                    UserAccountManager.getInstance().createNewFromAccountInfo(accountInfo);
                            if (account != null) {
                                UserAccountManager.getInstance().resetAccount(account);
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Throwable());
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Void>() {
                                @Override public void onCompleted() {

                                }

                                @Override public void onError(Throwable e) {
                                    progressDialog.dismiss();
                                    // The dialog is dismissed first. No toast is shown once the
                                    // screen has left its activity.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    Toast.makeText(getActivity(), getResources().getString(
                                            R.string.login_failure), Toast.LENGTH_SHORT).show();
                                }

                                @Override public void onNext(Void aVoid) {
                                    progressDialog.dismiss();
                                }
                            });
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Because the dialog is not cancelable, back presses and outside touches cannot close it;
        // only its two buttons can.
        builder.setCancelable(false).show();
    }

    /**
     * The row is shown if it was GONE and a fresh image is fetched. Without a URL, nothing
     * changes.
     */
    private void showInputPictureCode() {
        if (!TextUtils.isEmpty(mCaptchaUrl)) {
            if (mVerifyPictureCodeLayout.getVisibility() == View.GONE) {
                mVerifyPictureCodeLayout.setVisibility(View.VISIBLE);
            }
            startDownloadingCaptcha();
        }
    }

    /**
     * An unfinished earlier download is cancelled, so an older image cannot replace a newer one.
     * The URL is captured when this method is called.
     */
    private void startDownloadingCaptcha() {
        if (mDownloadingCaptchaSubscription != null && !mDownloadingCaptchaSubscription
                .isUnsubscribed()) {
            mDownloadingCaptchaSubscription.unsubscribe();
        }
        mDownloadingCaptchaSubscription = Observable.just(mCaptchaUrl)
                .map(new Func1<String, Pair<Bitmap, String>>() {
                    @Override public Pair<Bitmap, String> call(String s) {
                        // Runs on an IO thread and returns the image paired with its ick.
                        return XMPassport.getCaptchaImage(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<Bitmap, String>>() {
                    @Override public void call(Pair<Bitmap, String> bitmapStringPair) {
                        // A failed fetch yields no pair and leaves the row as it was.
                        if (bitmapStringPair == null) {
                            return;
                        }
                        // The image and its ick are set together, so the ick sent with the next
                        // login belongs to the image on screen.
                        mPictureCode.setImageBitmap(bitmapStringPair.first);
                        mIck = bitmapStringPair.second;
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable e) {
                        // Errors are only logged; the current image and ick stay as they are.
                        MiLog.e(TAG, "captcha image e=" + e);
                    }
                });
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps a late result from touching views that no longer exist.
        if (mDownloadingCaptchaSubscription != null && !mDownloadingCaptchaSubscription
                .isUnsubscribed()) {
            mDownloadingCaptchaSubscription.unsubscribe();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MiLog.d(TAG,
                "onActivityResult requestCode =" + requestCode + " resultCode =" + resultCode
                        + " data=" + (data != null ? data.getData() : null));
        // Only a RESULT_OK from the notification page counts; any other result leaves the form as
        // it is.
        if ((resultCode == Activity.RESULT_OK) && (requestCode
                == NotificationFragment.REQUEST_CODE)) {
            mServiceTokenLocation = data.getStringExtra("location");
            // The login resumes only when both a location and the saved login content exist.
            // startLoginTask then parses that content instead of sending the password.
            if (mServiceTokenLocation != null && mLoginContent != null) {
                startLoginTask();
            }
        }
    }

    public static void openFragment(BaseActivity activity) {
        // The keyboard is hidden before the fragment is added.
        KeyboardUtils.hideKeyboard(activity);
        FragmentNaviUtils.addFragment(activity, ManualSignInFragment.class);
    }
}
