package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    static final String KEY16 = "0123456789abcdef";
    static final String KEY32 = "0123456789abcdef0123456789abcdef";

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void textsAndTheRandomKeyBundleDecryptBack() {
        byte[] ivAndText = Base64.decode(AesCipher.encryptText("stream list", KEY32), Base64.NO_WRAP);
        byte[] iv = Arrays.copyOfRange(ivAndText, 0, 16);
        assertEquals("stream list", new String(AesCipher.decryptBytes(
                Arrays.copyOfRange(ivAndText, 16, ivAndText.length), bytes(KEY32), iv)));

        String zeroIv = Base64.encodeToString(AesCipher.encryptBytes(bytes("zero iv"), bytes(KEY16), null), Base64.NO_WRAP);
        assertEquals("zero iv", AesCipher.decryptText(zeroIv, KEY16));

        String givenIv = Base64.encodeToString(AesCipher.encryptBytes(bytes("given iv"), bytes(KEY16), bytes("fedcba9876543210")), Base64.DEFAULT);
        assertEquals("given iv", AesCipher.decryptTextWithIv(givenIv, KEY16, "fedcba9876543210"));

        byte[] bundle = Base64.decode(AesCipher.encryptWithRandomKey("random key"), Base64.NO_WRAP);
        assertEquals("random key", new String(AesCipher.decryptBytes(Arrays.copyOfRange(bundle, 48, bundle.length),
                Arrays.copyOfRange(bundle, 0, 32), Arrays.copyOfRange(bundle, 32, 48))));
    }

    @Test
    public void failuresGiveNullAndAFailedEncryptionIsReported() {
        byte[] encrypted = AesCipher.encryptBytes(bytes("secret"), bytes(KEY16), null);
        assertArrayEquals(bytes("secret"), AesCipher.decryptBytes(encrypted, bytes(KEY16), null));
        assertNull(AesCipher.decryptBytes(encrypted, bytes("fedcba9876543210"), null));
        assertNull(AesCipher.decryptText(Base64.encodeToString(encrypted, Base64.NO_WRAP), "short key"));

        assertNull(AesCipher.encryptBytes(bytes("secret"), bytes("short key"), null));
        assertNull(AesCipher.encryptText("secret", "short key"));
        assertFalse(ShadowLog.getLogsForTag("CrashReporter").isEmpty());

        // the key and iv of the app's hidden strings stay blank: nothing is decoded
        assertNull(AesCipher.decryptStored(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(encrypted, Base64.NO_WRAP)));
    }
}
