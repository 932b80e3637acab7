/*
 * Packs and unpacks partner messages made of four JSON fields: data, pass, partnerId and sign.
 * compactData encrypts the payload with a fresh AES key, encrypts that key with the partner's RSA
 * public key, and signs the result with our private key. The receiving side checks the fields with
 * checkRequestParam, checks sign with verifySign, and recovers the payload with
 * extractDataFromRequest. Both sides build the signed text with getSignContent, so its field order
 * is part of the format.
 */
package com.mi.misupport.utils;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerUtils {

    private static final String TAG = PartnerUtils.class.getSimpleName();
    private static final String DATA = "data";
    private static final String PASS = "pass";
    private static final String PARTNER_ID = "partnerId";
    private static final String SIGN = "sign";

    /**
     * Returns true only when sign exists and RSA verification of the canonical content against the
     * partner's public key succeeds; the sign field itself is not part of the signed text.
     */
    public static boolean verifySign(JSONObject request, String partnerPubKey) {
        boolean result = false;
        if (request.opt(SIGN) != null) {
            String signValue = request.optString(SIGN);
            if (signValue != null) {
                String signContent = getSignContent(request);
                boolean verify = RSAUtils
                        .verifySignByPublicKey(signContent, signValue, partnerPubKey);
                if (verify) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean checkRequestParam(JSONObject request) throws JSONException {
        if (request.opt(DATA) == null ||
                request.opt(PASS) == null ||
                request.opt(PARTNER_ID) == null ||
                request.opt(SIGN) == null) {
            return false;
        }

        if (TextUtils.isEmpty(request.getString(DATA)) ||
                TextUtils.isEmpty(request.getString(PARTNER_ID)) ||
                TextUtils.isEmpty(request.getString(PASS)) ||
                TextUtils.isEmpty(request.getString(SIGN))) {
            return false;
        }

        return true;
    }

    /**
     * Joins non-empty fields in the fixed order data, partnerId, pass, e.g.
     * data=A&partnerId=7&pass=K; if data is empty, the text starts with &partnerId=7.
     */
    private static String getSignContent(JSONObject request) {
        StringBuffer content = new StringBuffer();
        if (request.opt(DATA) != null && !TextUtils.isEmpty(request.optString(DATA))) {
            content.append(DATA).append("=");
            content.append(request.optString(DATA));
        }
        if (request.opt(PARTNER_ID) != null && !TextUtils.isEmpty(request.optString(PARTNER_ID))) {
            content.append("&").append(PARTNER_ID).append("=");
            content.append(request.optString(PARTNER_ID));
        }

        if (request.opt(PASS) != null && !TextUtils.isEmpty(request.optString(PASS))) {
            content.append("&").append(PASS).append("=");
            content.append(request.optString(PASS));
        }

        return content.toString();
    }

    public static String compactData(String responseData, String partnerId, String partnerPublicKey
            , String ourPrivateKey) {
        String toJson = null;
        JSONObject data = new JSONObject();
        String aesKey = AESUtils.generateAESKey();
        if (aesKey != null) {
            try {
                data.put(DATA, AESUtils.encrypt(responseData, aesKey));
                if (!TextUtils.isEmpty(partnerId)) {
                    data.put(PARTNER_ID, partnerId);
                }
                data.put(PASS, RSAUtils.encryptByPublicKey(aesKey, partnerPublicKey));
                // Signs only after data, partnerId and pass are in place, since the signature
                // covers them; any failure is logged and null is returned.
                data.put(SIGN, RSAUtils.signByPrivateKey(getSignContent(data), ourPrivateKey));
                toJson = data.toString();
            } catch (Exception e) {
                Log.e(TAG, "e=" + e);
            }
        }

        return toJson;
    }

    public static String extractDataFromRequest(JSONObject request, String ourPrivateKey)
            throws JSONException {
        // Reverses compactData: the pass field yields the AES key, which then decrypts data.
        String key = RSAUtils.decryptByPrivateKey(request.getString(PASS), ourPrivateKey);
        return AESUtils.decrypt(request.getString(DATA), key);
    }
}
