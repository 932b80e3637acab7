/*
 * Drives MainActivity under Robolectric through sign-in with a system account, sign-in with
 * account and password (including the captcha, two-step and notification-page branches), and
 * log-off by kick or by event. Screens are identified by the name of the top back-stack entry, and
 * results that arrive from other threads are awaited by pumping the main looper in waitFor until a
 * condition holds. UserAccountManager is a singleton shared across all tests, so setUp and
 * tearDown both delete its account to keep each test starting signed out.
 */
package com.mi.misupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkClient;
import com.mi.milink.sdk.server.SignalServer;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.dao.UserAccount;
import com.mi.misupport.eventbus.EventClass;
import com.mi.misupport.eventbus.EventController;
import com.mi.misupport.fragment.EnterControlleePhoneFragment;
import com.mi.misupport.fragment.ManualSignInFragment;
import com.mi.misupport.fragment.NotificationFragment;
import com.mi.misupport.fragment.SystemSignInFragment;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.PreferenceUtils;
import com.xiaomi.accountsdk.account.XMPassport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and log-off through MainActivity and the sign-in screens, with the account stand-ins as
 * the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // The singleton keeps its account between tests; without this, an account from an earlier
        // test would make the hasAccount checks and the screen flow start from a signed-in state.
        UserAccountManager.getInstance().deleteUserAccount();
        // Stored before the activity is built so the agreement is already accepted when the
        // activity starts.
        PreferenceUtils.setUserAgreeOrNot(app(), true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Runs the tasks that startup posted to the main looper, so every test begins from a
        // settled screen.
        idle();
    }

    @After
    public void tearDown() {
        // The account is deleted and its posted work drained while the activity is still alive,
        // before it is destroyed below.
        UserAccountManager.getInstance().deleteUserAccount();
        idle();
        mController.pause().stop().destroy();
    }

    // ---- system account ----

    @Test
    public void systemAccountSignsInAndOpensControlleePhoneScreen() throws Exception {
        // The profile nickname is set so the stored account can later be checked for "Sys Nick".
        XMPassport.Registration user = XMPassport.register("sys-user", "pw")
                .profile("Sys Nick", "+8613800000001", "sys@example.com");
        Account account = addSystemAccount(user.getUserId());
        // The token for the "misupport" service holds two comma-separated parts; the checks at the
        // end expect the first part as service token and the second as security.
        AccountManager.get(app()).setAuthToken(account, "misupport", "sys-tok,sys-sec");

        // Waits a full FAST_DOUBLE_CLICK_INTERVAL so the tap below is acted on and not taken as a
        // fast repeat.
        Thread.sleep(CommonUtils.FAST_DOUBLE_CLICK_INTERVAL);
        mActivity.findViewById(R.id.provide_assistance_tv).performClick();
        idle();
        // With a system account present, the tap leads to the system sign-in screen, which shows
        // that account's user id.
        assertEquals(SystemSignInFragment.class.getName(), topScreen());
        assertEquals(mActivity.getString(R.string.login_logined_account, user.getUserId()),
                ((TextView) mActivity.findViewById(R.id.logined_account)).getText().toString());

        mActivity.findViewById(R.id.go).performClick();
        // Captured right after the tap, so the check after waitFor is about this sign-in's
        // progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> EnterControlleePhoneFragment.class.getName().equals(topScreen()));

        // Only one entry, and it is the phone screen, so the system sign-in screen is no longer on
        // the back stack.
        assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(progress.isShowing());
        UserAccount stored = UserAccountManager.getInstance().getAccount();
        assertEquals(user.getUserId(), stored.getUserId());
        assertEquals("sys-tok", stored.getServiceToken());
        assertEquals("sys-sec", stored.getSSecurity());
        assertEquals("Sys Nick", stored.getNickName());
        // Every line Robolectric captured from the log is scanned, so neither token part may
        // appear in any message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("a secret was logged: " + item.msg, item.msg.contains("sys-tok") || item.msg.contains("sys-sec"));
        }
    }

    @Test
    public void systemSignInFailuresShowTheirToastAndHideProgress() throws Exception {
        // Registered but not yet added to AccountManager, which is what yields the no-accounts
        // failure further down.
        String name = XMPassport.register("sys-fail", "pw").getUserId();
        Bundle args = new Bundle();
        args.putString(SystemSignInFragment.KEY_ACCOUNT_NAME, name);
        // Opens the screen directly with the account name as its argument, bypassing
        // MainActivity's button.
        SystemSignInFragment.openFragment(mActivity, args);
        idle();

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the first failure must be the network one; the saved info is put
        // back so the next checks get past that test.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertSystemSignInFails(R.string.network_unavailable);
        shadowOf(cm).setActiveNetworkInfo(network);

        // Network back but still no system account, so the lookup itself fails.
        assertSystemSignInFails(R.string.login_miui_no_accounts);

        // No token, a one-part token and a three-part token all fail with the same toast, while
        // the two-part token of the first test succeeds.
        Account account = addSystemAccount(name);
        assertSystemSignInFails(R.string.login_system_account_failed);   // no token
        AccountManager.get(app()).setAuthToken(account, "misupport", "tok");
        assertSystemSignInFails(R.string.login_system_account_failed);
        AccountManager.get(app()).setAuthToken(account, "misupport", "tok,sec,more");
        assertSystemSignInFails(R.string.login_system_account_failed);

        // With the network off the tap is bound to fail, and the helper leaves the screen before
        // that failure is handled.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapAndLeaveBeforeTheAnswer(R.id.go);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Taps the button and goes back before the failure it starts arrives: nothing may crash. */
    private void tapAndLeaveBeforeTheAnswer(int button) throws Exception {
        // Uncaught exceptions on other threads are collected instead of ending those threads
        // unnoticed; the old handler is restored in finally so later tests keep it.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            mActivity.findViewById(button).performClick();
            // executePendingTransactions applies the pop at once, so the screen is already gone
            // when the sign-in's result comes back.
            FragmentNaviUtils.popFragmentFromStack(mActivity);
            mActivity.getSupportFragmentManager().executePendingTransactions();
            // Gives the background work time to fail, then idle delivers whatever it posted to the
            // main thread against the detached screen.
            Thread.sleep(200);
            idle();
            // Comparing with an empty list prints any collected throwables in the failure message.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    /**
     * Toasts are reset first so shownToastCount reacts only to this attempt; each failure must
     * also hide its progress dialog and leave no stored account.
     */
    private void assertSystemSignInFails(int toast) throws Exception {
        ShadowToast.reset();
        mActivity.findViewById(R.id.go).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(mActivity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertFalse(UserAccountManager.getInstance().hasAccount());
    }

    private static Account addSystemAccount(String name) {
        // The account is added to the shadowed AccountManager without any auth token; callers set
        // tokens themselves.
        Account account = new Account(name, "com.xiaomi");
        shadowOf(AccountManager.get(app())).addAccount(account);
        return account;
    }

    // ---- account and password ----

    @Test
    public void passwordSignInStoresAccountsOfBothServices() throws Exception {
        XMPassport.Registration user = XMPassport.register("manual-user", "secret");
        openManualSignIn();

        signIn("manual-user", "secret");

        UserAccount account = UserAccountManager.getInstance().getAccount();
        UserAccount passAccount = UserAccountManager.getInstance().getPassAccount();
        assertEquals(user.getUserId(), account.getUserId());
        assertEquals(user.getUserId(), passAccount.getUserId());
        // Both stored accounts belong to the same user but carry different service tokens.
        assertFalse(account.getServiceToken().equals(passAccount.getServiceToken()));
    }

    @Test
    public void passwordSignInRefusesBadInputAndReportsFailures() throws Exception {
        XMPassport.register("manual-fail", "secret");
        openManualSignIn();

        // Validation order is account empty, then password empty, and only then the network check,
        // since each step fills in one more field.
        click(R.id.login);
        assertEquals(mActivity.getString(R.string.err_input_account_hint), ShadowToast.getTextOfLatestToast());
        type(R.id.my_account, "manual-fail");
        click(R.id.login);
        assertEquals(mActivity.getString(R.string.err_pls_input_pwd), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        type(R.id.my_password, "wrong");
        click(R.id.login);
        assertEquals(mActivity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Wrong password and unknown account give different toasts, and neither stores an account.
        signIn("manual-fail", "wrong");
        assertEquals(mActivity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        signIn("manual-nobody", "secret");
        assertEquals(mActivity.getString(R.string.err_no_account), ShadowToast.getTextOfLatestToast());
        assertFalse(UserAccountManager.getInstance().hasAccount());

        // A password is typed again so the tap starts a real login, which the helper leaves before
        // its answer arrives.
        type(R.id.my_password, "wrong");
        tapAndLeaveBeforeTheAnswer(R.id.login);
    }

    @Test
    public void showingThePasswordKeepsTheCursor() {
        openManualSignIn();
        EditText password = (EditText) mActivity.findViewById(R.id.my_password);
        password.setText("secret");
        // Cursor after the third character, "sec|ret", which must survive both switches of the
        // input type.
        password.setSelection(3);

        ((CheckBox) mActivity.findViewById(R.id.show_pwd_cb)).setChecked(true);
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the class bits of the
        // input type do not affect the comparison.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(3, password.getSelectionStart());
        ((CheckBox) mActivity.findViewById(R.id.show_pwd_cb)).setChecked(false);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(3, password.getSelectionStart());
    }

    @Test
    public void captchaRowShowsItsImageAndTheNextLoginSendsTheCode() throws Exception {
        // The registration refuses the password until captcha code "k7q2" is sent along with it.
        XMPassport.Registration user = XMPassport.register("manual-captcha", "secret").needCaptcha("k7q2");
        openManualSignIn();
        ImageView image = (ImageView) mActivity.findViewById(R.id.pictureCode);

        // The first login without a code is refused, shows the captcha row and loads the image
        // asynchronously, hence the waitFor.
        signIn("manual-captcha", "secret");
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.verifyPictureCodeLayout).getVisibility());
        waitFor(() -> image.getDrawable() != null);
        BitmapDrawable first = (BitmapDrawable) image.getDrawable();
        // A refresh loads a different image: the drawable object changes, and its bitmap differs
        // from the first.
        click(R.id.refreshPictureCode);
        waitFor(() -> image.getDrawable() != first);
        assertNotSame(first.getBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertFalse(UserAccountManager.getInstance().hasAccount());

        // The typed code goes with the next login, which now succeeds; getUuid returns the
        // registered user id.
        type(R.id.inputPictureCode, "k7q2");
        signIn("manual-captcha", "secret");
        assertEquals(user.getUserId(), UserAccountManager.getInstance().getUuid());
    }

    @Test
    public void twoStepSignInAsksForTheCode() throws Exception {
        XMPassport.Registration user = XMPassport.register("manual-step2", "secret").needStep2("246810");
        openManualSignIn();

        signIn("manual-step2", "secret");
        // An empty code is turned down with vcode_empty; a wrong code fails with login_failure and
        // stores nothing; only the registered code signs in.
        answerStep2("");
        assertEquals(mActivity.getString(R.string.vcode_empty), ShadowToast.getTextOfLatestToast());

        signIn("manual-step2", "secret");
        answerStep2("111111");
        assertEquals(mActivity.getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(UserAccountManager.getInstance().hasAccount());

        signIn("manual-step2", "secret");
        answerStep2("246810");
        assertEquals(user.getUserId(), UserAccountManager.getInstance().getUuid());
    }

    private void answerStep2(String code) throws Exception {
        // The step-two prompt is the latest dialog, a platform AlertDialog holding input_et;
        // toasts are reset so the latest toast comes from this answer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.app.AlertDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.input_et)).setText(code);
        ShadowToast.reset();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // For an empty code the test waits on no checking dialog and asserts the toast right away.
        if (!code.isEmpty()) {
            Dialog checking = ShadowDialog.getLatestDialog();
            waitFor(() -> !checking.isShowing());
        }
    }

    @Test
    public void notificationPageEndsAndTheSignInResumes() throws Exception {
        XMPassport.Registration user = XMPassport.register("manual-notice", "secret").needNotification();
        openManualSignIn();

        signIn("manual-notice", "secret");
        // The login stops at the notification screen instead of storing an account.
        assertEquals(NotificationFragment.class.getName(), topScreen());
        assertFalse(UserAccountManager.getInstance().hasAccount());
        WebView page = (WebView) mActivity.getSupportFragmentManager()
                .findFragmentByTag(NotificationFragment.class.getName()).getView().findViewById(R.id.webview);
        // The URL the WebView loaded is handed to endNotification, whose result holds the
        // "location" the page ends at.
        String url = shadowOf(page).getLastLoadedUrl();

        // the user goes through the page, which then moves on to its end location
        String location = XMPassport.endNotification(url).getString("location");
        // the end location is consumed, not loaded, so it cannot end the page a second time
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location));
        // After the end location is intercepted, the notification screen is popped back to the
        // manual sign-in screen and the login resumes under a new progress dialog.
        idle();
        assertEquals(ManualSignInFragment.class.getName(), topScreen());
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // The resumed login stores both accounts, like a normal password sign-in.
        assertEquals(user.getUserId(), UserAccountManager.getInstance().getUuid());
        assertEquals(user.getUserId(), UserAccountManager.getInstance().getPassAccount().getUserId());

        // a later login sends what the user entered
        signIn("manual-notice", "wrong");
        // wrong_password shows that this later login did not reuse the credentials accepted
        // earlier.
        assertEquals(mActivity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
    }

    private void openManualSignIn() {
        ManualSignInFragment.openFragment(mActivity);
        idle();
        assertEquals(ManualSignInFragment.class.getName(), topScreen());
    }

    /** Types the account and password, taps login and waits for the login to end. */
    private void signIn(String name, String password) throws Exception {
        type(R.id.my_account, name);
        type(R.id.my_password, password);
        ShadowToast.reset();
        mActivity.findViewById(R.id.login).performClick();
        // The dialog shown by the tap must be a ProgressDialog; its hiding marks the end of the
        // login, whether it succeeded or failed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        waitFor(() -> !progress.isShowing());
    }

    // ---- log-off ----

    @Test
    public void kickShowsTokenExpiredDialogWhoseOkSignsOut() throws Exception {
        String userId = signInDirectly();
        // The expected message contains the current HH:mm; times from before and after the wait
        // are both accepted in case the minute rolls over.
        String before = new SimpleDateFormat("HH:mm").format(new Date());

        MiLinkClient otherPhone = new MiLinkClient(new MiLinkClient.Listener() {
            @Override public void onReceive(PacketData packet) {
            }

            @Override public void onKicked() {
            }
        });
        // A second client logging in as the same user with other tokens is what triggers the kick
        // dialog here.
        otherPhone.initUseLoginMode(userId, "tok2", "sec2");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(message, message.equals(mActivity.getString(R.string.service_token_expired, before))
                || message.equals(mActivity.getString(R.string.service_token_expired, after)));
        // The account stays stored until the dialog's OK is pressed.
        assertTrue(UserAccountManager.getInstance().hasAccount());

        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK deletes the account, empties the back stack and shows the is_logging_off toast.
        assertFalse(UserAccountManager.getInstance().hasAccount());
        assertNull(topScreen());
        assertEquals(mActivity.getString(R.string.is_logging_off), ShadowToast.getTextOfLatestToast());

        // signed out, a kick shows nothing
        int shown = ShadowDialog.getShownDialogs().size();
        EventController.onActionLogOff(EventClass.LogOffEvent.EVENT_TYPE_KICK);
        idle();
        // The count of shown dialogs is unchanged, so a kick with no stored account opens no new
        // dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void normalLogOffDeletesTheAccountAndClosesTheScreens() throws Exception {
        signInDirectly();

        EventController.onActionLogOff(EventClass.LogOffEvent.EVENT_TYPE_NORMAL_LOGOFF);
        idle();
        assertFalse(UserAccountManager.getInstance().hasAccount());
        // A normal log-off also empties the back stack that signInDirectly filled with two
        // screens.
        assertNull(topScreen());

        // resetting to no account signs out too
        UserAccountManager.getInstance().resetAccount(
                UserAccountManager.getInstance().createNewFromSystemLogin("7", "tok", "sec"));
        // Passing null after storing a new account clears it, the same as a log-off.
        UserAccountManager.getInstance().resetAccount(null);
        assertFalse(UserAccountManager.getInstance().hasAccount());
        idle();
    }

    /** Stores an account as a sign-in does, waits for MiLink to log in with it, opens two screens. */
    private String signInDirectly() throws Exception {
        // Stores the account directly instead of going through a sign-in screen, then waits up to
        // 5 s for SignalServer to go idle.
        String userId = XMPassport.register("logoff-user", "pw").getUserId();
        UserAccountManager.getInstance().resetAccount(
                UserAccountManager.getInstance().createNewFromSystemLogin(userId, "tok", "sec"));
        assertTrue(SignalServer.getInstance().awaitIdle(5000));
        ManualSignInFragment.openFragment(mActivity);
        Bundle args = new Bundle();
        args.putString(SystemSignInFragment.KEY_ACCOUNT_NAME, userId);
        SystemSignInFragment.openFragment(mActivity, args);
        idle();
        // Two entries, so the log-off tests can see every screen being closed.
        assertEquals(2, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        return userId;
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task currently due on Robolectric's paused main looper, including those
        // posted by background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for up to 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked only after the condition, so a condition that turns true right
        // at 5 s still passes; the 10 ms sleep lets background threads make progress.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String topScreen() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Null when the back stack is empty; the tests compare entry names with fragment class
        // names, so screens are expected to be pushed under those names.
        return count == 0 ? null : fm.getBackStackEntryAt(count - 1).getName();
    }

    /**
     * Sets the text directly, with no key events and no looper run.
     */
    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        View view = mActivity.findViewById(id);
        // Fails with a clear assertion when the view is missing from the current layout; the idle
        // afterwards lets posted toasts show before the caller checks them.
        assertNotNull(view);
        view.performClick();
        idle();
    }
}
