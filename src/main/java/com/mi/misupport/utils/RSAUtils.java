package com.mi.misupport.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA over strings. Keys are Base64 text: public keys X.509 encoded, private keys PKCS#8 encoded.
 * Signatures and cipher texts are Base64 text too.
 */
public class RSAUtils {

    private static final String TAG = RSAUtils.class.getSimpleName();
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String signByPrivateKey(String content, String privateKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(toPrivateKey(privateKey));
        signature.update(content.getBytes(UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * False when the signature does not match or cannot be read.
     */
    public static boolean verifySignByPublicKey(String content, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(toPublicKey(publicKey));
            signature.update(content.getBytes(UTF_8));
            return signature.verify(Base64.decode(sign, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            MiLog.e(TAG, "verifySignByPublicKey failed", e);
            return false;
        }
    }

    public static String encryptByPublicKey(String data, String publicKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKey));
        return Base64.encodeToString(cipher.doFinal(data.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Null when the text cannot be decrypted with the key.
     */
    public static String decryptByPrivateKey(String data, String privateKey) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, toPrivateKey(privateKey));
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            MiLog.e(TAG, "decryptByPrivateKey failed", e);
            return null;
        }
    }

    private static PublicKey toPublicKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
    }

    private static PrivateKey toPrivateKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
    }
}
