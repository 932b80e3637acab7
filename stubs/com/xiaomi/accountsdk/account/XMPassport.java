// Stand-in for the account SDK's XMPassport: password, step-2, notification and pass-token logins
// per service id, captcha images and user info. There is no network: the answers come from an
// in-memory account registry that a test or the start fills through register(); the ids and
// tokens it issues are random.
package com.xiaomi.accountsdk.account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.CookieManager;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.accountsdk.account.data.XiaomiUserInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.passport.data.XMPassportInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMPassport {
    private static final String HOST = "https://account.example";
    private static final SecureRandom sRandom = new SecureRandom();
    private static long sNextUserId = 1000000000L + sRandom.nextInt(1000000000);
    private static final List<Registration> sUsers = new ArrayList<>();
    private static final Map<String, Registration> sIcks = new HashMap<>();
    private static final Map<String, Registration> sPassTokens = new HashMap<>();
    private static final Map<String, Registration> sNotices = new HashMap<>();
    private static final Map<String, Registration> sNoticeEnds = new HashMap<>();
    private static final Map<String, String> sStep1Signs = new HashMap<>();
    private static final Map<String, Registration> sStep1Tokens = new HashMap<>();

    /**
     * An account of the registry. Each need set here makes a password login stop at that step:
     * captcha (until the code and an ick of its image are sent), then password, notification,
     * step 2.
     */
    public static final class Registration {
        private final String mUserName;
        private final String mPassword;
        private final String mUserId;
        private final String mEncryptedUserId = newToken();
        private volatile String mCaptchaCode;
        private volatile String mCaptchaUrl;
        private volatile String mStep2Code;
        private volatile boolean mNeedNotification;
        private volatile String mNickName;
        private volatile String mPhone;
        private volatile String mEmail;

        private Registration(String userName, String password, String userId) {
            mUserName = userName;
            mPassword = password;
            mUserId = userId;
        }

        public String getUserId() {
            return mUserId;
        }

        public Registration needCaptcha(String code) {
            mCaptchaCode = code;
            mCaptchaUrl = HOST + "/captcha?k=" + newToken();
            return this;
        }

        public Registration needStep2(String code) {
            mStep2Code = code;
            return this;
        }

        public Registration needNotification() {
            mNeedNotification = true;
            return this;
        }

        public Registration profile(String nickName, String phone, String email) {
            mNickName = nickName;
            mPhone = phone;
            mEmail = email;
            return this;
        }
    }

    /**
     * Adds an account that signs in by its user name or its generated numeric user id. A later
     * registration of the same name hides the earlier one.
     */
    public static synchronized Registration register(String userName, String password) {
        Registration user = new Registration(userName, password, String.valueOf(sNextUserId++));
        sUsers.add(user);
        return user;
    }

    public static synchronized AccountInfo loginByPassword(String user, String serviceId,
            String deviceId, String password, String captCode, String captIck,
            MetaLoginData metaLoginData, boolean returnStsUrl)
            throws IOException, InvalidResponseException, InvalidCredentialException,
            InvalidUserNameException, NeedVerificationException, NeedCaptchaException,
            AccessDeniedException, AuthenticationFailureException, NeedNotificationException {
        Registration account = find(user);
        if (account == null) {
            throw new InvalidUserNameException("no account " + user);
        }
        if (account.mCaptchaCode != null && !(account.mCaptchaCode.equalsIgnoreCase(captCode)
                && sIcks.get(captIck) == account)) {
            throw new NeedCaptchaException(account.mCaptchaUrl);
        }
        if (!account.mPassword.equals(password)) {
            throw new InvalidCredentialException("wrong password", account.mCaptchaUrl);
        }
        if (account.mNeedNotification) {
            String notificationUrl = HOST + "/notice?n=" + newToken();
            sNotices.put(notificationUrl, account);
            throw new NeedNotificationException(notificationUrl,
                    new SimpleRequest.StringContent(notificationUrl));
        }
        if (account.mStep2Code != null) {
            String step1Token = newToken();
            MetaLoginData step2Data = new MetaLoginData(newToken());
            sStep1Tokens.put(step1Token, account);
            sStep1Signs.put(step1Token, step2Data.getSign());
            throw new NeedVerificationException(step2Data, step1Token);
        }
        return issue(account, serviceId);
    }

    /**
     * A wrong code gives a NeedVerificationException without a token.
     */
    public static synchronized AccountInfo loginByStep2(String user, String serviceId,
            String deviceId, String code, MetaLoginData metaLoginData, boolean trustDevice,
            String step1Token) throws NeedVerificationException, IOException,
            AccessDeniedException, AuthenticationFailureException, InvalidResponseException {
        Registration account = sStep1Tokens.get(step1Token);
        if (account == null || account != find(user) || metaLoginData == null
                || !metaLoginData.getSign().equals(sStep1Signs.get(step1Token))) {
            throw new AuthenticationFailureException("no step-1 login for " + user);
        }
        if (!account.mStep2Code.equals(code)) {
            throw new NeedVerificationException(metaLoginData, null);
        }
        return issue(account, serviceId);
    }

    public static synchronized AccountInfo loginByPassToken(String user, String passToken,
            String serviceId) throws InvalidUserNameException, InvalidCredentialException {
        Registration account = find(user);
        if (account == null) {
            throw new InvalidUserNameException("no account " + user);
        }
        if (sPassTokens.get(passToken) != account) {
            throw new InvalidCredentialException("wrong pass token", null);
        }
        return issue(account, serviceId);
    }

    /**
     * Finishes a login that stopped at a notification, once its page has ended at location.
     */
    public static synchronized AccountInfo parseLoginResult(String user,
            SimpleRequest.StringContent loginContent, String serviceId, String location)
            throws IOException, InvalidResponseException {
        Registration account = find(user);
        if (account == null || loginContent == null
                || sNotices.get(loginContent.getBody()) != account
                || sNoticeEnds.get(location) != account) {
            throw new InvalidResponseException("no finished notification for " + user);
        }
        return issue(account, serviceId);
    }

    /**
     * What the notification page does when the user has gone through it: sets the cookie that
     * tells the page has ended at its location, and hands back "location" and a "passToken".
     */
    public static synchronized Bundle endNotification(String notificationUrl) {
        Registration account = sNotices.get(notificationUrl);
        Bundle result = new Bundle();
        if (account != null) {
            String location = HOST + "/notice/end?t=" + newToken();
            String passToken = newToken();
            sNoticeEnds.put(location, account);
            sPassTokens.put(passToken, account);
            CookieManager.getInstance().setCookie(location, "passInfo=login-end");
            result.putString("location", location);
            result.putString("passToken", passToken);
        }
        return result;
    }

    /**
     * A new image of the account's captcha code with a new ick; an ick counts only for the
     * account whose captcha url it came from.
     */
    public static synchronized Pair<Bitmap, String> getCaptchaImage(String url) {
        Registration account = null;
        for (Registration user : sUsers) {
            if (url.equals(user.mCaptchaUrl)) {
                account = user;
            }
        }
        String ick = newToken();
        sIcks.put(ick, account);
        Bitmap bitmap = Bitmap.createBitmap(160, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(40);
        canvas.drawText(account == null ? "" : account.mCaptchaCode, 10, 45, paint);
        return Pair.create(bitmap, ick);
    }

    public static synchronized XiaomiUserInfo getXiaomiUserInfo(XMPassportInfo passportInfo)
            throws InvalidResponseException, CipherException, IOException,
            AuthenticationFailureException, AccessDeniedException {
        if (passportInfo == null) {
            throw new IllegalArgumentException("no account on this device");
        }
        Registration account = find(passportInfo.getUserId());
        if (account == null) {
            throw new AuthenticationFailureException("no account " + passportInfo.getUserId());
        }
        return new XiaomiUserInfo(account.mUserName, account.mNickName, account.mPhone,
                account.mEmail, null);
    }

    private static Registration find(String user) {
        for (int i = sUsers.size() - 1; i >= 0; i--) {
            Registration account = sUsers.get(i);
            if (account.mUserName.equals(user) || account.mUserId.equals(user)) {
                return account;
            }
        }
        return null;
    }

    private static AccountInfo issue(Registration account, String serviceId) {
        String passToken = newToken();
        sPassTokens.put(passToken, account);
        return new AccountInfo(account.mUserId, account.mEncryptedUserId, passToken, newToken(),
                newToken(), newToken(), HOST + "/sts?sid=" + serviceId + "&t=" + newToken());
    }

    private static String newToken() {
        return new BigInteger(128, sRandom).toString(16);
    }
}
