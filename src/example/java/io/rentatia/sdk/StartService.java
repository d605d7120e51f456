package io.rentatia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import proxy.server.StandInProxyServer;

/**
 * Starts ForegroundService under Robolectric as Android would, points it at the stand-in proxy
 * server, accepts the terms, fetches the URL given as -Durl through the device, prints the answer
 * and the stored counters, then stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {

    @Test
    public void start() throws Exception {
        URL url = new URL(System.getProperty("url", "http://127.0.0.1:8000/"));
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // the host's part: battery, network and the app id that the app sets
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Rayobyte.mAppId = "example-app";

        try (StandInProxyServer proxyServer = new StandInProxyServer(0)) {
            prefs.edit()
                    .putString(SharedPrefranceChecker.PREFERENCES_SERVER_ADDRESSES,
                            "[{\"serverAddresses\":\"" + proxyServer.getAddress() + "\"}]")
                    .putBoolean(ForegroundService.PREFERENCES_ACTIVITY_IS_RUNNING, true)
                    .apply();
            ServiceController<ForegroundService> controller =
                    Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
            ForegroundService.acceptToS();

            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            String request = "GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nConnection: close\r\n\r\n";
            byte[] response = proxyServer.fetch(url.getHost() + ":" + port, request.getBytes(StandardCharsets.UTF_8));
            System.out.println("proxy server <- device: " + proxyServer.hello);
            System.out.println(new String(response, StandardCharsets.UTF_8));

            Thread.sleep(1500); // the counters are stored once a second
            System.out.println("web server -> proxy server: "
                    + prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_WEBSERVER_TO_PROXY_CLIENT, 0) + " bytes");
            System.out.println("proxy server -> web server: "
                    + prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_PROXY_CLIENT_TO_WEBSERVER, 0) + " bytes");
            System.out.println("today (" + prefs.getString(ForegroundService.PREFERENCES_TRAFFIC_TODAY_DATESTRING, "")
                    + "): " + prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_TODAY, 0) + " bytes");
            System.out.println("connected: "
                    + prefs.getBoolean(ForegroundService.PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false));

            controller.withIntent(new Intent(ForegroundService.ACTION_STOP)).startCommand(0, 2).destroy();
            System.out.println("stopped; connected: "
                    + prefs.getBoolean(ForegroundService.PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false));
        }
    }
}
