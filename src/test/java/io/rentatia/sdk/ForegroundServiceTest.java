package io.rentatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import proxy.client.core.ProxySetup;
import proxy.client.core.ProxyThread;
import proxy.server.StandInProxyServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    static final byte[] REQUEST = "GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);

    Application app;
    SharedPreferences prefs;
    StandInProxyServer proxyServer;
    ServiceController<ForegroundService> controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ForegroundService.webserverToProxyBytes.set(0);
        ForegroundService.proxyToWebserverBytes.set(0);
        ForegroundService.connectedToServer.set(false);
        ForegroundService.wifiTransport = false;
        ForegroundService.reconnectTime = 5;
        ProxySetup.initialize();
        Rayobyte.mAppId = "test-app";
        proxyServer = new StandInProxyServer(0);
        prefs.edit()
                .putString(SharedPrefranceChecker.PREFERENCES_SERVER_ADDRESSES,
                        "[{\"serverAddresses\":\"" + proxyServer.getAddress() + "\"}]")
                .putBoolean(ForegroundService.PREFERENCES_ACTIVITY_IS_RUNNING, true)
                .apply();
        battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws IOException {
        if (ForegroundService.instance != null) controller.destroy();
        proxyServer.close();
    }

    void battery(int level, int scale, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    ForegroundService start() {
        controller = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        return controller.get();
    }

    static boolean working(ForegroundService service) {
        return service.proxyThreads[0] != null && service.proxyThreads[0].isAlive();
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static HttpServer webServer(byte[] page) throws IOException {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        return web;
    }

    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void startPostsTheNotificationKeepsTheIdsAndStopEndsTheWork() throws Exception {
        ForegroundService service = start();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("test-app", prefs.getString(ForegroundService.PREFERENCES_APP_ID, null));
        assertEquals(30, prefs.getString(ForegroundService.PREFERENCES_DEVICE_ID, "").length());

        controller.withIntent(new Intent(ForegroundService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        ForegroundService.acceptToS();
        assertFalse(working(service));

        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        assertFalse(prefs.getBoolean(ForegroundService.PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, true));
        service.counterFlushThread.join(1000);
        assertFalse(service.counterFlushThread.isAlive());
    }

    @Test
    public void acceptingTheTermsStartsTheWorkForEachAddressAndDecliningStopsIt() throws Exception {
        prefs.edit().putString(SharedPrefranceChecker.PREFERENCES_SERVER_ADDRESSES, "[{\"serverAddresses\":\""
                + proxyServer.getAddress() + "\"},{\"serverAddresses\":\"127.0.0.1:" + closedPort() + "\"}]").apply();
        ForegroundService service = start();
        assertFalse(working(service));

        ForegroundService.acceptToS();
        ProxyThread[] threads = service.proxyThreads.clone();
        assertEquals(2, threads.length);
        assertTrue(threads[0].isAlive() && threads[1].isAlive());
        assertEquals(proxyServer.getAddress(), threads[0].serverAddress);

        ForegroundService.declineToS();
        assertNull(service.proxyThreads[0]);
        for (ProxyThread thread : threads) {
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void proxyThreadsRelayRequestsAndTheCountersAreStored() throws Exception {
        byte[] page = "hello through the device".getBytes(StandardCharsets.UTF_8);
        HttpServer web = webServer(page);
        try {
            prefs.edit().putBoolean(ForegroundService.PREFERENCES_AGREEMENT_STATUS, true).apply();
            ForegroundService service = start();

            byte[] response = proxyServer.fetch("127.0.0.1:" + web.getAddress().getPort(), REQUEST);

            String text = new String(response, StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("HTTP/1.1 200") && text.endsWith("hello through the device"));
            assertEquals("HELLO " + ForegroundService.deviceId + " test-app", proxyServer.hello);
            waitFor(() -> prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_WEBSERVER_TO_PROXY_CLIENT, 0) == response.length
                    && prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_PROXY_CLIENT_TO_WEBSERVER, 0) == REQUEST.length
                    && prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_TODAY, 0) == response.length + REQUEST.length
                    && prefs.getBoolean(ForegroundService.PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false));
            assertTrue(working(service));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void aStoredDateOtherThanTodayResetsTodaysTraffic() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        prefs.edit().putString(SharedPrefranceChecker.PREFERENCES_SERVER_ADDRESSES, "[]") // none given yet
                .putLong(ForegroundService.PREFERENCES_TRAFFIC_TODAY, 500)
                .putString(ForegroundService.PREFERENCES_TRAFFIC_TODAY_DATESTRING, today).apply();
        start();
        assertEquals(500, ForegroundService.trafficToday);
        controller.destroy();

        prefs.edit().putString(ForegroundService.PREFERENCES_TRAFFIC_TODAY_DATESTRING, "2000-01-01").apply();
        start();
        assertEquals(0, ForegroundService.trafficToday);
        assertEquals(0, prefs.getLong(ForegroundService.PREFERENCES_TRAFFIC_TODAY, -1));
        assertEquals(today, prefs.getString(ForegroundService.PREFERENCES_TRAFFIC_TODAY_DATESTRING, ""));
    }

    @Test
    public void deviceEventsApplyThePolicyAgain() {
        battery(49, 200, BatteryManager.BATTERY_STATUS_DISCHARGING); // 24 %
        prefs.edit().putBoolean(ForegroundService.PREFERENCES_AGREEMENT_STATUS, true).apply();
        ForegroundService service = start();
        assertFalse(working(service));

        send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(working(service));

        ConnectivityManager.NetworkCallback callback = service.new NetworkStateCallback();
        callback.onLost(null);
        assertFalse(working(service));
        callback.onAvailable(null);
        assertTrue(working(service));
    }

    @Test
    public void theBatteryMustBeOver24PercentUnlessCharging() {
        battery(50, 200, BatteryManager.BATTERY_STATUS_DISCHARGING); // 25 %
        prefs.edit().putBoolean(ForegroundService.PREFERENCES_AGREEMENT_STATUS, true).apply();
        assertTrue(working(start()));
        controller.destroy();

        battery(10, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        ForegroundService again = start();
        assertTrue(working(again));
        assertEquals(1, again.proxyThreads.length); // the addresses are not added twice
    }

    @Test
    public void theAppMustBeInFrontOrTheScreenOff() {
        prefs.edit().putBoolean(ForegroundService.PREFERENCES_AGREEMENT_STATUS, true)
                .putBoolean(ForegroundService.PREFERENCES_ACTIVITY_IS_RUNNING, false).apply();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        ForegroundService service = start();
        assertTrue(working(service));

        send(Intent.ACTION_SCREEN_ON);
        assertFalse(working(service));

        prefs.edit().putBoolean(ForegroundService.PREFERENCES_ACTIVITY_IS_RUNNING, true).apply();
        assertTrue(working(service));
    }

    @Test
    public void aMeteredNetworkNeedsTheMobileDataSetting() {
        network(ConnectivityManager.TYPE_MOBILE);
        prefs.edit().putBoolean(ForegroundService.PREFERENCES_AGREEMENT_STATUS, true).apply();
        ForegroundService service = start();
        assertFalse(working(service));

        NetworkCapabilities metered = ShadowNetworkCapabilities.newInstance();
        shadowOf(metered).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        ConnectivityManager.NetworkCallback callback = service.new NetworkStateCallback();
        callback.onCapabilitiesChanged(null, metered);
        assertFalse(working(service));
        // a mobile network is not taken for Wi-Fi when the setting is switched on and off again
        prefs.edit().putBoolean(ForegroundService.PREFERENCES_MOBILE_DATA_ENABLED, true).apply();
        prefs.edit().putBoolean(ForegroundService.PREFERENCES_MOBILE_DATA_ENABLED, false).apply();
        assertFalse(working(service));

        prefs.edit().putBoolean(ForegroundService.PREFERENCES_MOBILE_DATA_ENABLED, true).apply();
        callback.onCapabilitiesChanged(null, metered);
        assertTrue(working(service));
    }

    @Test
    public void anUnreachableProxyServerClearsTheConnectedFlagAndInterruptEndsTheThread() throws Exception {
        ForegroundService.connectedToServer.set(true);
        ProxyThread thread = new ProxyThread("127.0.0.1:" + closedPort());
        thread.start();
        waitFor(() -> !ForegroundService.connectedToServer.get());
        assertTrue(thread.isAlive()); // waiting to reconnect

        thread.interrupt();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void anUnreachableWebServerIsRefusedAndTheNextRequestIsServed() throws Exception {
        ProxyThread thread = new ProxyThread(proxyServer.getAddress());
        thread.start();
        HttpServer web = webServer("second".getBytes(StandardCharsets.UTF_8));
        try {
            IOException refused = assertThrows(IOException.class,
                    () -> proxyServer.fetch("127.0.0.1:" + closedPort(), REQUEST));
            assertTrue(refused.getMessage(), refused.getMessage().startsWith("device answered ERROR"));

            String text = new String(proxyServer.fetch("127.0.0.1:" + web.getAddress().getPort(), REQUEST), StandardCharsets.UTF_8);
            assertTrue(text, text.endsWith("second"));
        } finally {
            thread.interrupt();
            web.stop(0);
        }
    }
}
