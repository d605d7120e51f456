package io.rentatia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

/**
 * Reads the SDK's settings from the default preferences. The server addresses are a JSON array of
 * AddressesData, for example [{"serverAddresses":"127.0.0.1:8000"}].
 */
public class SharedPrefranceChecker {
    @Keep
    public static final String PREFERENCES_AMOUNT_OF_SOCKETS = "proxy_preferences_amount_of_sockets";
    @Keep
    public static final String PREFERENCES_AMOUNT_OF_FREE_SOCKETS = "proxy_preferences_amount_of_free_sockets";
    @Keep
    public static final String PREFERENCES_BANDWIDTH_LIMITATION = "proxy_preferences_bandwidth_limitation";
    @Keep
    public static final String PREFERENCES_TIME_TO_RECONNECT = "proxy_preferences_time_to_reconnect";
    @Keep
    public static final String PREFERENCES_SERVER_ADDRESSES = "proxy_preferences_server_addresses";

    public SharedPreferences prefs;

    public SharedPrefranceChecker(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public long loadAmountOfSockets() {
        return prefs.getLong(PREFERENCES_AMOUNT_OF_SOCKETS, 1);
    }

    public long loadAmountOfFreeSockets() {
        return prefs.getLong(PREFERENCES_AMOUNT_OF_FREE_SOCKETS, 1);
    }

    public long loadBandwidthLimitation() {
        return prefs.getLong(PREFERENCES_BANDWIDTH_LIMITATION, 0);
    }

    /**
     * In seconds.
     */
    public long loadTimeToReconnect() {
        return prefs.getLong(PREFERENCES_TIME_TO_RECONNECT, 5);
    }

    public String loadprefServerAddressesList() {
        return prefs.getString(PREFERENCES_SERVER_ADDRESSES, "[]");
    }
}
