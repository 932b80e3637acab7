/*
 * Signs the user in with the Xiaomi account already on the device and reports the outcome.
 * onCreate takes the account name from the arguments, and bindView shows it under a back title. A
 * tap on the go button runs login, which chains two RxJava streams on the io scheduler and handles
 * their results on the main thread. Failures in the first stream carry one of three reason strings
 * that choose a toast. Success ends with an event on the default EventBus, and the progress dialog
 * that login shows is hidden by the error paths and by onDestroyView.
 */
package com.mi.misupport.fragment;

import android.accounts.Account;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.dao.UserAccount;
import com.mi.misupport.eventbus.EventClass;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.utils.AccountUtils;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.KeyboardUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.NetworkUtils;
import com.mi.misupport.view.TitleBar;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.XiaomiUserInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SystemSignInFragment extends BaseFragment {

    public static final String TAG = SystemSignInFragment.class.getSimpleName();

    @Bind(R.id.logined_account)
    TextView mLoginedAccountTv;

    @Bind(R.id.title_bar)
    TitleBar mTitleBar;

    private String mAccountName;
    /**
     * Assigned once when the class is initialized, so all instances return the same value from
     * getRequestCode.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();
    /**
     * These strings travel as Throwable messages from the first stream to onError, where a switch
     * on the message picks the toast text.
     */
    private static final String ERROR_REASON_NO_NETWORK = "no_network";
    private static final String ERROR_REASON_NO_ACCOUNT = "no_account";
    private static final String ERROR_REASON_NO_TOKEN = "no_token";

    /**
     * Argument key for the account name that bindView shows and that login stores in the new
     * UserAccount.
     */
    public static final String KEY_ACCOUNT_NAME = "key_account_name";

    /**
     * The flow has two stages. First, on an io thread, the device token is read and stored as the
     * current account. Then the user info is fetched and Event(SYSTEM_LOGIN_OK) is posted. The progress dialog
     * shown here is hidden on any error or when the user info comes back null. On success it stays
     * up until onDestroyView.
     */
    @OnClick(R.id.go) void login() {

        ((MainActivity)getActivity()).showProgressDialog();
        // On success this emits one null value and then completes. Otherwise it ends with a single
        // onError carrying a reason string, and nothing is emitted before every check has passed.
        Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                MiLog.d(TAG,"call");
                // The network check comes first, so no account lookup or token request is made
                // while offline.
                if (!NetworkUtils.hasNetwork(GlobalData.app())) {
                    subscriber.onError(new Throwable(ERROR_REASON_NO_NETWORK));
                    return;
                }
                MiAccountManager accountManager = MiAccountManager.get(getActivity());
                Account xiaomiAccount = accountManager.getXiaomiAccount();
                if (xiaomiAccount != null) {
                    // A null or empty token is treated like a badly formed one: both end in
                    // no_token.
                    String authToken = AccountUtils.getAuthToken(GlobalData.app(),getActivity(),
                            xiaomiAccount);
                    if (!TextUtils.isEmpty(authToken)) {
                        // the token comes as "token,security"
                        String split[] = authToken.split(",");
                        // Exactly two parts are needed. "abc,xyz" gives [abc, xyz] and passes.
                        // "abc" gives one part and fails, "a,b,c" gives three and fails, and
                        // "abc," gives one because split drops trailing empty strings.
                        if (split.length == 2) {
                            // mAccountName is used as given, so it is null when the arguments
                            // lacked KEY_ACCOUNT_NAME.
                            UserAccount userAccount = UserAccountManager.getInstance()
                                    .createNewFromSystemLogin(mAccountName, split[0], split[1]);
                            // resetAccount must finish before onNext, because the second stream
                            // reads the account back through getAccount.
                            UserAccountManager.getInstance().resetAccount(userAccount);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new Throwable(ERROR_REASON_NO_TOKEN));
                        }
                    } else {
                        subscriber.onError(new Throwable(ERROR_REASON_NO_TOKEN));
                    }
                } else {
                    subscriber.onError(new Throwable(ERROR_REASON_NO_ACCOUNT));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        MiLog.d(TAG,"onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        MiLog.d(TAG,"onError e="+e.toString());
                        // Once detached, onDestroyView has already hidden the dialog.
                        if (getActivity() == null) {
                            return;
                        }
                        ((MainActivity)getActivity()).hideProgressDialog();
                        // Only the three reason strings produce a toast. Any other message just
                        // hides the dialog.
                        switch (e.getMessage()) {
                            case ERROR_REASON_NO_ACCOUNT:
                                Toast.makeText(getActivity(), getResources().getString(R.string.login_miui_no_accounts), Toast.LENGTH_SHORT).show();
                                break;
                            case ERROR_REASON_NO_NETWORK:
                                Toast.makeText(getActivity(), getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                                break;
                            case ERROR_REASON_NO_TOKEN:
                                Toast.makeText(getActivity(), getResources().getString(R.string.login_system_account_failed), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        MiLog.d(TAG,"onNext");
                        // getAccount is evaluated here on the main thread when just is built.
                        // Inside map the account is only logged, and the user info request does
                        // not use it.
                        Observable.just(UserAccountManager.getInstance().getAccount())
                                .map(new Func1<UserAccount, XiaomiUserInfo>() {
                                    @Override
                                    public XiaomiUserInfo call(UserAccount userAccount) {
                                        MiLog.d(TAG,"call userAccount="+(userAccount==null?"":userAccount.toString()));
                                        XiaomiUserInfo userInfo = null;
                                        try {
                                            // When mActivity is null no request is made and null
                                            // is returned, which takes the same path as a failed
                                            // request.
                                            if (mActivity != null) {
                                                XMPassportInfo passportInfo = XMPassportInfo.build(mActivity, "");
                                                userInfo = XMPassport.getXiaomiUserInfo(passportInfo);
                                                MiLog.d(TAG, "userInfo =" + userInfo);
                                            }
                                        } catch (InvalidResponseException e) {
                                            MiLog.e(TAG, "e=" + e);
                                        } catch (CipherException e) {
                                            MiLog.e(TAG, "e=" + e);
                                        } catch (IOException e) {
                                            MiLog.e(TAG, "e=" + e);
                                        } catch (AuthenticationFailureException e) {
                                            MiLog.e(TAG, "e=" + e);
                                        } catch (AccessDeniedException e) {
                                            MiLog.e(TAG, "e=" + e);
                                        } catch (IllegalArgumentException e) {
                                            MiLog.e(TAG, "e=" + e);
                                        } catch (Exception e) {
                                            MiLog.e(TAG, "e=" + e);
                                        }
                                        return userInfo;
                                    }
                                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<XiaomiUserInfo>() {
                                    @Override
                                    public void call(XiaomiUserInfo infoData) {
                                        MiLog.d(TAG,"call xiaomiUserInfo null="+(infoData==null));
                                        if(infoData!=null) {
                                            // The stored account is updated before the event is
                                            // posted, so SYSTEM_LOGIN_OK handlers that read
                                            // UserAccountManager find the new user info.
                                            UserAccountManager.getInstance().updateAccountByXiaomiUserInfo(infoData);
                                            EventClass.Event event=new EventClass.Event(EventClass.Event.SYSTEM_LOGIN_OK);
                                            EventBus.getDefault().post(event);
                                        }else if (getActivity() != null) {
                                            ((MainActivity)getActivity()).hideProgressDialog();
                                        }
                                    }
                                });
                    }
                });



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MiLog.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // The account name is read once here. Both bindView's label and login's new UserAccount
        // depend on it.
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey(KEY_ACCOUNT_NAME)) {
                mAccountName = data.getString(KEY_ACCOUNT_NAME);
            }

        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        MiLog.d(TAG,"createView");
        return inflater.inflate(R.layout.system_signin_fragment, container, false);
    }

    @Override
    protected void bindView() {
        MiLog.d(TAG,"bindView");
        // The account name fills the format argument of the login_logined_account string.
        mLoginedAccountTv.setText(getString(R.string.login_logined_account, mAccountName));
        mTitleBar.setBackTitle(R.string.xiaomi_accont_login);
        mTitleBar.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment without starting login.
                FragmentNaviUtils.popFragmentFromStack(getActivity());
            }
        });
    }

    @Override public String getPageName() {
        return "sign_in_page";
    }

    @Override public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * Hides the dialog before the base class tears down the view, covering a request still running
     * when the user leaves as well as the success path.
     */
    @Override public void onDestroyView() {
        ((MainActivity)getActivity()).hideProgressDialog();
        super.onDestroyView();
    }

    /**
     * Hides the soft keyboard before adding the fragment. data should carry KEY_ACCOUNT_NAME for
     * the name that is shown and stored.
     */
    public static void openFragment(BaseActivity activity, Bundle data) {
        KeyboardUtils.hideKeyboard(activity);
        FragmentNaviUtils.addFragment(activity, SystemSignInFragment.class, data);
    }
}
