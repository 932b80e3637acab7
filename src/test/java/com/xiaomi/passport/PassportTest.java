/*
 * Hosts GetStsUrlFragment, or FailingFragment with its password login overridden, in a bare
 * activity with user, service and password arguments and a LocalFeaturesManagerResponse. Each test
 * then clicks the first button to log in and pumps the main looper until the expected screen state
 * appears. The accounts registered with XMPassport add a captcha, a second step or a notification
 * page, which the tests answer before checking the STS url in the response's result, and the
 * failure test maps each login exception, and a null account, to an error code and message. host
 * must run first, as it sets the mActivity, mResponse and mRoot that login, visibleEditTexts and
 * the waits read.
 */
package com.xiaomi.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.stat.AccountStatInterface;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.LocalFeatures.GetStsUrlFragment;
import com.xiaomi.passport.LocalFeatures.LocalFeaturesManagerResponse;
import com.xiaomi.passport.exception.IllegalDeviceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLHandshakeException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GetStsUrlFragment hosted in an activity with its arguments, its logins run as LoginBaseTasks
 * against the account stand-in; the response handed in gets the STS url or the error code.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportTest {

    /**
     * Passed as the service_id argument, and passwordSignInReturnsTheStsUrl expects the returned
     * url to contain sid=sts-service.
     */
    private static final String SERVICE_ID = "sts-service";

    /**
     * Replaced on every host call, including each assertFailure round, so they always describe the
     * most recently hosted fragment.
     */
    private Activity mActivity;
    private LocalFeaturesManagerResponse mResponse;
    private View mRoot;

    @Test
    public void passwordSignInReturnsTheStsUrl() throws Exception {
        XMPassport.register("sts-user", "pw");
        host(new GetStsUrlFragment(), "sts-user", "pw");
        // The first visible field holding "pw" shows that the password argument was filled into
        // the form.
        assertEquals("pw", visibleEditTexts().get(0).getText().toString());

        login();
        // Finishing the activity marks the end of the flow, and the response is read only after
        // it.
        waitFor(() -> mActivity.isFinishing());
        String stsUrl = mResponse.getResult().getString("sts_url");
        assertTrue(stsUrl, stsUrl.contains("sid=" + SERVICE_ID));
    }

    @Test
    public void captchaAndTwoStepKeepTheScreenUntilSignedIn() throws Exception {
        XMPassport.register("sts-guarded", "pw").needCaptcha("c4pt").needStep2("13579");
        host(new GetStsUrlFragment(), "sts-guarded", "pw");

        login();
        // The first ImageView getting a drawable means the captcha image has loaded and the
        // captcha field is on screen.
        waitFor(() -> findAll(mRoot, ImageView.class).get(0).getDrawable() != null);
        List<EditText> fields = visibleEditTexts();
        assertEquals(2, fields.size());   // password and captcha
        // The second visible field is the captcha, and "c4pt" is the value the account was
        // registered with.
        fields.get(1).setText("c4pt");

        login();
        // Exactly one visible field that is not the password field means the screen has moved on
        // to the verification code.
        waitFor(() -> visibleEditTexts().size() == 1 && visibleEditTexts().get(0) != fields.get(0));
        EditText vcode = visibleEditTexts().get(0);
        // "00000" differs from the registered "13579", so this login must fail, set the wrong-code
        // error on the field and keep the activity open.
        vcode.setText("00000");
        login();
        waitFor(() -> vcode.getError() != null);
        assertEquals(mActivity.getString(R.string.passport_wrong_vcode), vcode.getError().toString());

        vcode.setText("13579");
        login();
        waitFor(() -> mActivity.isFinishing());
        assertNotNull(mResponse.getResult().getString("sts_url"));
        // An error code of 0 means the flow ended without an error.
        assertEquals(0, mResponse.getErrorCode());
    }

    @Test
    public void notificationPageEndingSignsInByItsPassToken() throws Exception {
        XMPassport.register("sts-notice", "pw").needNotification();
        host(new GetStsUrlFragment(), "sts-notice", "pw");

        login();
        // Peeking leaves the started intent queued, and the next line takes it off the queue.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
        Intent page = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertFalse(mActivity.isFinishing());
        assertFalse(AccountStatInterface.getInstance().getRecordedEvents()
                .contains("login_failure:need_notification"));

        // The pass token that endNotification returns for the page's data is handed back as if the
        // page had finished with RESULT_OK, and the fragment must then finish the sign-in with it.
        Bundle end = XMPassport.endNotification(page.getDataString());
        shadowOf(mActivity).receiveResult(page, Activity.RESULT_OK,
                new Intent().putExtra("passToken", end.getString("passToken")));
        waitFor(() -> mActivity.isFinishing());
        assertNotNull(mResponse.getResult().getString("sts_url"));
    }

    @Test
    public void eachLoginFailureFinishesWithItsErrorCode() throws Exception {
        // SSLHandshakeException is itself an IOException, yet it must give 10 rather than the
        // network code 2, so the mapping has to single it out before the general IO case. Two
        // exceptions and the null account all share code 3 and the server error message.
        assertFailure(new InvalidCredentialException("pwd", null), 1, R.string.passport_bad_authentication);
        assertFailure(new IOException("io"), 2, R.string.passport_error_network);
        assertFailure(new InvalidResponseException("bad"), 3, R.string.passport_error_server);
        assertFailure(new AuthenticationFailureException("auth"), 3, R.string.passport_error_server);
        assertFailure(null, 3, R.string.passport_error_server);   // no account, no exception
        assertFailure(new AccessDeniedException("denied"), 5, R.string.passport_access_denied);
        assertFailure(new InvalidUserNameException("name"), 7, R.string.passport_error_user_name);
        assertFailure(new IllegalDeviceException("device"), 9, R.string.passport_error_device_id);
        assertFailure(new SSLHandshakeException("ssl"), 10, R.string.passport_error_ssl_hand_shake);
    }

    private void assertFailure(Exception failure, int code, int description) throws Exception {
        // Static, so it must be set before hosting: the override reads it during login, and it
        // keeps its last value after the test.
        FailingFragment.sFailure = failure;
        host(new FailingFragment(), "sts-any", "pw");
        login();
        waitFor(() -> mActivity.isFinishing());
        // String.valueOf gives "null" for the no-account case, and the text is used as the
        // assertion message so a failing round names its exception.
        String what = String.valueOf(failure);
        assertEquals(what, code, mResponse.getErrorCode());
        assertEquals(what, mActivity.getString(description), mResponse.getErrorMessage());
    }

    /** Its password login ends with sFailure, or with no account when that is null. */
    public static class FailingFragment extends GetStsUrlFragment {
        static Exception sFailure;

        @Override
        protected AccountInfo getAccountInfoByPassword(String userId, String password,
                String captcha, String captchaIc, String serviceId) {
            if (sFailure != null) {
                // Lets a checked exception such as IOException escape an override that declares
                // none: E is inferred as RuntimeException, so no throws clause is needed, and the
                // original exception is thrown unchanged.
                PassportTest.<RuntimeException>sneakyThrow(sFailure);
            }
            // Returning null stands for a login that found no account, which the failure test
            // expects as code 3.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void sneakyThrow(Exception e) throws E {
        // The cast to a type variable is erased, so it never fails at run time and any Exception
        // passes through.
        throw (E) e;
    }

    // ---- helpers ----

    private void host(GetStsUrlFragment fragment, String userId, String password) {
        // A plain Activity, built and resumed, whose content frame receives the fragment.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mResponse = new LocalFeaturesManagerResponse();
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        args.putString("service_id", SERVICE_ID);
        args.putString("password", password);
        // The tests read the result and error code from mResponse, so they rely on the fragment
        // reporting to the object passed here.
        args.putParcelable("local_feature_response", mResponse);
        fragment.setArguments(args);
        // commitNow adds the fragment synchronously, so its view exists when getView is called on
        // the next line.
        mActivity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        mRoot = fragment.getView();
    }

    private void login() {
        // Clicks the first Button in depth-first order, and get(0) throws if the tree has no
        // button.
        findAll(mRoot, Button.class).get(0).performClick();
    }

    private List<EditText> visibleEditTexts() {
        List<EditText> visible = new ArrayList<>();
        for (EditText field : findAll(mRoot, EditText.class)) {
            // isShown is true only when the field and all its ancestors are visible and attached,
            // so fields in hidden steps are left out.
            if (field.isShown()) {
                visible.add(field);
            }
        }
        return visible;
    }

    /**
     * Collects matches in depth-first pre-order, the root included, which fixes the indexes the
     * tests use.
     */
    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Runs the main looper until done holds, for up to 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Main-looper tasks run before each check, since results posted from background threads
        // reach the UI only when the paused looper runs them. The condition is checked once more
        // after the deadline before the timeout assertion fails, and the 10 ms sleep leaves time
        // for background work.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
