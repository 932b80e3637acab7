package com.mi.misupport;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.misupport.activity.AlertActivity;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.dao.User;
import com.mi.misupport.dialog.MyAlertDialog;
import com.mi.misupport.engine.EngineStatusObserver;
import com.mi.misupport.fragment.EnterLocalPhoneFragment;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.remote.RecordStatusObserver;
import com.mi.misupport.remote.RemoteControlAdapter;
import com.mi.misupport.remote.command.PointsTrack;
import com.mi.misupport.remote.command.ReceiverInterpreter;
import com.mi.misupport.remote.doodle.DoodleManager;
import com.mi.misupport.remote.view.FloatRemoteControlWindow;
import com.mi.misupport.signal.SignalCode;
import com.mi.misupport.signal.SignalManager;
import com.mi.misupport.signal.SignalStatusObserver;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.PreferenceUtils;
import com.xiaomi.conferencemanager.ConferenceManager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import static com.mi.misupport.OtherPhone.idleUntil;
import static com.mi.misupport.manager.UserAccountManager.MI_CONTROL_LOCAL_PHONE;
import static com.mi.misupport.manager.UserAccountManager.MI_NICK_NAME;
import static com.mi.misupport.manager.UserAccountManager.MI_USER_ID;
import static com.mi.misupport.manager.UserAccountManager.MI_USER_NAME;
import static com.mi.misupport.manager.UserAccountManager.MI_USER_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helped side (seek assistance): this phone runs the app from MainActivity, the helper is an
 * OtherPhone on the stand-in signal server.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpedSideTest {
    private static final AtomicLong sNumber = new AtomicLong(15500000000L + new Random().nextInt(90000000));
    private static final String CONTACT_PHONE = "13700000001";

    private Application mApp;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private OtherPhone mHelper;
    /** What the engine, the recorder and the signalling report, in order. */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final EngineStatusObserver mEngineObserver = new EngineStatusObserver() {
        @Override
        public void onLocalJoined() {
            mEvents.add("joined");
        }

        @Override
        public void onLocalVideoStreamCreated() {
            mEvents.add("video");
        }
    };
    private final RecordStatusObserver mRecordObserver = new RecordStatusObserver() {
        @Override
        public void onRecordSizeChanged(int width, int height) {
            mEvents.add("size " + width + "x" + height);
        }

        @Override
        public void onRecordStarted() {
            mEvents.add("recording");
        }
    };
    private final SignalStatusObserver mSignalObserver = new SignalStatusObserver() {
        @Override
        public void onCaptchaVerifyFailed(int errCode) {
            mEvents.add("refused " + errCode);
        }
    };

    /** Records what ReceiverInterpreter injects instead of injecting it. */
    static class RecordingInterpreter extends ReceiverInterpreter {
        final List<String> done = new CopyOnWriteArrayList<>();

        RecordingInterpreter(Executor executor) {
            super(executor);
        }

        @Override
        protected void injectMotionEvent(int action, PointsTrack.Point point) {
            String name = action == MotionEvent.ACTION_DOWN ? "down" : action == MotionEvent.ACTION_UP ? "up" : "move";
            done.add(name + " " + Math.round(point.x) + "," + Math.round(point.y));
        }

        @Override
        protected void pressKey(int keyCode) {
            done.add("key " + keyCode);
        }

        @Override
        protected void longPressKey(int keyCode) {
            done.add("long " + keyCode);
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH); // install-time, as the manifest asks
        setOnline(true);
        PreferenceUtils.setUserAgreeOrNot(mApp, true);
        PhoneBook.install();
        PhoneBook.put(CONTACT_PHONE, "Alice");
        CallManager.getInstance().getEngineAdapter().addEngineStatusObserver(mEngineObserver);
        CallManager.getInstance().getRemoteControlAdapter().addRecordStatusObserver(mRecordObserver);
        SignalManager.getInstance().addSignalStatusObserver(mSignalObserver);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idleUntil(() -> !CallManager.getInstance().getCallStatus().getLocalUserId().isEmpty(), 5000);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        CallManager.getInstance().hangUpCall();
        FloatRemoteControlWindow.getInstance().removeFloatControlView();
        CallManager.getInstance().getEngineAdapter().removeEngineStatusObserver(mEngineObserver);
        CallManager.getInstance().getRemoteControlAdapter().removeRecordStatusObserver(mRecordObserver);
        SignalManager.getInstance().removeSignalStatusObserver(mSignalObserver);
        UserAccountManager.getInstance().setLocalPhoneNumber("");
        idleUntil(() -> true, 1000);
    }

    @Test
    public void seekAssistanceNeedsNetworkAndTakesOnlyAFullGoodNumber() throws Exception {
        setOnline(false);
        click(mActivity.findViewById(R.id.seek_assistance_tv));
        assertEquals(mApp.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());

        setOnline(true);
        EnterLocalPhoneFragment fragment = openNumberEntry();
        EditText phone = fragment.getView().findViewById(R.id.enter_phone);
        Button ok = fragment.getView().findViewById(R.id.ok);
        type(phone, "1381234");
        assertEquals("138 1234", phone.getText().toString());
        assertFalse(ok.isEnabled());
        type(phone, "567#");
        assertEquals("138 1234 567#", phone.getText().toString());
        assertTrue(ok.isEnabled());
        click(ok);
        assertEquals(mApp.getString(R.string.phone_num_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(CallManager.getInstance().isUnderCall());

        setOnline(false);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> !ok.isEnabled(), 1000);

        // leaving before any join lets go of the signalling
        Object observer = get(fragment, "mSignalStatusObserver");
        fragment.finish();
        idleUntil(() -> !((Collection<?>) get(SignalManager.getInstance(), "mStatusObservers")).contains(observer), 5000);
    }

    @Test
    public void okCountsDownSendingAnAcceptEveryFiveSecondsThenUnlocks() throws Exception {
        EnterLocalPhoneFragment fragment = openNumberEntry();
        EditText phone = fragment.getView().findViewById(R.id.enter_phone);
        Button ok = fragment.getView().findViewById(R.id.ok);
        type(phone, freshNumber());
        pressOkAndTakeOverTheTicks(fragment);
        assertEquals(mApp.getString(R.string.re_send, 59), ok.getText().toString());
        assertFalse(ok.isEnabled() || phone.isEnabled());

        List<Integer> acceptedAt = new ArrayList<>();
        for (int left = 59; left > 0; left--) {
            idleUntil(() -> !CallManager.getInstance().isUnderCall(), 5000);
            fragment.mWaitingJoinRoomTask.run();
            if (CallManager.getInstance().isUnderCall()) {
                acceptedAt.add(left);
            }
        }
        assertEquals(Arrays.asList(55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5), acceptedAt);
        idleUntil(() -> ok.isEnabled(), 5000);
        assertEquals(mApp.getString(R.string.ok), ok.getText().toString());
        assertTrue(phone.isEnabled());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.connecting_tips).getVisibility());
    }

    @Test
    public void aRefusedAcceptIsRetriedAndPairsWithTheInviter_denyHangsUp() throws Exception {
        String number = freshNumber();
        EnterLocalPhoneFragment fragment = openNumberEntry();
        type(fragment.getView().findViewById(R.id.enter_phone), number);
        pressOkAndTakeOverTheTicks(fragment);

        mHelper = OtherPhone.anonymous(null);
        mHelper.invite(number, info(MI_USER_ID, "42", MI_USER_NAME, "Bob",
                MI_NICK_NAME, "Bobby", MI_USER_PHONE, "13900000042",
                MI_CONTROL_LOCAL_PHONE, CONTACT_PHONE));
        for (int tick = 0; tick < 5; tick++) { // the fifth tick accepts again
            fragment.mWaitingJoinRoomTask.run();
        }
        MyAlertDialog dialog = awaitDialog();
        assertEquals(1, mHelper.pushes("accept").size());
        assertEquals(String.valueOf(mHelper.client.getVuid()), CallManager.getInstance().getCallStatus().getFirstRemoteUserId());
        assertTrue(mEvents.contains("joined"));
        assertEquals(String.format(mApp.getString(R.string.dialog_control_name_phone_tips), "Alice", CONTACT_PHONE),
                text(dialog, R.id.message_tv));
        assertEquals("Account ID: 42\nName: Bob\nAccount phone: 13900000042", text(dialog, R.id.mi_account_tv));

        click(dialog.findViewById(R.id.cancel_btn));
        idleUntil(() -> mHelper.pushes("cancel").size() == 1, 5000);
        assertFalse(CallManager.getInstance().isUnderCall());
        assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void acceptRecordsTheScreenGoesHomeAndTheFloatEndButtonHangsUp() throws Exception {
        MyAlertDialog dialog = pair();
        click(dialog.findViewById(R.id.ok_btn));
        idleUntil(() -> mEvents.contains("recording") && conference().getScreenResolution() != null, 5000);
        String size = mEvents.stream().filter(e -> e.startsWith("size ")).findFirst().get();
        Point sent = conference().getScreenResolution();
        assertEquals(size, "size " + sent.x + "x" + sent.y);
        assertTrue(mEvents.contains("video"));
        assertFalse(conference().isMicrophoneMuted());
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        mController.pause().stop(); // the home screen shows

        click(floatViews().get(0));
        Intent alert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        AlertActivity alertActivity = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertTrue(alertActivity.isFinishing());
        idleUntil(() -> mHelper.pushes("cancel").size() == 1 && floatViews().isEmpty(), 5000);

        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertTrue(main.getBooleanExtra(CallManager.EXTRA_CONTROLLEE_END, false));
        mController.restart().newIntent(main).resume();
        idleUntil(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == 0, 1000);
    }

    @Test
    public void theHelpersCommandsArePerformedHere() throws Exception {
        click(pair().findViewById(R.id.ok_btn));
        idleUntil(() -> mEvents.contains("recording") && !floatViews().isEmpty(), 5000);
        RemoteControlAdapter adapter = CallManager.getInstance().getRemoteControlAdapter();
        RecordingInterpreter interpreter = new RecordingInterpreter((Executor) get(adapter, "mInterpreterWorker"));
        field(adapter, "mInterpreter").set(adapter, interpreter); // records instead of injecting
        interpreter.setControlPanelSize(GlobalData.screenWidth, GlobalData.screenHeight);
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(mApp).clearNextStartedActivities();

        control("first_move", 20, points(.5, .25, .5, .5));
        control("up", 10, points(.5, .75));
        control("up", 10, points(.25, .5)); // a tap
        control("unknown", null, null);
        mHelper.eventNotify("{\"control_action\":{}}"); // no action: dropped
        for (String key : new String[]{"back", "menu", "long_press_menu", "long_press_home", "power", "home"}) {
            control(key, null, null);
        }
        control("volume_change", 1, null);
        control("quality", 9, null);
        control("mute_audio", true, null);
        control("doodle", true, null);
        idleUntil(() -> floatViews().size() == 2 && conference().isMicrophoneMuted(), 5000);
        assertEquals(Arrays.asList("down " + at(.5, .25), "move " + at(.5, .5), "up " + at(.5, .75),
                "down " + at(.25, .5), "up " + at(.25, .5), "key " + KeyEvent.KEYCODE_BACK, "key " + KeyEvent.KEYCODE_MENU, "long " + KeyEvent.KEYCODE_MENU,
                "long " + KeyEvent.KEYCODE_HOME, "key " + KeyEvent.KEYCODE_POWER), interpreter.done);
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Point full = new Point(GlobalData.screenWidth & ~15, GlobalData.screenHeight & ~15);
        idleUntil(() -> full.equals(conference().getScreenResolution()), 5000);
        assertTrue(DoodleManager.getsInstance().isDoodleMode());

        View layer = floatViews().get(1);
        long time = System.currentTimeMillis();
        shadowOf(layer).clearWasInvalidated();
        stroke(time);
        idleUntil(() -> shadowOf(layer).wasInvalidated(), 5000);
        shadowOf(layer).clearWasInvalidated();
        stroke(time - 1); // batches not newer than the last drawn are dropped
        stroke(time);
        control("doodle", false, null);
        idleUntil(() -> floatViews().size() == 1, 5000);
        assertFalse(shadowOf(layer).wasInvalidated());

        mHelper.cancel();
        idleUntil(() -> floatViews().isEmpty() && !CallManager.getInstance().isUnderCall(), 5000);
    }

    @Test
    public void theDialogNamesTheHelperByWhatItsInfoHolds() throws Exception {
        EnterLocalPhoneFragment fragment = openNumberEntry();
        String[] lines = dialogFor(fragment, info(MI_USER_ID, "42",
                MI_NICK_NAME, "Bobby", MI_CONTROL_LOCAL_PHONE, "13700000002"));
        assertEquals(String.format(mApp.getString(R.string.dialog_control_pure_phone_tips), "13700000002"), lines[0]);
        assertEquals("Account ID: 42\nName: Bobby", lines[1]);
        lines = dialogFor(fragment, info(MI_USER_NAME, "Bob"));
        assertEquals(String.format(mApp.getString(R.string.dialog_control_mi_account_tips), ""), lines[0]);
        assertEquals("\nName: Bob", lines[1]);
        CallManager.getInstance().setConnected(false);
    }

    // ---- helpers ----

    /** The other phone invites a fresh number; this phone enters it and presses OK. */
    private MyAlertDialog pair() throws Exception {
        String number = freshNumber();
        mHelper = OtherPhone.anonymous(null);
        assertEquals(0, mHelper.invite(number, info(MI_USER_ID, "42")).getErrorCode());
        EnterLocalPhoneFragment fragment = openNumberEntry();
        type(fragment.getView().findViewById(R.id.enter_phone), number);
        click(fragment.getView().findViewById(R.id.ok));
        return awaitDialog();
    }

    /**
     * Presses OK, stops the countdown's timer once its first tick has sent an accept (the test runs
     * the later ticks) and waits for that accept to be refused, as nobody invited the number yet.
     */
    private void pressOkAndTakeOverTheTicks(EnterLocalPhoneFragment fragment) throws InterruptedException {
        String refused = "refused " + SignalCode.MISMATCHED_CAPTCHA;
        click(fragment.getView().findViewById(R.id.ok));
        while (!CallManager.getInstance().isUnderCall() && !mEvents.contains(refused)) {
            Thread.sleep(1); // the first tick comes after 5 ms, the next a second later
        }
        fragment.mWaitingJoinRoomTask.cancel();
        View ok = fragment.getView().findViewById(R.id.ok);
        // the first tick's refresh locks the button once that tick is done
        idleUntil(() -> mEvents.contains(refused) && !CallManager.getInstance().isUnderCall() && !ok.isEnabled(), 5000);
    }

    private EnterLocalPhoneFragment openNumberEntry() throws InterruptedException {
        Thread.sleep(CommonUtils.FAST_DOUBLE_CLICK_INTERVAL); // a click sooner after the last is ignored
        click(mActivity.findViewById(R.id.seek_assistance_tv));
        return (EnterLocalPhoneFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(EnterLocalPhoneFragment.class.getName());
    }

    private static MyAlertDialog awaitDialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (MyAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The local join's dialog for the given pass-through info: its message and account lines. */
    private static String[] dialogFor(EnterLocalPhoneFragment fragment, String info) {
        UserAccountManager.getInstance().setFromUser(new User());
        UserAccountManager.getInstance().setFromXiaomiUserInfo(info);
        Message localJoined = Message.obtain(null, 3); // MSG_LOCALJOINED
        fragment.new MainUIHandler(Looper.getMainLooper()).handleMessage(localJoined);
        MyAlertDialog dialog = (MyAlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return new String[]{text(dialog, R.id.message_tv), text(dialog, R.id.mi_account_tv)};
    }

    /** The helper sends a control_action as SenderPerformer builds it; with data, value is the duration. */
    private void control(String action, Object value, JSONArray data) throws Exception {
        JSONObject command = new JSONObject().put("action", action).put("timestamp", 1);
        command = data != null ? command.put("duration", value).put("data", data) : command.put("value", value);
        assertEquals(0, mHelper.eventNotify(new JSONObject().put("control_action", command).toString()).getErrorCode());
    }

    /** The helper sends a doodle_action batch of one point, as DoodleManager sends it. */
    private void stroke(long time) throws Exception {
        JSONObject batch = new JSONObject().put("id", "s").put("timestamp", time).put("data", points(.5, .5));
        mHelper.eventNotify(new JSONObject().put("doodle_action", batch).toString());
    }

    /** Where a point given as fractions lands on this screen. */
    private static String at(double x, double y) {
        return Math.round(GlobalData.screenWidth * x) + "," + Math.round(GlobalData.screenHeight * y);
    }

    private static JSONArray points(double... xy) throws Exception {
        JSONArray points = new JSONArray();
        for (int i = 0; i < xy.length; i += 2) {
            points.put(new JSONObject().put("x", String.valueOf(xy[i])).put("y", String.valueOf(xy[i + 1])));
        }
        return points;
    }

    private static String info(String... keysAndValues) throws Exception {
        JSONObject info = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            info.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return info.toString();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The windows this app shows over other apps. */
    private List<View> floatViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View view : wm.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }

    /** The engine stand-in of the current call. */
    private static ConferenceManager conference() {
        Object engine = get(CallManager.getInstance().getEngineAdapter(), "mVideoEngine");
        return (ConferenceManager) get(engine, "mConferenceManager");
    }

    private static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String freshNumber() {
        return String.valueOf(sNumber.incrementAndGet());
    }

    private static void type(EditText editText, String text) {
        for (char c : text.toCharArray()) {
            editText.append(String.valueOf(c));
        }
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
