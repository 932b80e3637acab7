/*
 * Process-wide singleton that owns the signed-in account: it loads the first stored UserAccount
 * through the GreenDao DAO, keeps it in memory and writes each change back with insertOrReplace.
 * InitManager calls initAccount at startup, which also fills in the local phone number on a
 * background thread. Replacing or deleting the account clears the table, pushes the user id into
 * CallManager's call status and posts an AccountChangeEvent on EventBus. It also holds call data
 * that lives only in memory: local and destination numbers, the helper's user and info, supporter
 * phone lists and the supporter cap.
 */
package com.mi.misupport.manager;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mi.misupport.base.GlobalData;
import com.mi.misupport.base.MiSupportEvent;
import com.mi.misupport.dao.User;
import com.mi.misupport.dao.UserAccount;
import com.mi.misupport.dao.UserAccountDao;
import com.mi.misupport.utils.MiLog;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserInfo;
import com.xiaomi.accountsdk.activate.ActivateManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountManager {
    private static final String TAG = UserAccountManager.class.getSimpleName();
    public static final String MI_USER_ID = "mi_user_id";
    public static final String MI_USER_NAME = "mi_user_name";
    public static final String MI_NICK_NAME = "mi_nick_name";
    public static final String MI_USER_PHONE = "mi_user_phone";
    public static final String MI_CONTROL_LOCAL_PHONE = "mi_control_local_phone";
    /**
     * Created lazily by getInstance.
     */
    private static UserAccountManager sInstance;
    /**
     * Keyed by getDateKey's yyyy-MM-dd string, so lists from an earlier day stop being returned
     * after the date changes. Their entries stay in the map.
     */
    private static Map<String, ArrayList<String>> mPhoneNumberMap = new HashMap<String, ArrayList<String>>();
    private UserAccount mAccount;
    private UserAccount mPassAccount;
    private TelephonyManager mTelephonyManager;
    /**
     * Supporter list with no date; addPhoneNumber keeps it free of duplicates, and setPhoneList
     * replaces its contents in place, so this object is never swapped out.
     */
    private ArrayList<String> mPhoneNumberList = new ArrayList<>();
    /**
     * Defaults to 5 until setMaxSupporters is called.
     */
    public int mMaxSupporters = 5;
    /**
     * Starts empty, so the getter returns "" rather than null until a number is set.
     */
    private String mLocalPhoneNumber = "";
    private String mToPhoneNumber = "";
    private User fromUser = new User();
    //当前用户的小米信息
    private String mLocalXiaomiUserInfo = "";
    //协助者的小米信息
    private String mFromXiaomiUserInfo = "";

    private UserAccountDao mAccountDao;

    /**
     * Opening the DAO here means the first getInstance call already touches the database.
     */
    private UserAccountManager() {
        mAccountDao = GreenDaoManager.getDaoSession(GlobalData.app()).getUserAccountDao();
    }

    public static UserAccountManager getInstance() {
        if (sInstance == null) {
            synchronized (UserAccountManager.class) {
                if (sInstance == null) {
                    sInstance = new UserAccountManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first row is used. With no rows, mAccount keeps its previous value, which is null
     * on a fresh instance.
     */
    public void initAccount() {
        MiLog.d(TAG, "initAccount");
        List<UserAccount> accountList = mAccountDao.queryBuilder()
                .build().list();
        if (accountList != null && accountList.size() > 0) {
            mAccount = accountList.get(0);
            mLocalXiaomiUserInfo = parseXiaomiInfoToString();
        }
        // 在子线程中对localNumber赋值
        new Thread(new Runnable() {
            @Override
            public void run() {
                String localNumber = getLocalNumber();
                if (!TextUtils.isEmpty(localNumber)) {
                    setLocalPhoneNumber(localNumber);
                }

            }
        }).start();
    }

    /**
     * Prefers activate_phone from activation slot 0; a number without a leading '+' gets +86 added
     * in front, e.g. 1234567 becomes +861234567. Without an activation number it falls back to the
     * SIM line number, which is returned as-is.
     */
    private String getLocalNumber() {
        MiLog.d(TAG, "getLocalNumber");
        TelephonyManager tm = (TelephonyManager) GlobalData.app().getSystemService(Context.TELEPHONY_SERVICE);
        ActivateManager manager = ActivateManager.get(GlobalData.app());
        String activeNumber = manager.blockingGetActivateInfo(0).getString("activate_phone");
        if (!TextUtils.isEmpty(activeNumber)) {
            if (activeNumber.charAt(0) == '+') {
                return activeNumber;
            } else {
                return "+86" + activeNumber;
            }
        }
        return tm.getLine1Number();
    }

    /**
     * Caches the TelephonyManager on first use and returns the raw line number, with no +86 added.
     */
    private String getControlNumber() {
        MiLog.d(TAG, "getControlNumber");
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) GlobalData.app().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager.getLine1Number();
    }

    /**
     * True only when both the stored account and the in-memory pass account are present.
     */
    public boolean hasTestAccount() {
        return mAccount != null && mPassAccount != null;
    }

    public boolean hasAccount() {
        return mAccount != null;
    }

    /**
     * Returns 0 without an account; a user id that is not numeric makes Long.parseLong throw
     * NumberFormatException.
     */
    public long getUuidAsLong() {
        if (mAccount != null) {
            return Long.parseLong(mAccount.getUserId());
        }
        return 0;
    }

    public String getUuid() {
        if (mAccount != null) {
            return mAccount.getUserId();
        }
        return "";
    }

    public String getServiceToken() {
        if (mAccount != null) {
            return mAccount.getServiceToken();
        }
        return "";
    }

    public String getSSecurity() {
        if (mAccount != null) {
            return mAccount.getSSecurity();
        }
        return "";
    }

    /**
     * Returns null for null input. It only builds the object; nothing is stored until the account
     * is handed to resetAccount.
     */
    public UserAccount createNewFromAccountInfo(AccountInfo accountInfo) {
        MiLog.d(TAG, "createNewFromAccountInfo accountInfo" + accountInfo);
        UserAccount account = null;
        if (accountInfo != null) {
            account = new UserAccount();
            account.setUserId(accountInfo.getUserId());
            account.setEncryptedUserId(accountInfo.getEncryptedUserId());
            account.setPassToken(accountInfo.getPassToken());
            account.setServiceToken(accountInfo.getServiceToken());
            account.setPSecurity(accountInfo.getPsecurity());
            account.setSSecurity(accountInfo.getSecurity());
        }
        return account;
    }

    /**
     * Sets just three fields; pass token, encrypted id and the other security value stay unset.
     */
    public UserAccount createNewFromSystemLogin(String userId, String serviceToken,
                                                String security) {
        UserAccount account = new UserAccount();
        account.setUserId(userId);
        account.setServiceToken(serviceToken);
        account.setSSecurity(security);
        return account;
    }

    /**
     * Without a loaded account this does nothing and returns null; otherwise the change is saved
     * at once.
     */
    public UserAccount updateNameIdCardToAccount(String name, String idCard) {
        if (mAccount != null) {
            mAccount.setUserName(name);
            mAccount.setIdCardNum(idCard);
            mAccountDao.insertOrReplace(mAccount);
        }
        return mAccount;
    }

    /**
     * info is read only when an account exists. The cached JSON is rebuilt after saving so it
     * includes the new name, nickname and phone.
     */
    public UserAccount updateAccountByXiaomiUserInfo(XiaomiUserInfo info) {
        if (mAccount != null) {
            mAccount.setUserName(info.getUserName());
            mAccount.setAvatarAddress(info.getAvatarAddress());
            mAccount.setPhone(info.getPhone());
            mAccount.setEmail(info.getEmail());
            mAccount.setNickName(info.getNickName());
            mAccountDao.insertOrReplace(mAccount);
            mLocalXiaomiUserInfo = parseXiaomiInfoToString();
        }
        return mAccount;
    }


    /**
     * Builds a JSON object from the account with four keys, adding mi_control_local_phone only
     * when the line number is non-empty; org.json drops any key whose value is null. Example: id
     * "123", name "a", no nickname or phone, line "+15550" gives
     * {"mi_user_id":"123","mi_user_name":"a","mi_control_local_phone":"+15550"}. It returns ""
     * when there is no account or a JSONException occurs.
     */
    public String parseXiaomiInfoToString() {
        if (mAccount == null) {
            return "";
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(MI_USER_ID, mAccount.getUserId());
                jsonObject.put(MI_USER_NAME, mAccount.getUserName());
                jsonObject.put(MI_NICK_NAME, mAccount.getNickName());
                jsonObject.put(MI_USER_PHONE, mAccount.getPhone());
                String controlNumber = getControlNumber();
                if (!TextUtils.isEmpty(controlNumber)) {
                    jsonObject.put(MI_CONTROL_LOCAL_PHONE, controlNumber);
                }
                MiLog.w(TAG, "xiaomi userinfo =" + jsonObject.toString());
                return jsonObject.toString();
            } catch (JSONException e) {
                MiLog.w(TAG, e);
            }
        }
        return "";
    }

    /**
     * Rebuilds the JSON on each call, so the result follows the current account and line number.
     */
    public String getLocalXiaomiUserInfo() {
        return parseXiaomiInfoToString();
    }

    public String getFromXiaomiUserInfo() {
        return mFromXiaomiUserInfo;
    }

    public void setFromXiaomiUserInfo(String fromXiaomiUserInfo) {
        this.mFromXiaomiUserInfo = fromXiaomiUserInfo;
    }

    /**
     * Also sets the hasLimitTips flag, so hasLimitTips returns true after any successful call.
     */
    public UserAccount updateTipsToAccount(int supportLimit,int changLimit,int changeInterval) {
        if (mAccount != null) {
            mAccount.setSupportLimit(supportLimit);
            mAccount.setChangLimit(changLimit);
            mAccount.setChangeInterval(changeInterval);
            mAccount.setHasLimitTips(true);
            mAccountDao.insertOrReplace(mAccount);
        }
        return mAccount;
    }

    /**
     * deleteAll runs before the insert, so the table holds at most this one row, which initAccount
     * reads back at startup. The call-status user id and the change event are updated even when
     * account is null.
     */
    public void resetAccount(UserAccount account) {
        MiLog.d(TAG, "resetAccount");
        mAccountDao.deleteAll();
        mAccount = account;
        if (mAccount != null) {
            mAccountDao.insertOrReplace(mAccount);
        }
        CallManager.getInstance().getCallStatus().setLocalUserId(account == null ? "" : account.getUserId());
        EventBus.getDefault().post(new MiSupportEvent.AccountChangeEvent());
    }

    /**
     * Same as resetAccount(null).
     */
    public void deleteUserAccount() {
        mAccountDao.deleteAll();
        mAccount = null;
        CallManager.getInstance().getCallStatus().setLocalUserId("");
        EventBus.getDefault().post(new MiSupportEvent.AccountChangeEvent());
    }

    public UserAccount getAccount() {
        return mAccount;
    }

    public String getUserName() {
        if (mAccount != null) {
            return mAccount.getUserName();
        }
        return "";
    }

    public String getAvatarAddress() {
        if (mAccount != null) {
            return mAccount.getAvatarAddress();
        }
        return "";
    }

    public String getPhone() {
        if (mAccount != null) {
            return mAccount.getPhone();
        }
        return "";
    }

    public String getEmail() {
        if (mAccount != null) {
            return mAccount.getEmail();
        }
        return "";
    }

    public String getNickName() {
        if (mAccount != null) {
            return mAccount.getNickName();
        }
        return "";
    }

    public String getIdCardNum() {
        if (mAccount != null) {
            return mAccount.getIdCardNum();
        }
        return "";
    }
    public boolean hasLimitTips() {
        if (mAccount != null) {
            return mAccount.isHasLimitTips();
        }
        return false;
    }
    public UserAccount setVerifiedState(boolean isVerified) {
        if (mAccount != null) {
            mAccount.setVerifiedState(isVerified);
            mAccountDao.insertOrReplace(mAccount);
        }
        return mAccount;
    }

    /**
     * The stored state can be null when it was never set, and that case counts as false.
     */
    public boolean getVerifiedState() {
        if(mAccount!=null&&mAccount.getVerifiedState()!=null){
            return mAccount.getVerifiedState();
        }
        return false;
    }

    public String getLocalPhoneNumber() {
        MiLog.w(TAG, "getLocalPhoneNumber =" + mLocalPhoneNumber);
        return mLocalPhoneNumber;
    }

    public void setLocalPhoneNumber(String localPhoneNumber) {
        MiLog.w(TAG, "localPhoneNumber =" + localPhoneNumber);
        this.mLocalPhoneNumber = localPhoneNumber;
    }

    public String getToPhoneNumber() {
        MiLog.w(TAG, "mToPhoneNumber =" + mToPhoneNumber);
        return mToPhoneNumber;
    }

    public void setToPhoneNumber(String toPhoneNumber) {
        this.mToPhoneNumber = toPhoneNumber;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    /**
     * Builds a new formatter on each call and formats the current day in the default time zone, so
     * every date-keyed method switches to a new key when the day changes.
     */
    public String getDateKey() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date());
    }

    /**
     * Creates today's list on the first add, then appends only numbers not already present, so the
     * list keeps insertion order without duplicates. If setTodayPhoneList stored null for today, a
     * new list replaces it.
     */
    public void addTodayPhoneNumber(String phoneNumber) {
        if (mPhoneNumberMap.get(getDateKey()) == null) {
            ArrayList<String> phoneNumberList = new ArrayList<>();
            phoneNumberList.add(phoneNumber);
            mPhoneNumberMap.put(getDateKey(), phoneNumberList);
        } else {
            if (!mPhoneNumberMap.get(getDateKey()).contains(phoneNumber)) {
                mPhoneNumberMap.get(getDateKey()).add(phoneNumber);
            }
        }
    }

    /**
     * Skips numbers already in the list.
     */
    public void addPhoneNumber(String phoneNumber) {
        if (!mPhoneNumberList.contains(phoneNumber)) {
            mPhoneNumberList.add(phoneNumber);
        }
    }

    /**
     * Stores the given list itself as today's entry. A null list is stored, and getTodayPhoneList then
     * returns null.
     */
    public void setTodayPhoneList(ArrayList<String> supportList) {
        MiLog.w(TAG, "supportList=" + (supportList == null ? null : supportList.toString()));
        mPhoneNumberMap.put(getDateKey(), supportList);
    }

    /**
     * Copies the elements into the existing list, so later changes to the argument do not affect
     * it. A null argument empties the list and then throws NullPointerException at addAll.
     */
    public void setPhoneList(ArrayList<String> supportList) {
        MiLog.w(TAG, "supportList=" + (supportList == null ? null : supportList.toString()));
        mPhoneNumberList.clear();
        mPhoneNumberList.addAll(supportList);
    }

    /**
     * Returns the stored list object, so changes made by the caller change today's entry. Returns
     * null if nothing was stored today.
     */
    public ArrayList<String> getTodayPhoneList() {
        MiLog.w(TAG, "getPhoneList=" + (mPhoneNumberMap.get(getDateKey()) == null ? null : mPhoneNumberMap.get(getDateKey()).size()));
        return mPhoneNumberMap.get(getDateKey());
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<String> getPhoneList() {
        MiLog.w(TAG, "getPhoneList=" + (mPhoneNumberList == null ? null : mPhoneNumberList.size()));
        return mPhoneNumberList;
    }

    public int getMaxSupporters() {
        return mMaxSupporters;
    }

    /**
     * Accepts any int, including zero or negative values.
     */
    public void setMaxSupporters(int maxSupporters) {
        MiLog.w(TAG, "mMaxSupporters = " + maxSupporters);
        this.mMaxSupporters = maxSupporters;
    }

    /**
     * Held only in memory: initAccount never loads it, so hasTestAccount stays false after a
     * restart until resetPassAccount is called again.
     */
    public UserAccount getPassAccount() {
        return mPassAccount;
    }

    public void resetPassAccount(UserAccount account) {
        this.mPassAccount = account;
    }

}
