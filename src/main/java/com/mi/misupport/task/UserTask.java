/*
 * Wraps the support-user and identity calls of UserManager in Runnables. The blocking UserManager
 * call runs on whichever thread runs the Runnable. Each factory returns a new Runnable whose run
 * calls doInBackground, which makes the call and copies the response into the Runnable's own
 * fields. It then posts onPostExecute to GlobalData.globalUIHandler, which passes those fields to
 * the IActionCallBack together with a fixed action name. The fields start at -1, zero, empty or
 * null, so the callback still gets values when the response is null or not successful.
 */
package com.mi.misupport.task;

import com.mi.misupport.api.UserManager;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.manager.ErrorCode;
import com.mi.misupport.proto.SignalProto;

import java.util.ArrayList;

public class UserTask {
    private static final String TAG = UserTask.class.getSimpleName();

    /**
     * Passed unchanged as arguments to UserManager.identityVerifyBindRsp for both bind and unbind.
     */
    private static final int ID_CARD = 1000;
    private static final int CARD_TYPE_ID_CARD = 1;
   
    public static final String BUSSINESS_LIVE_TYPE = "1000000050";
    public static final String BUSSINESS_LIVE_CONTENT = "小米直播";
    public static final int XIAOMI_REAL_BIND = 4001;
    public static final int XIAOMI_REAL_UNBIND = 4002;

    private static final int STATE_QUERY_TYPE = 2001;
    private static final int CARD_QUERY_TYPE = 2002;
    private static final int BUSSINESS_QUERY_TYPE = 2003;

    /**
     * The callback receives, in order, the error code, the phone list, the support limit, the
     * change limit and the change interval. On any failure the list is empty and the three numbers
     * are 0.
     */
    public static Runnable getSupportUsers(final IActionCallBack callBack) {
        return new Runnable() {
            @Override
            public void run() {
                final Boolean result = doInBackground();
                // doInBackground has already finished here. The callback then runs on the thread
                // of the global UI handler, not on the thread that ran this Runnable.
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }

            // -1 is kept only when no response came back. Otherwise the server's error code
            // replaces it, even when that code means failure.
            int mErrCode = -1;
            int supportLimit = 0;
            int changeLimit = 0;
            int changeInterval = 0;
            ArrayList<String> phonesList = new ArrayList<String>();

            protected Boolean doInBackground() {
                SignalProto.SupportedUserRsp rsp = UserManager.getSupportedUserRsp();
                if (rsp != null) {
                    mErrCode = rsp.getErrorCode();
                    if (mErrCode == ErrorCode.CODE_SUCCESS) {
                        // The list is created once per Runnable, so running the same instance
                        // twice appends the phones a second time.
                        phonesList.addAll(rsp.getPhonesList());
                        supportLimit = rsp.getSupportLimit();
                        changeLimit = rsp.getChangeLimit();
                        changeInterval = rsp.getChangeInterval();
                        return true;
                    }
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (callBack != null) {
                    callBack.processAction("misupport.signal.query_users", mErrCode, phonesList, supportLimit, changeLimit, changeInterval);
                }
            }
        };
    }

    /**
     * Only the error code reaches the callback, so it is -1 when there was no response.
     */
    public static Runnable changeSupportUsers(final String reqPhoneNum, final IActionCallBack callBack) {
        return new Runnable() {
            @Override
            public void run() {
                final Boolean result = doInBackground();
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }

            int mErrCode = -1;

            protected Boolean doInBackground() {
                SignalProto.ChangeSupportedUserRsp rsp = UserManager.changeSupportUserRsp(reqPhoneNum);
                if (rsp != null) {
                    mErrCode = rsp.getErrorCode();
                    if (mErrCode == ErrorCode.CODE_SUCCESS) {
                        return true;
                    }
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (callBack != null) {
                    callBack.processAction("misupport.signal.change_user", mErrCode);
                }
            }
        };
    }

    /**
     * Queries with BUSSINESS_QUERY_TYPE. The callback gets the ret, errcode and response data in
     * that order.
     */
    public static Runnable queryCertifiedStatus(final IActionCallBack callBack) {
        return new Runnable() {
            @Override
            public void run() {
                final Boolean result = doInBackground();
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }

            int mErrCode = -1;
            int mRetCode = -1;
            String mResponseData = null;

            protected Boolean doInBackground() {
                SignalProto.IdentityQueryRsp rsp = UserManager.identityQueryRsp(BUSSINESS_QUERY_TYPE);
                if (rsp != null) {
                    // ret is checked first, and errcode and response data are read only when ret
                    // is 0. A non-zero ret therefore reaches the callback with errcode -1 and null
                    // data. A null response leaves both codes at -1.
                    mRetCode = rsp.getRet();
                    if (mRetCode == 0) {
                        mErrCode = rsp.getErrcode();
                        mResponseData = rsp.getResponseData();
                        return true;
                    }
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (callBack != null) {
                    callBack.processAction("misupport.identity.query", mRetCode, mErrCode, mResponseData);
                }
            }
        };
    }

    /**
     * The bind uses XIAOMI_REAL_BIND with the ID card type constants. It follows the same
     * ret-then-errcode rule as queryCertifiedStatus.
     */
    public static Runnable idVerifyBind(final String realName, final String cardNo, final IActionCallBack callBack) {

        return new Runnable() {
            @Override
            public void run() {
                final Boolean result = doInBackground();
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }

            int mErrCode = -1;
            int mRetCode = -1;
            String mResponseData = null;

            protected Boolean doInBackground() {
                SignalProto.IdentityVerifyBindRsp rsp = UserManager.identityVerifyBindRsp(ID_CARD, XIAOMI_REAL_BIND, realName, cardNo,
                        CARD_TYPE_ID_CARD);
                if (rsp != null) {
                    mRetCode = rsp.getRet();
                    if (mRetCode == 0) {
                        mErrCode = rsp.getErrcode();
                        mResponseData = rsp.getResponseData();
                        return true;
                    }
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (callBack != null) {
                    callBack.processAction("misupport.identity.verify_bind", mRetCode, mErrCode, mResponseData);
                }
            }
        };
    }

    /**
     * The unbind differs from idVerifyBind only in sending XIAOMI_REAL_UNBIND and in its action
     * name. The real name and card number are still sent.
     */
    public static Runnable idUnBind(final String realName, final String cardNo, final IActionCallBack callBack) {

        return new Runnable() {
            @Override
            public void run() {
                final Boolean result = doInBackground();
                GlobalData.globalUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }

            int mErrCode = -1;
            int mRetCode = -1;
            String mResponseData = null;

            protected Boolean doInBackground() {
                SignalProto.IdentityVerifyBindRsp rsp = UserManager.identityVerifyBindRsp(ID_CARD, XIAOMI_REAL_UNBIND, realName, cardNo,
                        CARD_TYPE_ID_CARD);
                if (rsp != null) {
                    mRetCode = rsp.getRet();
                    if (mRetCode == 0) {
                        mResponseData = rsp.getResponseData();
                        mErrCode = rsp.getErrcode();
                        return true;
                    }
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                if (callBack != null) {
                    callBack.processAction("misupport.identity.verify_unbind", mRetCode, mErrCode, mResponseData);
                }
            }
        };
    }

}
