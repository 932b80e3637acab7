/*
 * Drives the helper's side of a remote-assistance call in Robolectric: each test builds
 * MainActivity, signs an account in, taps through the screens and checks what a second signal
 * client, OtherPhone, receives as pushes. The helpers build on one another in order: signIn, then
 * enterNumber, then connect, which ends with ControllerFragment showing its controls and the other
 * phone joined. CallManager, UserAccountManager, SignalManager and SignalServer are singletons
 * that outlive each test. That is why tearDown detaches the engine observer, restores network and
 * locale, hangs up any call and deletes the account. Latches and idleUntil polls join background
 * answers back to the main looper.
 */
package com.mi.misupport;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.SignalServer;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.engine.EngineStatusObserver;
import com.mi.misupport.fragment.ControllerFragment;
import com.mi.misupport.fragment.EnterControlleePhoneFragment;
import com.mi.misupport.fragment.SystemSignInFragment;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.milink.MiLinkPacketDispatcher;
import com.mi.misupport.proto.SignalProto;
import com.mi.misupport.remote.command.PointsTrack;
import com.mi.misupport.remote.command.ReceiverInterpreter;
import com.mi.misupport.remote.view.RemoteVideoView;
import com.mi.misupport.signal.SignalCode;
import com.mi.misupport.signal.SignalManager;
import com.mi.misupport.signal.SignalStatusObserver;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.PreferenceUtils;
import com.xiaomi.accountsdk.account.XMPassport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helper's jobs: "provide assistance" from MainActivity, inviting the other phone, controlling
 * it from ControllerFragment and ending the call. The other phone is a second client of the
 * stand-in signal server.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperSideTest {
    /**
     * One counter serves every number a test invents, and incrementAndGet keeps them distinct
     * within a run. The base adds System.nanoTime() % 1000000 times 100, so separate runs start
     * from different points: a remainder of 123456 adds 12345600.
     */
    private static final AtomicLong sNextPhone = new AtomicLong(13900000000L + System.nanoTime() % 1000000 * 100);
    /**
     * Put in the phone book under the other phone's number, so the controller screen shows this
     * name instead of the number.
     */
    private static final String CONTACT_NAME = "Grandma";

    private Application mApp;
    private ActivityController<MainActivity> mMain;
    /**
     * Set only by watchEngineLeave; tearDown removes it from the shared engine adapter so it
     * cannot fire during later tests.
     */
    private EngineStatusObserver mEngineWatch;
    private AccountManager mAccounts;
    /**
     * Default locale captured before a test may change it, as the German case does; tearDown puts
     * it back.
     */
    private Locale mLocale;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAccounts = AccountManager.get(mApp);
        mLocale = Locale.getDefault();
        // Set before buildActivity, so MainActivity's lifecycle already sees the agreement
        // accepted.
        PreferenceUtils.setUserAgreeOrNot(mApp, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH); // granted at install (targetSdk 22)
        PhoneBook.install();
        // setup() runs create, start, postCreate, resume and visible; tearDown later reverses this
        // with pause, stop and destroy.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        if (mEngineWatch != null) {
            CallManager.getInstance().getEngineAdapter().removeEngineStatusObserver(mEngineWatch);
        }
        // Brings the network back and broadcasts it while MainActivity still runs, before any call
        // is hung up and the activity destroyed.
        setOnline(true);
        // hangUpCall runs only when a call is still up, since the singleton CallManager would
        // otherwise carry it into the next test.
        if (CallManager.getInstance().isUnderCall()) {
            CallManager.getInstance().hangUpCall();
        }
        mMain.pause().stop().destroy();
        // The account is removed only after the activity is gone; the last idle flushes what these
        // steps posted.
        UserAccountManager.getInstance().deleteUserAccount();
        idle();
    }

    private static String newPhone() {
        // Returns the next counter value as a decimal string.
        return String.valueOf(sNextPhone.incrementAndGet());
    }

    private static void idle() {
        // Passes a condition that is already true, bounded by 1000 ms; callers use this to settle
        // pending work after broadcasts, sign-in and teardown.
        OtherPhone.idleUntil(() -> true, 1000);
    }

    private void setOnline(boolean online) {
        // Replaces the active network with a Wi-Fi NetworkInfo in either the CONNECTED or
        // DISCONNECTED state. CONNECTIVITY_ACTION is then broadcast because changing the shadow
        // alone notifies no receiver.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * A Xiaomi account on the device, signed in to the app. Before that, the same account has
     * invited supportedNumbers numbers from another phone, which the server keeps as supported.
     */
    private List<String> signIn(int supportedNumbers) {
        // A fresh user name on each call, so the account starts with only the numbers invited
        // below.
        XMPassport.Registration user = XMPassport.register("helper" + System.nanoTime(), "pw");
        List<String> supported = new ArrayList<>();
        if (supportedNumbers > 0) {
            // The earlier phone logs in with the same user id, so its invites count against this
            // account.
            OtherPhone earlierPhone = OtherPhone.login(user.getUserId(), "token", null);
            while (supported.size() < supportedNumbers) {
                supported.add(newPhone());
                // Every invite must answer error code 0; with supportedNumbers 3 the list ends
                // with three fresh numbers in the order invited.
                assertEquals(0, earlierPhone.invite(supported.get(supported.size() - 1), null).getErrorCode());
            }
        }
        // The account is added to the device's AccountManager before the app signs in with the
        // same user id.
        shadowOf(mAccounts).addAccount(new Account(user.getUserId(), "com.xiaomi"));
        UserAccountManager accounts = UserAccountManager.getInstance();
        // createNewFromSystemLogin builds the account from id and tokens and resetAccount makes it
        // current. The returned list lets callers compare it with getPhoneList().
        accounts.resetAccount(accounts.createNewFromSystemLogin(user.getUserId(), "token", "security"));
        idle();
        return supported;
    }

    private Fragment top() {
        // The main looper is idled first so pending fragment transactions are committed. The
        // method returns null on an empty back stack; otherwise it looks up the newest entry's
        // name as a fragment tag.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = mMain.get().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        return count == 0 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
    }

    private void clickProvideAssistance() throws InterruptedException {
        // The 10 ms margin keeps back-to-back calls within one test past the interval, as in the
        // account test, which taps four times.
        Thread.sleep(CommonUtils.FAST_DOUBLE_CLICK_INTERVAL + 10); // a quicker second tap is ignored
        click(mMain.get().findViewById(R.id.provide_assistance_tv));
    }

    /**
     * Each click is followed by one main-looper idle, so its handler has run before the next click
     * is made.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click per main-loop turn
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if id is not a TextView, and NullPointerException if no view
        // has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the phone screen and types the number. */
    private View enterNumber(String phone) throws InterruptedException {
        // Needs a signed-in account and a network; otherwise the tap leads elsewhere and the
        // instanceof check fails.
        clickProvideAssistance();
        assertTrue(top() instanceof EnterControlleePhoneFragment);
        View entry = top().getView();
        ((EditText) entry.findViewById(R.id.phone_et)).setText(phone);
        return entry;
    }

    /** Signs in, invites the other phone's number and waits for ControllerFragment's controls. */
    private View connect(OtherPhone other) throws Exception {
        signIn(0);
        View entry = enterNumber(other.phone);
        View ok = entry.findViewById(R.id.ok);
        click(ok);
        // The invite is answered and the countdown runs on the button.
        OtherPhone.idleUntil(() -> !CallManager.getInstance().getCallStatus().getCaptcha().isEmpty()
                && !ok.isEnabled(), 5000);
        // Accepting waits until a captcha exists, which shows the server already holds the invite
        // to match.
        assertEquals(0, other.accept().getErrorCode());
        OtherPhone.idleUntil(() -> top() instanceof ControllerFragment, 5000);
        View root = top().getView();
        // The power button being shown marks the controls as up; root is captured once and reused
        // inside the lambda.
        OtherPhone.idleUntil(() -> root.findViewById(R.id.extra_control_power).isShown(), 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the video out
        return root;
    }

    /** The pass-through JSON of each event_notify the other phone received, in order. */
    private static List<JSONObject> commands(OtherPhone other, int count) throws Exception {
        // Waits up to 5000 ms for at least count pushes, then parses every event_notify received,
        // so the list may be longer than count. A count of 0 just reads what has arrived.
        OtherPhone.idleUntil(() -> other.pushes("event_notify").size() >= count, 5000);
        List<JSONObject> list = new ArrayList<>();
        for (SignalProto.SignalPush push : other.pushes("event_notify")) {
            list.add(new JSONObject(push.getClientPassThrough()));
        }
        return list;
    }

    private static int iconOf(View root, int id) {
        // Gives the resource id the drawable was created from, so toggled icons such as mute and
        // doodle compare as drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // downTime is 0 and eventTime is the given time. The durations checked below come from
        // these fixed times, so the swipe needs no sleeping.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Counts down once the engine has left the room. */
    private CountDownLatch watchEngineLeave() {
        // The observer may report from another thread; the latch lets the caller wait for it.
        // Keeping the observer in mEngineWatch lets tearDown remove it.
        CountDownLatch left = new CountDownLatch(1);
        mEngineWatch = new EngineStatusObserver() {
            @Override
            public void onLocalLeaved() {
                left.countDown();
            }
        };
        CallManager.getInstance().getEngineAdapter().addEngineStatusObserver(mEngineWatch);
        return left;
    }

    /**
     * The call has ended the way every end goes: engine and remote control torn down, the cancel
     * at the other phone (unless it ended the call itself), and MainActivity back with no screen
     * above it.
     */
    private void assertEnded(OtherPhone other, CountDownLatch engineLeft, int cancelsAtOther) throws Exception {
        OtherPhone.idleUntil(() -> !CallManager.getInstance().isUnderCall(), 5000);
        assertTrue(engineLeft.await(5, TimeUnit.SECONDS));
        // A touch after the end must not be performed, which shows the remote control adapter is
        // torn down.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertFalse(CallManager.getInstance().getRemoteControlAdapter().performTouchEvent(touch));
        assertEquals(mApp.getString(R.string.call_ended), ShadowToast.getTextOfLatestToast());
        // Waits for the server to go idle before counting cancel pushes, so a late one is still
        // counted.
        SignalServer.getInstance().awaitIdle(1000);
        assertEquals(cancelsAtOther, other.pushes("cancel").size());
        // The end relaunches MainActivity with EXTRA_CONTROLLEE_END. Delivering that intent to the
        // running activity must leave no fragment on the back stack.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(CallManager.EXTRA_CONTROLLEE_END, false));
        mMain.newIntent(next); // MainActivity is singleTask: the running one gets the intent
        assertNull(top());
    }

    @Test
    public void provideAssistanceFollowsTheAccountOnThePhone() throws Exception {
        // Walks three states in order: no account on the device, a device account not signed in,
        // then signed in with the network off and back on.
        UserAccountManager.getInstance().deleteUserAccount();
        // With an authenticator for the type but no account, the tap must start the add-account
        // flow and push no screen.
        shadowOf(mAccounts).addAuthenticator("com.xiaomi");
        clickProvideAssistance();
        assertNotNull(shadowOf(mAccounts).peekNextAddAccountOptions()); // the system's add-account flow
        assertNull(top());

        shadowOf(mAccounts).addAccount(new Account("1234567", "com.xiaomi"));
        clickProvideAssistance();
        assertTrue(top() instanceof SystemSignInFragment);
        assertEquals(mApp.getString(R.string.login_logined_account, "1234567"), text(top().getView(), R.id.logined_account));
        // Back leaves SystemSignInFragment, so the next tap starts from MainActivity again.
        mMain.get().onBackPressed();

        signIn(0);
        setOnline(false);
        clickProvideAssistance();
        assertEquals(mApp.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(top());
        setOnline(true);
        clickProvideAssistance();
        assertTrue(top() instanceof EnterControlleePhoneFragment);
    }

    @Test
    public void controllingSendsEachCommandToTheOtherPhone() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a decimal comma: points still go out with a dot
        OtherPhone other = OtherPhone.anonymous(newPhone());
        PhoneBook.put(other.phone, CONTACT_NAME);
        View root = connect(other);
        assertEquals(CONTACT_NAME, text(root, R.id.ctrl_name_tv));
        assertEquals(mApp.getString(R.string.controlling), text(root, R.id.ctrl_status_tv));
        RemoteVideoView video = root.findViewById(R.id.remote_video_view);
        // The remote video is drawn on a SurfaceView child of RemoteVideoView.
        assertTrue(video.getChildAt(0) instanceof SurfaceView);

        // Each button is clicked once in this order, and the sent array lists the expected action
        // and value for each, so the two must stay aligned.
        int[] buttons = {R.id.control_vol_up, R.id.control_vol_down, R.id.extra_control_power,
                R.id.extra_control_clarify, R.id.control_clarify_down, R.id.extra_control_mute,
                R.id.remote_sharing_key_menu, R.id.remote_sharing_key_home, R.id.remote_sharing_key_back};
        for (int id : buttons) {
            click(root.findViewById(id));
        }
        // One mute click has switched the icon to ctrl_unmute.
        assertEquals(R.drawable.ctrl_unmute, iconOf(root, R.id.extra_control_mute));
        root.findViewById(R.id.remote_sharing_key_menu).performLongClick();
        root.findViewById(R.id.remote_sharing_key_home).performLongClick();
        String[] sent = {"volume_change 1", "volume_change -1", "power", "quality 1", "quality -1",
                "mute_audio true", "menu", "home", "back", "long_press_menu", "long_press_home"};
        List<JSONObject> got = commands(other, sent.length);
        for (int i = 0; i < sent.length; i++) {
            JSONObject command = got.get(i).getJSONObject("control_action");
            // Joins action and value; with no value, opt returns null, giving "power null", and
            // the replace strips it to "power".
            assertEquals(sent[i], (command.getString("action") + " " + command.opt("value")).replace(" null", ""));
        }

        // A swipe goes out as first_move once 100 ms have passed, then move, then up, in fractions
        // of the video; the helped side, reading them, replays it on its own screen.
        float w = video.getWidth();
        float h = video.getHeight();
        // Events go out at 0 (down), 50 and 120 (moves), 250 (move) and 300 (up). The first batch
        // leaves at 120, the first time at least 100 ms have passed, with duration 120. Next comes
        // the move at 250 (250 - 120 = 130), then up (300 - 250 = 50).
        touch(video, MotionEvent.ACTION_DOWN, 0, w / 2, h / 4);
        touch(video, MotionEvent.ACTION_MOVE, 50, w / 2, h / 2);
        touch(video, MotionEvent.ACTION_MOVE, 120, w / 4, h / 2);
        touch(video, MotionEvent.ACTION_MOVE, 250, w / 4, h * 3 / 4);
        touch(video, MotionEvent.ACTION_UP, 300, 0, h);
        got = commands(other, sent.length + 3);
        List<String> replayed = new ArrayList<>();
        // Runnable::run runs each injection at once on this thread, so replayed is filled by the
        // time processControlAction returns.
        ReceiverInterpreter helped = new ReceiverInterpreter(Runnable::run) {
            @Override
            protected void injectMotionEvent(int action, PointsTrack.Point point) {
                replayed.add(action + "@" + Math.round(point.x) + "," + Math.round(point.y));
            }
        };
        // Fractions are scaled to 1080 by 1920: the down at w/2, h/4 replays as 540,480, and the
        // up at 0, h as 0,1920. Codes 0, 2 and 1 are MotionEvent's ACTION_DOWN, ACTION_MOVE and
        // ACTION_UP.
        helped.setControlPanelSize(1080, 1920);
        List<String> batches = new ArrayList<>();
        for (JSONObject pass : got.subList(sent.length, sent.length + 3)) {
            JSONObject command = pass.getJSONObject("control_action");
            batches.add(command.getString("action") + " " + command.getLong("duration"));
            helped.processControlAction(command);
        }
        assertEquals(Arrays.asList("first_move 120", "move 130", "up 50"), batches);
        assertEquals(Arrays.asList("0@540,480", "2@540,960", "2@270,960", "2@270,1440", "1@0,1920"), replayed);

        // With doodle on, a stroke goes out as doodle points instead of a gesture.
        click(root.findViewById(R.id.extra_control_doodle));
        // Turning doodle on sends a control with value true, and turning it off sends value false;
        // the stroke's points travel between the two.
        assertEquals(R.drawable.ctrl_graffiti_checked, iconOf(root, R.id.extra_control_doodle));
        touch(video, MotionEvent.ACTION_DOWN, 400, w / 2, h / 2);
        touch(video, MotionEvent.ACTION_MOVE, 420, w / 4, h / 2);
        touch(video, MotionEvent.ACTION_UP, 440, w / 4, h / 4);
        click(root.findViewById(R.id.extra_control_doodle));
        assertEquals(R.drawable.ctrl_graffiti, iconOf(root, R.id.extra_control_doodle));
        // Waits for more than sent.length + 4 pushes ending in doodle false, because the number of
        // point batches is not fixed.
        OtherPhone.idleUntil(() -> {
            List<SignalProto.SignalPush> pushes = other.pushes("event_notify");
            return pushes.size() > sent.length + 4 && pushes.get(pushes.size() - 1).getClientPassThrough().contains("doodle\",\"value\":false");
        }, 5000);
        got = commands(other, 0);
        int last = got.size() - 1;
        // Index sent.length + 3 is the doodle-on control, which follows the eleven clicks and
        // three swipe batches.
        assertTrue(got.get(sent.length + 3).getJSONObject("control_action").getBoolean("value"));
        assertFalse(got.get(last).getJSONObject("control_action").getBoolean("value"));
        JSONArray stroke = new JSONArray();
        // Every batch between doodle on and off is joined, so the check does not depend on how
        // points were split.
        for (JSONObject pass : got.subList(sent.length + 4, last)) {
            JSONArray data = pass.getJSONObject("doodle_action").getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                stroke.put(data.get(i));
            }
        }
        // Each point is a fraction with four digits, a dot and no leading zero, even under the
        // German default; w/4 becomes ".2500".
        assertEquals("[{\"x\":\".5000\",\"y\":\".5000\"},{\"x\":\".2500\",\"y\":\".5000\"},{\"x\":\".2500\",\"y\":\".2500\"}]",
                stroke.toString());
    }

    @Test
    public void phoneScreenShowsTheSlotsLeftAndRefusesPastTheLimit() throws Exception {
        // The account already holds SUPPORT_LIMIT numbers.
        signIn(SignalServer.SUPPORT_LIMIT);
        View entry = enterNumber(newPhone());
        TextView tips = entry.findViewById(R.id.control_tips);
        OtherPhone.idleUntil(tips::isShown, 5000);
        // Quantity 5 with arguments 5 and 0 is the text for a full account.
        assertEquals(mApp.getResources().getQuantityString(R.plurals.control_tips, 5, 5, 0), tips.getText().toString());

        TextView ok = entry.findViewById(R.id.ok);
        // The server (synchronized on itself) answers after the countdown's first tick, as over a network.
        synchronized (SignalServer.getInstance()) {
            // While this monitor is held the server cannot answer, so ok is disabled by the
            // countdown first; leaving the block lets the refusal arrive.
            click(ok);
            OtherPhone.idleUntil(() -> !ok.isEnabled(), 5000);
        }
        String limit = mApp.getString(R.string.control_up_to_limit);
        OtherPhone.idleUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()), 5000);
        // After the refusal, ok is enabled again with its normal text, and no call has started.
        assertTrue(ok.isEnabled());
        assertEquals(mApp.getString(R.string.ok), ok.getText().toString());
        assertFalse(CallManager.getInstance().isUnderCall());
    }

    @Test
    public void theSlotsTipShowsFromTwoBelowTheLimit() throws Exception {
        // Three below the limit the tip stays hidden; two below, it shows with arguments 5 and 2.
        List<String> supported = signIn(SignalServer.SUPPORT_LIMIT - 3);
        View entry = enterNumber(newPhone());
        // Waits until the account's phone list equals the invited numbers, so the tip decision has
        // had its input.
        OtherPhone.idleUntil(() -> UserAccountManager.getInstance().getPhoneList().equals(supported), 5000);
        Thread.sleep(200); // the tip would follow on the main thread
        idle();
        assertFalse(entry.findViewById(R.id.control_tips).isShown());
        mMain.get().onBackPressed();

        // A second sign-in replaces the current account through resetAccount.
        signIn(SignalServer.SUPPORT_LIMIT - 2);
        TextView tips = enterNumber(newPhone()).findViewById(R.id.control_tips);
        OtherPhone.idleUntil(tips::isShown, 5000);
        assertEquals(mApp.getResources().getQuantityString(R.plurals.control_tips, 5, 5, 2), tips.getText().toString());
    }

    @Test
    public void cancelNeedsTheOtherPartyButLeavingTheScreenWithdrawsTheInvite() throws Exception {
        OtherPhone other = OtherPhone.anonymous(newPhone());
        signIn(0);
        click(enterNumber(other.phone).findViewById(R.id.ok));
        OtherPhone.idleUntil(() -> !CallManager.getInstance().getCallStatus().getCaptcha().isEmpty(), 5000);
        // Copy-on-write because onSendCancelFailed may run on a different thread from the one
        // reading failed.
        List<Integer> failed = new CopyOnWriteArrayList<>();
        SignalStatusObserver watch = new SignalStatusObserver() {
            @Override
            public void onSendCancelFailed(int errCode) {
                failed.add(errCode);
            }
        };
        SignalManager.getInstance().addSignalStatusObserver(watch);
        // Back while waiting for the answer pops the phone screen.
        mMain.get().onBackPressed();
        assertNull(top()); // the screen's view is gone: it withdrew the invite with sendCancelCall
        SignalManager.getInstance().sendCancel(); // nobody has accepted: nothing to cancel
        OtherPhone.idleUntil(() -> failed.size() == 1, 5000);
        SignalManager.getInstance().removeSignalStatusObserver(watch);
        // The failed cancel must report exactly 10002.
        assertEquals(10002, (int) failed.get(0));
        SignalServer.getInstance().awaitIdle(1000);
        // The withdrawn invite leaves nothing to accept, so the other phone's accept fails with
        // MISMATCHED_CAPTCHA.
        assertEquals(SignalCode.MISMATCHED_CAPTCHA, other.accept().getErrorCode());
    }

    @Test
    public void endAndBackAskFirstThenOkHangsUp() throws Exception {
        OtherPhone other = OtherPhone.anonymous(newPhone());
        View root = connect(other);
        // The other phone's number was never put in the phone book, so the name field shows the
        // number.
        assertEquals(other.phone, text(root, R.id.ctrl_name_tv)); // not a contact: the number
        // Back during a call asks first; pressing cancel in the dialog closes it and the call goes
        // on.
        mMain.get().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.assist_out_message), text(dialog.getWindow().getDecorView(), R.id.message_tv));
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(CallManager.getInstance().isUnderCall());

        // The observer is added before ending, so onLocalLeaved cannot be missed.
        CountDownLatch engineLeft = watchEngineLeave();
        click(root.findViewById(R.id.extra_control_end));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // This side ended the call, so exactly one cancel reaches the other phone.
        assertEnded(other, engineLeft, 1);
    }

    @Test
    public void onlyACancelForThisRoomEndsTheCall() throws Exception {
        OtherPhone other = OtherPhone.anonymous(newPhone());
        View root = connect(other);
        // A cancel from the other phone's vuid but for roomId one below the current room, wrapped
        // as a push packet the way the server sends them.
        SignalProto.SignalPush stale = SignalProto.SignalPush.newBuilder().setAction("cancel").setSignalSeq("stale" + System.nanoTime())
                .setFromVuid(other.client.getVuid()).setRoomId(other.roomId - 1).build();
        PacketData packet = new PacketData();
        packet.setCommand(SignalServer.PUSH_COMMAND);
        packet.setIsPushPacket(true);
        packet.setData(stale.toByteArray());
        MiLinkPacketDispatcher.getInstance().dispatchPacketData(packet); // as a late push of an earlier call
        click(root.findViewById(R.id.control_vol_up)); // queued behind it
        // Once the volume command has arrived, the stale cancel ahead of it has been handled, and
        // the call must still be up.
        commands(other, 1);
        assertTrue(CallManager.getInstance().isUnderCall());

        CountDownLatch engineLeft = watchEngineLeave();
        // The other phone cancels this time, so no cancel push comes back to it and the expected
        // count is 0.
        assertEquals(0, other.cancel().getErrorCode());
        assertEnded(other, engineLeft, 0);
    }

    @Test
    public void wifiOffOrLostDuringACallHangsUp() throws Exception {
        OtherPhone first = OtherPhone.anonymous(newPhone());
        connect(first);
        CountDownLatch engineLeft = watchEngineLeave();
        // A WIFI_STATE_DISABLED broadcast ends the first call; the second ends on a disconnected
        // NETWORK_STATE_CHANGED_ACTION.
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEnded(first, engineLeft, 1);

        // The second call uses a new OtherPhone with its own number.
        OtherPhone second = OtherPhone.anonymous(newPhone());
        connect(second);
        engineLeft = watchEngineLeave();
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.DISCONNECTED)));
        assertEnded(second, engineLeft, 1);
    }

    @Test
    public void losingTheNetworkOnThePhoneScreenShowsTheBarAndDisablesOk() throws Exception {
        signIn(0);
        View entry = enterNumber(newPhone());
        View ok = entry.findViewById(R.id.ok);
        assertTrue(ok.isEnabled());
        // Going offline shows the net error bar and disables ok; coming back online reverses both
        // without leaving the screen.
        setOnline(false);
        assertTrue(entry.findViewById(R.id.net_error_close).isShown());
        assertFalse(ok.isEnabled());
        setOnline(true);
        assertFalse(entry.findViewById(R.id.net_error_close).isShown());
        assertTrue(ok.isEnabled());
    }
}
