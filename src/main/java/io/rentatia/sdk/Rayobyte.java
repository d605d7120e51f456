package io.rentatia.sdk;

import androidx.annotation.Keep;

/**
 * The SDK's static state shared with the app: the app id that the app sets before it starts
 * ForegroundService, and the flags that the service's policy publishes.
 */
@Keep
public class Rayobyte {
    public static String mAppId = null;
    public static boolean IsBatteryMoreThan25 = false;
    public static boolean getConnection = false;
}
