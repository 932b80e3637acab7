/*
 * Exercises the app's public entry points under Robolectric. UserTask calls travel over a MiLink
 * session to the signal server, and their results are read from a Result callback after the main
 * looper is drained. PartnerUtils is checked with freshly generated RSA keys. The crash handler,
 * MiLog timings, phone-state receiver and statistics calls are checked through Robolectric shadows
 * and recorded logs. Sign-in tests take fresh ids from sNextId, and signOut deletes any account
 * after each test so the next starts without one.
 */
package com.mi.misupport;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.server.SignalServer;
import com.mi.milink.sdk.util.SystemUtils;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.manager.ErrorCode;
import com.mi.misupport.manager.UserAccountManager;
import com.mi.misupport.milink.MiLinkClientAdapter;
import com.mi.misupport.service.PacketProcessService;
import com.mi.misupport.task.IActionCallBack;
import com.mi.misupport.task.UserTask;
import com.mi.misupport.utils.Constants;
import com.mi.misupport.utils.MiLog;
import com.mi.misupport.utils.MiSupportExceptionHandler;
import com.mi.misupport.utils.PartnerUtils;
import com.xiaomi.mistatistic.sdk.CustomSettings;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public calls: UserTask through the signal server stand-in, PartnerUtils, the crash handler PacketProcessService
 * installs, MiLog's timings, the phone-state receiver, the kick's log-off post and the statistics calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /** Fresh account ids: the signal server keeps each account's numbers and identity for the whole JVM. */
    private static final AtomicLong sNextId = new AtomicLong(7_100_000_000L + new Random().nextInt(1_000_000) * 100L);

    /**
     * Holds the last delivery. The fields are plain because call() asserts delivery on the main
     * looper, the same thread that then reads them.
     */
    private static class Result implements IActionCallBack {
        String action;
        int state;
        List<Object> values;
        boolean onMainThread;

        @Override
        public void processAction(String action, int state, Object... result) {
            this.action = action;
            this.state = state;
            // Keeps the varargs order, so assertResult compares values by position; no varargs
            // gives an empty list.
            this.values = Arrays.asList(result);
            this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @After
    public void signOut() {
        // Skipped when no account exists, as in tests that never signed in.
        if (UserAccountManager.getInstance().hasAccount()) {
            UserAccountManager.getInstance().deleteUserAccount();
        }
    }

    /** Signs a new account in as the sign-in screens do; the MiLink connection follows it into login mode. */
    private static String signIn(String serviceToken) {
        String id = String.valueOf(sNextId.incrementAndGet());
        // Called only to get the adapter singleton before the account is reset; the result is
        // unused.
        MiLinkClientAdapter.getsInstance();
        UserAccountManager um = UserAccountManager.getInstance();
        // The new account replaces any existing one.
        um.resetAccount(um.createNewFromSystemLogin(id, serviceToken, "security"));
        return id;
    }

    /** Runs a UserTask runnable off the main thread, as its caller would, then lets the UI handler deliver. */
    private static Result call(Function<IActionCallBack, Runnable> task) throws InterruptedException {
        Result result = new Result();
        Thread worker = new Thread(task.apply(result));
        worker.start();
        // A worker still running after 15 s is not stopped; the test then fails at the main-thread
        // check because nothing was delivered.
        worker.join(15000);
        // Proves the callback was posted to the main looper rather than called on the worker;
        // draining the looper then delivers it.
        assertNull("delivered before the UI handler ran", result.action);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.onMainThread);
        return result;
    }

    private static void assertResult(Result result, String action, int state, Object... values) {
        assertEquals(action, result.action);
        assertEquals(state, result.state);
        // Expected values become a list, so a list value such as singletonList must be passed as
        // one argument and is compared by equals.
        assertEquals(Arrays.asList(values), result.values);
    }

    // ---- 5. UserTask through UserManager and the signal server ----

    @Test
    public void supportedUsersListsTheNumbersChangeUserAdds() throws Exception {
        signIn("token");
        // change_user delivers state 0 and no values.
        assertResult(call(cb -> UserTask.changeSupportUsers("13800138001", cb)), "misupport.signal.change_user", 0);
        // query_users delivers the list, then the support limit, change limit and change interval,
        // in that order.
        assertResult(call(UserTask::getSupportUsers), "misupport.signal.query_users", 0,
                Collections.singletonList("13800138001"), SignalServer.SUPPORT_LIMIT, SignalServer.CHANGE_LIMIT,
                SignalServer.CHANGE_INTERVAL);
    }

    @Test
    public void identityQueryVerifyBindAndUnbind() throws Exception {
        // The card is built from the fresh account id, so each run uses a distinct one that the
        // log scan can search for exactly.
        String card = "card-" + signIn("token");
        // Before binding, the status is not-bound with an empty name.
        assertResult(call(UserTask::queryCertifiedStatus), "misupport.identity.query", 0, ErrorCode.CERTIFICATION_ID_NOT_BOUND, "");
        assertResult(call(cb -> UserTask.idVerifyBind("Li Lei", card, cb)), "misupport.identity.verify_bind", 0,
                ErrorCode.CERTIFICATION_SUCCESS, "Li Lei");
        // Scans every log line recorded so far, so a card number leaked by any earlier step of
        // this test is caught.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the card number was logged: " + item.msg, item.msg.contains(card));
        }
        assertResult(call(UserTask::queryCertifiedStatus), "misupport.identity.query", 0, ErrorCode.CERTIFICATION_SUCCESS, "Li Lei");
        assertResult(call(cb -> UserTask.idUnBind("Li Lei", card, cb)), "misupport.identity.verify_unbind", 0,
                ErrorCode.CERTIFICATION_SUCCESS, "");
        // Unbinding returns the status to not-bound.
        assertEquals(ErrorCode.CERTIFICATION_ID_NOT_BOUND, call(UserTask::queryCertifiedStatus).values.get(0));
    }

    @Test
    public void changeUserPastTheChangeLimitIsRefusedAndLeavesTheList() throws Exception {
        signIn("token");
        for (String phone : new String[]{"13800138001", "13800138002", "13800138001"}) {
            assertEquals(0, call(cb -> UserTask.changeSupportUsers(phone, cb)).state);
        }
        // After three accepted changes a fourth is refused with CODE_ERROR_CHANGE_TIMES_ENOUGH,
        // and the list is still what the third change left.
        assertEquals(ErrorCode.CODE_ERROR_CHANGE_TIMES_ENOUGH, call(cb -> UserTask.changeSupportUsers("13800138003", cb)).state);
        assertEquals(Collections.singletonList("13800138002"), call(UserTask::getSupportUsers).values.get(0));
    }

    @Test
    public void withoutAResponseEveryCallbackGetsTheFailureDefaults() throws Exception {
        signIn(null); // the server refuses a login without a service token: no connection
        // Each callback still fires with state -1 and default values: an empty list and three
        // zeros for query_users, nothing for change_user, and -1 with null for the identity calls.
        assertResult(call(UserTask::getSupportUsers), "misupport.signal.query_users", -1, new ArrayList<String>(), 0, 0, 0);
        assertResult(call(cb -> UserTask.changeSupportUsers("13800138001", cb)), "misupport.signal.change_user", -1);
        assertResult(call(UserTask::queryCertifiedStatus), "misupport.identity.query", -1, -1, null);
        assertResult(call(cb -> UserTask.idVerifyBind("Li Lei", "x", cb)), "misupport.identity.verify_bind", -1, -1, null);
        assertResult(call(cb -> UserTask.idUnBind("Li Lei", "x", cb)), "misupport.identity.verify_unbind", -1, -1, null);
    }

    // ---- 6. PartnerUtils ----

    private static String key(byte[] encoded) {
        // Keys are passed as Base64 of Java's encoded form: X.509 for public RSA keys, PKCS#8 for
        // private ones.
        return Base64.getEncoder().encodeToString(encoded);
    }

    @Test
    public void compactDataVerifiesAndExtractsWhileTamperingFails() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair ours = generator.generateKeyPair();
        KeyPair partner = generator.generateKeyPair();
        String payload = "{\"order\":\"42\",\"amount\":\"1.00\"}";

        // compactData takes the partner's public key and our private key; the result verifies with
        // our public key and decrypts only with the partner's private key.
        JSONObject request = new JSONObject(PartnerUtils.compactData(payload, "7",
                key(partner.getPublic().getEncoded()), key(ours.getPrivate().getEncoded())));
        assertTrue(PartnerUtils.checkRequestParam(request));
        assertTrue(PartnerUtils.verifySign(request, key(ours.getPublic().getEncoded())));
        assertEquals(payload, PartnerUtils.extractDataFromRequest(request, key(partner.getPrivate().getEncoded())));

        // Verifying with the wrong public key fails.
        assertFalse(PartnerUtils.verifySign(request, key(partner.getPublic().getEncoded())));
        // A second valid request supplies well-formed data and pass values to swap in; partnerId
        // is changed from 7 to 8 instead.
        JSONObject other = new JSONObject(PartnerUtils.compactData("{\"amount\":\"999\"}", "7",
                key(partner.getPublic().getEncoded()), key(ours.getPrivate().getEncoded())));
        for (String field : new String[]{"data", "pass", "partnerId"}) {
            JSONObject tampered = new JSONObject(request.toString());
            tampered.put(field, field.equals("partnerId") ? "8" : other.getString(field));
            // Changing any one field breaks the signature, so sign covers data, pass and
            // partnerId.
            assertFalse(field, PartnerUtils.verifySign(tampered, key(ours.getPublic().getEncoded())));
        }
    }

    @Test
    public void checkRequestParamRejectsMissingOrEmptyFields() throws Exception {
        JSONObject full = new JSONObject().put("data", "d").put("pass", "p").put("partnerId", "7").put("sign", "s");
        assertTrue(PartnerUtils.checkRequestParam(full));
        for (String field : new String[]{"data", "pass", "partnerId", "sign"}) {
            JSONObject missing = new JSONObject(full.toString());
            missing.remove(field);
            assertFalse(field, PartnerUtils.checkRequestParam(missing));
            // A missing field and a present but empty one are both rejected; put returns the same
            // object, so the second check reuses it.
            assertFalse(field, PartnerUtils.checkRequestParam(missing.put(field, "")));
        }
    }

    // ---- 7. Crash handler and MiLog timings; 8. the service starts with the app ----

    private static String readTrace() throws Exception {
        StringBuilder text = new StringBuilder();
        // A missing trace directory makes listFiles return null, which reads as no text.
        File[] files = new File(Global.getContext().getFilesDir(), "trace").listFiles();
        for (File file : files == null ? new File[0] : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void appStartsPacketServiceWhoseCrashHandlerLogsFlushesStopsAndPassesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the first service the app started at launch, which must be PacketProcessService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PacketProcessService.class.getName(), started.getComponent().getClassName());

        // The default handler is JVM-wide, so it is restored in finally to keep this test's
        // handler out of later tests.
        Thread.UncaughtExceptionHandler jvmDefault = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // The handler hands over to the default that was set before it was installed.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            // Creating and starting the service installs its handler as the new default, wrapping
            // the recording one set just before.
            Robolectric.buildService(PacketProcessService.class, started).create().startCommand(0, 1);
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof MiSupportExceptionHandler);

            // A unique message, so the trace checks cannot match text left by another crash.
            IllegalStateException crash = new IllegalStateException("crash-" + sNextId.incrementAndGet());
            handler.uncaughtException(Thread.currentThread(), crash);

            // The crash is passed on to the earlier default exactly once.
            assertEquals(Collections.singletonList(crash), passedOn);
            String trace = readTrace();
            assertTrue(trace.contains("E/CrashHandler: " + crash.getMessage()));
            assertTrue(trace.contains("==================MemoryInfo=================") && trace.contains("totalMemory()=")
                    && trace.contains("freeMemory()="));
            // Logged after the crash; if it reaches the trace, the handler did not stop the file
            // log.
            MiLog.w("PublicCallsTest", "after-" + crash.getMessage());
            assertFalse("the log was not stopped", readTrace().contains("after-" + crash.getMessage()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvmDefault);
        }
    }

    private static List<String> logs(String tag, String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void psAndPeLogEachActionsOwnTimeOnce() throws Exception {
        // ps returns an id per start; pe with that id logs the elapsed time.
        Integer upload = MiLog.ps("timed-upload");
        Thread.sleep(60);
        Integer download = MiLog.ps("timed-download");
        MiLog.pe(download);
        MiLog.pe(upload);
        // The repeated pe(upload) and pe(-1) add no lines; the size check of four proves it: two
        // starts and two ends.
        MiLog.pe(upload);
        MiLog.pe(-1);
        List<String> logs = logs(Constants.LOGTAG, "timed-");
        assertEquals(Arrays.asList("timed-upload starts", "timed-download starts"), logs.subList(0, 2));
        assertEquals(4, logs.size());
        // Turns, for example, "timed-download ends in 3 ms" into "3".
        long downloadMs = Long.parseLong(logs.get(2).replaceAll("timed-download ends in (\\d+) ms", "$1"));
        long uploadMs = Long.parseLong(logs.get(3).replaceAll("timed-upload ends in (\\d+) ms", "$1"));
        // Upload spans the 60 ms sleep, while download started later and ended earlier, so its
        // time is at most upload's.
        assertTrue(uploadMs >= 60 && downloadMs <= uploadMs);
    }

    @Test
    public void aProcessLookupWithoutAProcessListFindsNone() {
        // with no processes to report the activity manager answers null
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        // No process matches the name, so the lookup returns -1.
        assertEquals(-1, SystemUtils.getPidByProcessName(RuntimeEnvironment.getApplication().getPackageName()));
    }

    // ---- 8. Receiver, log-off post, statistics ----

    @Test
    public void phoneBroadcastsReachTheReceiverWhichReadsTheCallState() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver reads the call state, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logs = logs("SystemPhoneStatReceiver", "");
        // Each broadcast logs two lines, the second ending with the state name: RINGING for the
        // phone-state change, OUTING for the outgoing call.
        assertEquals(4, logs.size());
        assertTrue(logs.get(1).endsWith("RINGING"));
        assertTrue(logs.get(3).endsWith("OUTING"));
    }

    @Test
    public void statisticsCallsReachTheStatisticsSdk() {
        List<String> atStart = MiStatInterface.getRecordedEvents();
        // Only the initialize and policy records are required among the startup events.
        assertTrue(atStart.contains("initialize YOUR_APP_ID miui") && atStart.contains("policy 1 0"));
        assertFalse("uploading before the user agreed", CustomSettings.isDataUploadingEnabled());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // Tapping the positive button of the agreement dialog turns uploading on.
        agreement.findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(CustomSettings.isDataUploadingEnabled());
        controller.pause();
        List<String> events = MiStatInterface.getRecordedEvents();
        // Only events after the startup ones are compared: resume starts the main page and pause
        // ends it.
        assertEquals(Arrays.asList("page_start main_page", "page_end main_page"),
                events.subList(atStart.size(), events.size()));
        controller.stop().destroy();
    }
}
