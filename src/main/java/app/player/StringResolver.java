package app.player;

/**
 * Gives the fixed iv with which AesCipher.decryptStored decodes the app's hidden stored strings.
 * The iv is one of those hidden strings and is not given here: it stays blank, like the code's
 * other hidden strings, so decryptStored decodes nothing and returns null.
 */
public class StringResolver {

    public static String resolve(int index) {
        return "";
    }
}
