package com.mi.misupport.activity;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mi.misupport.R;
import com.mi.misupport.eventbus.EventClass;
import com.mi.misupport.fragment.EnterControlleePhoneFragment;
import com.mi.misupport.fragment.EnterLocalPhoneFragment;
import com.mi.misupport.fragment.ManualSignInFragment;
import com.mi.misupport.fragment.SystemSignInFragment;
import com.mi.misupport.listener.FragmentListener;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.milink.MiLinkClientAdapter;
import com.mi.misupport.utils.AlertDialogCustom;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.Constants;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.KeyboardUtils;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.NetworkUtils;
import com.mi.misupport.utils.PreferenceUtils;
import com.mi.misupport.utils.StatisticUtils;
import com.mi.misupport.view.TitleBar;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Bind(R.id.title_bar)
    TitleBar mTitleBar;

    //注销dialog
    private AlertDialog mLogOffDialog = null;

    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private ProgressDialog mDialog;

    /**
     * 判断是否绑定了小米直播业务
     *
     * @param bindList "类别,名称;类别2,名称2;..."
     */
    private boolean bindBusiness(String bindList) {
        boolean isBindXiaomiLiveBussiness = false;
        String[] bussinessList = bindList.split(";");
        for (String bussiness : bussinessList) {
            String type = bussiness.split(",")[0];
            String content = bussiness.split(",")[1];

            MiLog.w(TAG, "type =" + type + " content =" + content);
            // 判断是否绑定了小米直播
            if ("1000000050".equals(type) && "小米直播".equals(content)) {
                isBindXiaomiLiveBussiness = true;
                break;
            }
        }

        return isBindXiaomiLiveBussiness;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        MiLog.w(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);

        // Paired with unregister in onDestroy. The onEventMainThread handlers below receive
        // log-off and login events on the main thread while the activity exists.
        EventBus.getDefault().register(this);

        mTitleBar.setTitleBarText(R.string.remote_assistance);

        // Defaults to false, so a first launch always shows the agreement dialog before MiLink is
        // initialized.
        boolean agreeOrNot = PreferenceUtils.getUserAgreeOrNot(getApplicationContext(), false);

        if (!agreeOrNot) {
            // 未同意过协议，弹出ＣＴＡ弹窗
            showCTADialog();
        } else {
            // 已同意过协议，直接初始化ＭｉＬｉｎｋ服务
            initMiLink();

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Drops the support FragmentManager's saved fragment state, so a recreated activity
            // starts with an empty back stack. Screens are reopened only through navigation.
            outState.remove(FRAGMENTS_TAG);
        }
    }

    /**
     * 显示服务协议弹窗
     */
    private void showCTADialog() {

        CharSequence message = Html.fromHtml(getCTAMessage());

        final AlertDialogCustom dia = new AlertDialogCustom(MainActivity.this);
        dia.setTitle(getString(R.string.dialog_agree_title));
        dia.setMessage(message);
        dia.setPositiveButton(getString(R.string.dialog_agree_ok), ContextCompat.getColor(MainActivity.this, R.color.color_blue_agree), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 点击同意
                StatisticUtils.setDataUploadingEnable(true);

                // The agreement is persisted only when the box is checked. Otherwise MiLink still
                // starts for this session, but the dialog returns on the next launch.
                if (dia.isChecked()) {
                    PreferenceUtils.setUserAgreeOrNot(MainActivity.this, true);
                }

                // 同意隐私协议之后，初始化ＭｉＬｉｎｋ服务
                initMiLink();

                dia.dismiss();

            }
        });

        dia.setNegativeButton(getString(R.string.dialog_agree_cancel), Color.GRAY, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 点击不同意，退出应用
                finish();

                dia.dismiss();
            }
        });

        dia.setCheckBox(true, getString(R.string.dialog_agree_noshow));
        dia.show();
    }

    /**
     * 获取隐私协议提示文字
     */
    private String getCTAMessage() {
        return getString(R.string.dialog_agree_message_tail);
    }

    /**
     * 获取可点击的隐私协议字体
     */
    private String getHtmlStr(String url, String content) {
        return "<font color=#33b4ff><a href='" + url + "'>" + content + "</a></font>";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MiLog.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        getDataFromNewIntent(intent);
    }

    /**
     * 从Intent中获取数据方法
     *
     * @param intent Intent对象
     */
    private void getDataFromNewIntent(Intent intent) {

        MiLog.w(TAG, "getDataFromNewIntent");

        KeyboardUtils.hideKeyboard(this);

        // Set when a controllee session ends. Clearing the back stack returns the user to the main
        // screen.
        boolean isFromControllee = intent.getBooleanExtra("extra_controlee_end", false);
        if (isFromControllee) {
            popAllFragment();
        }
    }

    @OnClick(R.id.provide_assistance_tv)
    /**
     * 点击了“提供协助按钮”，被协助
     */
    void provideAssistance() {

        if (CommonUtils.isFastDoubleClick()) {
            return;
        }

        // Test builds skip the Xiaomi account flow and statistics. If a test account already
        // exists, the click does nothing.
        if (Constants.isTestBuild) {
            if (!UserAccountManager.getInstance().hasTestAccount()) {
                ManualSignInFragment.openFragment(MainActivity.this);
            }

        } else {
            // 统计该按钮点击次数
            StatisticUtils.recordCountEvent("category_click", "count_btn_click_main_provider_assistance");

            MiAccountManager accountManager = MiAccountManager.get(MainActivity.this);
            Account miAccount = accountManager.getXiaomiAccount();
            // Three paths: a signed-in account opens the phone entry screen, a system account
            // alone opens system sign-in, and no account starts account creation.
            if (miAccount != null) {
                // 存在小米账号
                if (UserAccountManager.getInstance().hasAccount()) {
                    // 已有登录账号
                    if (!NetworkUtils.hasNetwork(MainActivity.this)) {
                        // 无网络
                        Toast.makeText(MainActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                    } else {
                        EnterControlleePhoneFragment.openFragment(this);
                    }
                } else {
                    // 有小米账号，但尚未登录
                    Bundle bundle = new Bundle();
                    bundle.putString("key_account_name", miAccount.name);
                    SystemSignInFragment.openFragment(MainActivity.this, bundle);
                }

            } else {
                // 没有小米账号
                Bundle bundle = new Bundle();
                // Asks the system AccountManager to add a "com.xiaomi" account. The result is only
                // logged, so the user must tap again after adding one. With a null handler, the
                // callback runs on the main thread.
                accountManager.addAccount("com.xiaomi", "misupport", null, bundle, MainActivity.this, new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bundle = future.getResult();
                            if (bundle.getBoolean("booleanResult")) {
                                MiLog.w(TAG, "Add account succeed!");
                            } else {
                                MiLog.w(TAG, "Add account failed or not finished!");
                            }
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
            }

        }

    }

    @OnClick(R.id.seek_assistance_tv)
    /**
     * 点击了“寻求协助”，协助他人
     */
    void seekAssistance() {

        // The network check runs before the double-click guard, so every offline tap shows the
        // toast.
        if (!NetworkUtils.hasNetwork(MainActivity.this)) {
            // 无网络
            Toast.makeText(MainActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();

        } else {

            if (!CommonUtils.isFastDoubleClick()) {
                // 设置统计点计数
                StatisticUtils.recordCountEvent("category_click", "count_btn_click_main_seek_assistance");

                EnterLocalPhoneFragment.openFragment(this);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing would leak their windows with this activity.
        hideProgressDialog();
        if (mLogOffDialog != null) {
            mLogOffDialog.dismiss();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {

        MiLog.w(TAG, "onResume");

        super.onResume();

        KeyboardUtils.hideKeyboard(this);

        StatisticUtils.recordPageStart(this, "main_page");
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatisticUtils.recordPageEnd(this, "main_page");
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        // The top entry's name doubles as its fragment tag. The fragment gets the first chance to
        // consume Back before the stack is popped.
        if (fm.getBackStackEntryCount() > 0) {

            String fName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(fName)) {
                Fragment fragment = fm.findFragmentByTag(fName);
                MiLog.w(TAG, "fragment name=" + fName + ", fragment=" + fragment);
                if (!fragmentBackPressed(fragment)) {
                    FragmentNaviUtils.popFragmentFromStack(this);
                }

            }
        } else {
            // With an empty back stack, Back closes the activity.
            finish();
        }
    }

    /**
     * Check fragment back Pressed
     */
    private boolean fragmentBackPressed(Fragment fragment) {

        // A fragment returns true to consume Back itself. Null or non-listener fragments never
        // consume it.
        if (fragment != null && fragment instanceof FragmentListener) {
            return ((FragmentListener) fragment).onBackPressed();
        } else {
            return false;
        }
    }

    private void popAllFragment() {

        MiLog.w(TAG, "popAllFragment");

        FragmentManager fm = getSupportFragmentManager();
        int fNum = fm.getBackStackEntryCount();
        // Runs once per entry counted at the start, popping from the top each time.
        while (fNum > 0) {
            String fName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(fName)) {
                FragmentNaviUtils.popFragmentFromStack(this);
            }
            fNum--;
        }

        // Also dismisses any pending login progress dialog, because every caller resets the
        // screen.
        hideProgressDialog();

    }

    /**
     * 显示退出对话框
     */
    private void showExitDialog() {

        MiLog.w(TAG, " showExitDialog KickEvent");

        // Built once and reused. It cannot be cancelled, so the only way out is OK, which deletes
        // the account.
        if (mLogOffDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    MiLog.w(TAG, "KickEvent");

                    // 删除登录账号
                    UserAccountManager.getInstance().deleteUserAccount();
                    // 弹退出多余fragment
                    popAllFragment();
                    // 提示正在注销
                    Toast.makeText(MainActivity.this, R.string.is_logging_off, Toast.LENGTH_SHORT).show();
                }
            });

            mLogOffDialog = builder.create();
            mLogOffDialog.setCanceledOnTouchOutside(false);
            mLogOffDialog.setCancelable(false);
        }

        // A repeated kick while the dialog is showing neither stacks a second dialog nor refreshes
        // the time.
        if (!mLogOffDialog.isShowing()) {

            Date date = new Date(System.currentTimeMillis());
            // 24-hour clock, e.g. "14:05", filled into the token-expired message.
            DateFormat format = new SimpleDateFormat("HH:mm");
            String time = format.format(date);

            mLogOffDialog.setMessage(getString(R.string.service_token_expired, time));
            mLogOffDialog.show();
        }
    }

    public void onEventMainThread(EventClass.LogOffEvent event) {

        MiLog.w(TAG, "onEventMainThread LogOffEvent");

        switch (event.getEventType()) {
            // A kick asks the user first, and only if an account is signed in. A normal log-off
            // happens at once without a dialog.
            case EventClass.LogOffEvent.EVENT_TYPE_KICK:
                MiLog.w(TAG, "EVENT_TYPE_KICK 账号被踢");
                if (UserAccountManager.getInstance().hasAccount()) {
                    showExitDialog();
                }
                break;
            case EventClass.LogOffEvent.EVENT_TYPE_NORMAL_LOGOFF:
                MiLog.w(TAG, "EVENT_TYPE_NORMAL_LOGOFF 系统账号退出，远程协助账号退出");
                // 删除登录账号
                UserAccountManager.getInstance().deleteUserAccount();

                // 弹退出多余fragment
                popAllFragment();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(EventClass.Event event) {

        MiLog.w(TAG, "onEventMainThread Event" + event);

        // Any login event ends the progress dialog. Both sign-in and certification reset to the
        // controllee phone screen.
        hideProgressDialog();

        switch (event.getEventType()) {
            case EventClass.Event.SYSTEM_LOGIN_OK:
                // 弹出所有fragment
                popAllFragment();
                EnterControlleePhoneFragment.openFragment(MainActivity.this);
                break;
            case EventClass.Event.REAL_CERTIFI_OK:
                // 弹出所有fragment
                popAllFragment();
                EnterControlleePhoneFragment.openFragment(MainActivity.this);
                break;

            default:
                break;
        }
    }

    /**
     * 显示ProgressDialog
     */
    public void showProgressDialog() {

        // Each call replaces mDialog, so hideProgressDialog dismisses only the latest one. Back
        // can also cancel it.
        mDialog = ProgressDialog.show(this, null, getString(R.string.logining));
        mDialog.setCancelable(true);

    }

    /**
     * 隐藏ProgressDialog
     */
    public void hideProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * 初始化ＭｉＬｉｎｋ服务
     */
    private void initMiLink() {

        // Reached either at startup once agreement is stored, or right after the user agrees in
        // the dialog.
        MiLinkClientAdapter.getsInstance().initMiLinkSdkByLoginMode(false);

    }

}
