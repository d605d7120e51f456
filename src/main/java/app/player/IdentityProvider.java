package app.player;

import android.content.Context;

/**
 * Gives the key with which AesCipher.decryptStored decodes the app's hidden stored strings. The
 * key is one of those hidden strings and is not given here: it stays blank, like the code's other
 * hidden strings, so decryptStored decodes nothing and returns null.
 */
public class IdentityProvider {

    public Context context;

    public IdentityProvider(Context context) {
        this.context = context;
    }

    public String getKey() {
        return "";
    }
}
