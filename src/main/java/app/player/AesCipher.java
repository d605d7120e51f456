/*
 * Wraps AES in CBC mode with PKCS5 padding, for raw byte arrays and for Base64 text. The two
 * byte-level methods build a fresh Cipher on each call and turn any failure into a null result.
 * The text methods convert strings to bytes, delegate to those two and pass a null result on. They
 * differ in where the IV comes from: omitted, random and prepended, passed in, or read from
 * StringResolver. encryptWithRandomKey also generates its key and prepends it.
 */
package app.player;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.common.crash.report.CrashReporter;

public class AesCipher {

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. A wrong key or
     * damaged ciphertext usually fails the padding check in doFinal. Every such failure returns
     * null and, unlike encryptBytes, is not passed to CrashReporter.
     */
    public static byte[] decryptBytes(byte[] encrypted, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            // A null IV becomes a 16-byte block of zeros, the AES block size, so callers can omit
            // it.
            if (iv == null) iv = new byte[16];
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skey, ivspec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Output is the input rounded up to the next multiple of 16, always with at least one padding
     * byte: 20 bytes give 32, and 16 bytes also give 32.
     */
    public static byte[] encryptBytes(byte[] text, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            if (iv == null) iv = new byte[16];
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, skey, ivspec);
            return cipher.doFinal(text);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Reporting has its own try, so a failing reporter cannot throw out of this
                // method; null is still returned.
                CrashReporter.getInstance().report(e);
            } catch (Exception f) {
                f.printStackTrace();
            }
            return null;
        }
    }

    // convenience method: decodes a base64 string and decrypts it with a zero iv
    public static String decryptText(String encrypted, String key) {
        try {
            byte[] eBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            // The UTF-8 bytes of the key must number 16, 24 or 32, for example 16 ASCII
            // characters, or decryptBytes returns null.
            byte[] kBytes = key.getBytes(Charset.forName("UTF-8"));
            byte[] dBytes = decryptBytes(eBytes, kBytes, null);
            // The plaintext bytes are decoded with the platform default charset, not explicitly as
            // UTF-8.
            return dBytes == null ? null : new String(dBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // convenience method: returns base64 of a random iv followed by the ciphertext
    public static String encryptText(String text, String key) {
        byte[] kBytes = key.getBytes(Charset.forName("UTF-8"));
        byte[] ivBytes = new byte[16];
        new SecureRandom().nextBytes(ivBytes);
        // Output layout is 16 IV bytes, then the ciphertext, so a reader must split off the first
        // 16 bytes as the IV. For example, a 5-byte text gives 16 + 16 = 32 bytes, which is 44
        // Base64 characters.
        byte[] eBytes = encryptBytes(text.getBytes(), kBytes, ivBytes);
        if (eBytes == null) return null;
        byte[] iveBytes = new byte[ivBytes.length + eBytes.length];
        System.arraycopy(ivBytes, 0, iveBytes, 0, ivBytes.length);
        System.arraycopy(eBytes, 0, iveBytes, ivBytes.length, eBytes.length);
        return Base64.encodeToString(iveBytes, Base64.NO_WRAP);
    }

    // decrypts a base64 string with the key from IdentityProvider and a fixed iv
    public static String decryptStored(Context c, String text) {
        try {
            String key = new IdentityProvider(c).getKey();
            byte[] eBytes = Base64.decode(text, Base64.NO_WRAP);
            byte[] kBytes = key.getBytes(Charset.forName("UTF-8"));
            // The IV is the UTF-8 form of StringResolver.resolve(0); it must come to exactly 16
            // bytes for init to succeed.
            byte[] ivBytes = StringResolver.resolve(0).getBytes("UTF-8");
            byte[] dBytes = decryptBytes(eBytes, kBytes, ivBytes);
            return dBytes == null ? null : new String(dBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptTextWithIv(String encrypted, String key, String iv) {
        try {
            // Base64.DEFAULT accepts input containing line breaks, unlike the NO_WRAP decoding
            // used by the other text methods.
            byte[] eBytes = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] kBytes = key.getBytes(Charset.forName("UTF-8"));
            // A null iv passes through as null, so decryptBytes falls back to its all-zero IV.
            byte[] ivBytes = iv == null ? null : iv.getBytes(Charset.forName("UTF-8"));
            byte[] dBytes = decryptBytes(eBytes, kBytes, ivBytes);
            return dBytes == null ? null : new String(dBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // convenience method: encrypts with randomly generated key and iv, then prepends key and iv
    // to the ciphertext and returns base64 string
    public static String encryptWithRandomKey(String text) {
        // A 32-byte key selects AES-256. A 10-byte text gives 32 key + 16 IV + 16 ciphertext = 64
        // bytes, which is 88 Base64 characters.
        byte[] kBytes = new byte[32];
        byte[] ivBytes = new byte[16];
        Random r = new SecureRandom();
        r.nextBytes(kBytes);
        r.nextBytes(ivBytes);
        byte[] eBytes = encryptBytes(text.getBytes(), kBytes, ivBytes);
        if (eBytes == null) return null;
        byte[] kivEBytes = new byte[kBytes.length + ivBytes.length + eBytes.length];
        System.arraycopy(kBytes, 0, kivEBytes, 0, kBytes.length);
        System.arraycopy(ivBytes, 0, kivEBytes, kBytes.length, ivBytes.length);
        System.arraycopy(eBytes, 0, kivEBytes, kBytes.length + ivBytes.length, eBytes.length);
        return Base64.encodeToString(kivEBytes, Base64.NO_WRAP);
    }

}
