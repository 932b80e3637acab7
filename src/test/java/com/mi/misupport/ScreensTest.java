/*
 * Drives MainActivity and its fragments under Robolectric against the signal server, with
 * OtherPhone as the remote party, and checks the audio route given to the engine and AudioManager.
 * Tests needing the activity call startApp first: it marks the agreement given, builds the
 * activity and waits until the app's MiLink vuid is the call's local user id. All waiting goes
 * through OtherPhone.idleUntil, which also drains the main looper; fragments are reached by tag,
 * and the engine and MiLink client by reflection. tearDown unregisters from EventBus, hangs up,
 * flushes and destroys the activity, so each test starts without a call.
 */
package com.mi.misupport;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mi.milink.sdk.client.MiLinkClient;
import com.mi.milink.sdk.server.SignalServer;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.engine.EngineAdapter;
import com.mi.misupport.fragment.AreaCodeFragment;
import com.mi.misupport.fragment.CaptchaAssignFragment;
import com.mi.misupport.fragment.ChooseAsstObjFragment;
import com.mi.misupport.fragment.ControllerFragment;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.milink.MiLinkClientAdapter;
import com.mi.misupport.receiver.HeadsetEventManager;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.PreferenceUtils;
import com.mi.misupport.view.IndexableRecyclerView;
import com.xiaomi.conferencemanager.ConferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The area code, captcha and choose-object screens as their openFragment / replaceFragment open
 * them, and the audio routing of a call.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final long WAIT_MS = 5000;

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Filled by onEvent while this test is registered with EventBus.
     */
    private AreaCodeFragment.AreaCodeChangeEvent mAreaEvent;

    @After
    public void tearDown() {
        // Runs after every test, including those that never registered.
        EventBus.getDefault().unregister(this);
        // Hangs up even with no call, then flushes so the hang-up's posted work finishes before
        // the activity is destroyed.
        CallManager.getInstance().hangUpCall();
        OtherPhone.idleUntil(() -> true, WAIT_MS);
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * EventBus calls this by its name and event type, only between register and unregister.
     */
    public void onEvent(AreaCodeFragment.AreaCodeChangeEvent event) {
        mAreaEvent = event;
    }

    @Test
    public void audioRouteFollowsHeadsetAndBluetoothDuringCall() {
        startApp();
        String myNumber = freshNumber();
        // An anonymous helper with no number invites this phone's fresh number; the captcha from
        // its response is what the app verifies to join.
        OtherPhone helper = OtherPhone.anonymous(null);
        assertEquals(0, helper.invite(myNumber, null).getErrorCode());
        // The invited number is set as the local number before the captcha is verified.
        UserAccountManager.getInstance().setLocalPhoneNumber(myNumber);
        CallManager.getInstance().verifyCaptcha(mActivity, String.valueOf(helper.captcha));
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        // joined without a headset: speaker
        OtherPhone.idleUntil(() -> Boolean.TRUE.equals(engineSpeakerOn()), WAIT_MS);
        assertTrue(am.isSpeakerphoneOn());
        // The headset receiver is registered while the call runs.
        assertTrue(headsetReceiver() != null);

        // SCO connected moves the engine off the speaker and turns on Bluetooth SCO.
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        OtherPhone.idleUntil(() -> Boolean.FALSE.equals(engineSpeakerOn()), WAIT_MS);
        assertTrue(am.isBluetoothScoOn());

        // a wired headset wins over Bluetooth; unplugging it goes back to Bluetooth, not the speaker
        am.setWiredHeadsetOn(true);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(am.isSpeakerphoneOn());
        am.setWiredHeadsetOn(false);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(am.isSpeakerphoneOn());

        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        OtherPhone.idleUntil(() -> Boolean.TRUE.equals(engineSpeakerOn()), WAIT_MS);
        // With SCO gone and no wired headset, the speaker comes back.
        assertTrue(am.isSpeakerphoneOn());

        // the route ends with the call, and an event that arrived just before the hang-up changes
        // nothing after it
        headsetReceiver().onReceive(mActivity, new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        CallManager.getInstance().hangUpCall();
        // The wait ends when the receiver is unregistered; both speaker and SCO must then be off
        // even though a SCO connect arrived just before.
        OtherPhone.idleUntil(() -> headsetReceiver() == null, WAIT_MS);
        assertFalse(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void theHookNeedsItsPermissionAndABluetoothConnectWaitsWithoutBlocking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        HeadsetEventManager events = new HeadsetEventManager();
        List<Integer> told = new ArrayList<>();
        // Records each message code the manager sends to observers, on the main looper.
        events.addObserver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        });
        try {
            // the hook action reaches the receiver only from senders holding its permission
            broadcast(new Intent(HeadsetEventManager.ACTION_MEDIA_KEYEVENT_HEADSETHOOK_RECEIVER));
            assertEquals(Arrays.asList(), told);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HeadsetEventManager.PERMISSION_HEADSET_HOOK);
            broadcast(new Intent(HeadsetEventManager.ACTION_MEDIA_KEYEVENT_HEADSETHOOK_RECEIVER));
            assertEquals(Arrays.asList(HeadsetEventManager.MSG_ACCEPT_BY_EARPHONE), told);

            // Timed on the test thread; if handling the connect blocked the main thread, the 4000
            // ms check fails.
            long start = System.currentTimeMillis();
            broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
            assertTrue("the main thread was held up", System.currentTimeMillis() - start < 4000);
            // Nothing new arrives at once; the connect notice comes only when the main looper runs
            // delayed work within 5 s.
            assertEquals(1, told.size());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals(Arrays.asList(HeadsetEventManager.MSG_ACCEPT_BY_EARPHONE,
                    HeadsetEventManager.MSG_BLUETOOTH_HEADSET_CONNECTED), told);
        } finally {
            // Unregisters the manager so it does not receive later tests' broadcasts.
            events.destroy();
        }
    }

    @Test
    public void areaCodesSortedByNameWithIndexBarAndTapPostsCode() {
        startApp();
        EventBus.getDefault().register(this);
        AreaCodeFragment.openFragment(mActivity);
        IndexableRecyclerView list = (IndexableRecyclerView) topFragment(AreaCodeFragment.class)
                .getView().findViewById(R.id.recycler_view);
        // Rows are bound after layout, so the test waits for at least one before reading.
        OtherPhone.idleUntil(() -> list.getChildCount() > 0, WAIT_MS);
        assertEquals(Arrays.asList("Afghanistan", "Albania", "Algeria"), Arrays.asList(
                rowName(list, 0), rowName(list, 1), rowName(list, 2)));

        // names that do not start with A-Z come last, under '#'
        touchIndexBar(list, '#');
        // Åland starts with Å, outside A-Z, so it is the last row.
        assertEquals("Åland Islands", rowName(list, list.getChildCount() - 1));
        touchIndexBar(list, 'I');
        assertEquals("Iceland", rowName(list, 0));
        assertEquals("India", rowName(list, 1));
        assertEquals("+91", ((TextView) list.getChildAt(1).findViewById(R.id.number_tv)).getText().toString());

        // Tapping India closes the screen and posts its code without the plus and a list of
        // allowed number lengths.
        list.getChildAt(1).performClick();
        OtherPhone.idleUntil(() -> mActivity.getSupportFragmentManager()
                .findFragmentByTag(AreaCodeFragment.class.getName()) == null, WAIT_MS);
        assertEquals("91", mAreaEvent.getCountryCode());
        assertEquals(Arrays.asList(10), mAreaEvent.getNumLen());
        // an empty key, as from a cleared search, matches
        assertTrue(CommonUtils.match("India", ""));
    }

    @Test
    public void captchaScreenWarnsWithoutWifiShowsCaptchaAndOpensControllerOnAccept() {
        startApp();
        // ControllerFragment looks the number up in the phone book
        PhoneBook.install();
        // The helped phone has a fresh number, which the app then invites.
        OtherPhone helped = OtherPhone.anonymous(freshNumber());
        UserAccountManager.getInstance().setToPhoneNumber(helped.phone);
        CaptchaAssignFragment.openFragment(mActivity);
        // No Wi-Fi network is set here, so opening the screen shows the Wi-Fi warning toast.
        assertEquals(mActivity.getString(R.string.WIFI_disabled), ShadowToast.getTextOfLatestToast());

        TextView captcha = topFragment(CaptchaAssignFragment.class).getView().findViewById(R.id.captcha);
        OtherPhone.idleUntil(() -> captcha.getText().length() > 0, WAIT_MS);
        // The captcha shows as exactly six digits.
        assertTrue(captcha.getText().toString().matches("\\d{6}"));

        // The helped phone accepts its own number's invite; the controller screen appears once the
        // app handles the accept push.
        assertEquals(0, helped.accept().getErrorCode());
        OtherPhone.idleUntil(() -> {
            Fragment controller = mActivity.getSupportFragmentManager().findFragmentByTag(ControllerFragment.class.getName());
            return controller != null && controller.getView().findViewById(R.id.extra_control_power).isShown();
        }, WAIT_MS);
        assertTrue(CallManager.getInstance().isUnderCall());
    }

    @Test
    public void leavingCaptchaScreenHangsUpAndALateAcceptStartsNoCall() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set, so this time no toast appears.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        OtherPhone helped = OtherPhone.anonymous(freshNumber());
        UserAccountManager.getInstance().setToPhoneNumber(helped.phone);
        CaptchaAssignFragment.openFragment(mActivity);
        assertNull(ShadowToast.getLatestToast());
        View screen = topFragment(CaptchaAssignFragment.class).getView();
        TextView captcha = screen.findViewById(R.id.captcha);
        OtherPhone.idleUntil(() -> captcha.getText().length() > 0, WAIT_MS);

        // Going back leaves the screen and hangs up.
        screen.findViewById(R.id.back_iv).performClick();
        OtherPhone.idleUntil(() -> mActivity.getSupportFragmentManager()
                .findFragmentByTag(CaptchaAssignFragment.class.getName()) == null, WAIT_MS);
        assertFalse(CallManager.getInstance().isUnderCall());
        Intent end = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Leaving starts an activity with the controllee-end flag set true.
        assertTrue(end.getBooleanExtra(CallManager.EXTRA_CONTROLLEE_END, false));

        // The late accept still succeeds at the server; the app sees its room id, and after a
        // flush has still started no call and shown no controller.
        assertEquals(0, helped.accept().getErrorCode());
        OtherPhone.idleUntil(() -> CallManager.getInstance().getCallStatus().getRoomId() == helped.roomId, WAIT_MS);
        OtherPhone.idleUntil(() -> true, WAIT_MS);
        assertFalse(CallManager.getInstance().isUnderCall());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(ControllerFragment.class.getName()));
    }

    @Test
    public void captchaScreenShowsFailureWhenInviterIsAtItsLimit() {
        startApp();
        // another phone of the same account has already supported the most numbers it may
        String account = String.valueOf(5_000_000_000L + System.nanoTime() % 1_000_000_000L);
        OtherPhone sameAccount = OtherPhone.login(account, "token", null);
        // The same account invites up to its support limit from another client.
        for (int i = 0; i < SignalServer.SUPPORT_LIMIT; i++) {
            assertEquals(0, sameAccount.invite(freshNumber(), null).getErrorCode());
        }
        MiLinkClient client = appClient();
        // The app's own client logs in as that account, so its invite counts against the same
        // limit.
        client.initUseLoginMode(account, "token", "security");
        try {
            UserAccountManager.getInstance().setToPhoneNumber(freshNumber());
            CaptchaAssignFragment.replaceFragment(mActivity);
            TextView captcha = topFragment(CaptchaAssignFragment.class).getView().findViewById(R.id.captcha);
            OtherPhone.idleUntil(() -> captcha.getText().length() > 0, WAIT_MS);
            // The failure text takes the captcha's place.
            assertEquals(mActivity.getString(R.string.request_captcha_failed), captcha.getText().toString());
            assertFalse(CallManager.getInstance().isUnderCall());
        } finally {
            // back to a fresh anonymous session for the tests that follow
            client.initUseAnonymousMode();
            // Waits until CallManager takes the new anonymous vuid as its local user id.
            waitForWid(client);
        }
    }

    @Test
    public void chooseAsstObjShowsItsFiveFields() {
        startApp();
        ChooseAsstObjFragment.openFragment(mActivity);
        // Flushes pending work so the fields are laid out before their visibility is checked.
        OtherPhone.idleUntil(() -> true, WAIT_MS);
        View root = topFragment(ChooseAsstObjFragment.class).getView();
        for (int id : new int[] {R.id.asstobj_count, R.id.asstobj_avatar, R.id.asstobj_name,
                R.id.asstobj_number, R.id.asstobj_code}) {
            assertTrue(root.findViewById(id).isShown());
        }
    }

    /** MainActivity after the agreement, with MiLink connected and its wid as the local user id. */
    private void startApp() {
        // granted at install (targetSdk 22)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // Set before the activity is built, so startup sees the agreement as given.
        PreferenceUtils.setUserAgreeOrNot(RuntimeEnvironment.getApplication(), true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        waitForWid(appClient());
    }

    private static void waitForWid(MiLinkClient client) {
        // Waits for a non-zero vuid that CallManager also holds as its local user id, so calls are
        // addressed to this session.
        OtherPhone.idleUntil(() -> client.getVuid() != 0 && String.valueOf(client.getVuid())
                .equals(CallManager.getInstance().getCallStatus().getLocalUserId()), WAIT_MS);
    }

    private static MiLinkClient appClient() {
        try {
            // Reads the adapter's private client field; renaming that field breaks every test that
            // uses this.
            Field field = MiLinkClientAdapter.class.getDeclaredField("mClient");
            field.setAccessible(true);
            return (MiLinkClient) field.get(MiLinkClientAdapter.getsInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String freshNumber() {
        // 13 plus nine digits of the microsecond clock, for example nanoTime 123456789012345 gives
        // 456789012 and the number 13456789012.
        return String.format("13%09d", System.nanoTime() / 1000 % 1_000_000_000L);
    }

    private Fragment topFragment(Class<? extends Fragment> cls) {
        // Waits until the fragment with that tag exists and has a view, since it is added through
        // a transaction.
        OtherPhone.idleUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag(cls.getName()) != null
                && mActivity.getSupportFragmentManager().findFragmentByTag(cls.getName()).getView() != null, WAIT_MS);
        return mActivity.getSupportFragmentManager().findFragmentByTag(cls.getName());
    }

    private static String rowName(IndexableRecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.area)).getText().toString();
    }

    /** Touches the letter's cell of the bar along the list's right edge. */
    private static void touchIndexBar(IndexableRecyclerView list, char letter) {
        int section = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter);
        // Two pixels inside the right edge, where the bar is touched.
        float x = list.getWidth() - 2;
        float y = list.getPaddingTop() + (list.getHeight() - list.getPaddingTop() - list.getPaddingBottom()) / 27f * (section + 0.5f);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Waits until the list has laid out after the jump, so the rows read next are current.
        OtherPhone.idleUntil(() -> !list.isLayoutRequested(), WAIT_MS);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Flushes so the receivers have run before the test goes on.
        OtherPhone.idleUntil(() -> true, WAIT_MS);
    }

    private static HeadsetEventManager headsetReceiver() {
        // Looks for a registered HeadsetEventManager among the receivers for headset plug,
        // returning null when none is registered.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG))) {
            if (receiver instanceof HeadsetEventManager) {
                return (HeadsetEventManager) receiver;
            }
        }
        return null;
    }

    /** The speaker route the engine was last told, or null without an engine. */
    private static Boolean engineSpeakerOn() {
        try {
            // Follows two private fields to the ConferenceManager; a null at either step means no
            // engine and gives null.
            Field engine = EngineAdapter.class.getDeclaredField("mVideoEngine");
            engine.setAccessible(true);
            Object galileo = engine.get(CallManager.getInstance().getEngineAdapter());
            if (galileo == null) {
                return null;
            }
            Field manager = galileo.getClass().getDeclaredField("mConferenceManager");
            manager.setAccessible(true);
            ConferenceManager conference = (ConferenceManager) manager.get(galileo);
            return conference == null ? null : conference.isSpeakerOn();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
