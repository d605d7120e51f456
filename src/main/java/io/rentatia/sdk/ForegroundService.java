package io.rentatia.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import proxy.client.core.ProxySetup;
import proxy.client.core.ProxyThread;
import proxy.client.core.RandomString;
import proxy.client.core.TrafficMeter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ForegroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
    public static long socketCount ;
    public static long freeSocketCount;
    public static long bandwidthLimit;
    public static long reconnectTime;
    @Keep
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    public static ArrayList<String> serverAddresses = new ArrayList<>();

    @Keep
    public static final String PREFERENCES_UID= "proxy_preferences_uid";
    @Keep
    public static final String PREFERENCES_EMAIL = "proxy_preferences_email";
    @Keep
    public static final String PREFERENCES_BATTERY_CHARGING = "proxy_preferences_battery_charging";
    @Keep
    public static final String ACTION_STOP = "stop";
    @Keep
    public static final String PREFERENCES_EARN_DEVICE_ACTIVE = "proxy_preferences_earn_device_active";
    @Keep
    public static final String PREFERENCES_MOBILE_DATA_ENABLED = "proxy_preferences_mobile_data_enable";

    @Keep
    public static final String PREFERENCES_SHOULD_NOT_START_ON_BOOT = "proxy_preferences_should_not_start";
    @Keep
    public static final String PREFERENCES_NETWORK_UNMETERED = "proxy_preferences_network_unmetered";
    @Keep
    public static final String PREFERENCES_AGREEMENT_STATUS = "proxy_preferences_agreement_status";
    @Keep
    public static final String PREFERENCES_ENABLED = "proxy_preferences_enabled";
    @Keep
    public static final String PREFERENCES_ACTIVITY_IS_RUNNING = "proxy_preferences_activity_is_running";
    @Keep
    public static final String PREFERENCES_APP_ID = "proxy_preferences_app_id";
    @Keep
    public static final String PREFERENCES_DEVICE_ID = "proxy_preferences_device_id";
    @Keep
    public static final String PREFERENCES_TIMESTAMP_OF_LAST_TOS = "proxy_preferences_timestamp_of_last_tos";
    @Keep
    public static final String PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER = "proxy_preferences_service_is_connected_to_server";

    @Keep
    public static final String PREFERENCES_TRAFFIC_PROXY_CLIENT_TO_WEBSERVER_WITHDRAWN = "proxy_preferences_proxy_client_to_webserver_withdrawn";
    @Keep
    public static final String PREFERENCES_TRAFFIC_WEBSERVER_TO_PROXY_CLIENT_WITHDRAWN = "proxy_preferences_webserver_to_proxy_client_withdrawn";
    @Keep
    public static final String PREFERENCES_TRAFFIC_TODAY_DATESTRING = "proxy_preferences_traffic_today_datestring";
    @Keep
    public static final String PREFERENCES_TRAFFIC_TODAY = "proxy_preferences_traffic_today";

    @Keep
    public static final String PREFERENCES_TRAFFIC_WEBSERVER_TO_PROXY_CLIENT = "proxy_preferences_webserver_to_proxy_client";
    @Keep
    public static final String PREFERENCES_TRAFFIC_PROXY_CLIENT_TO_WEBSERVER = "proxy_preferences_proxy_client_to_webserver";
    public static String uid = "";
    public static String email = "";
    public static String appId = null;
    public static String deviceId = null;
    public static boolean tosAccepted = false;
    public static boolean screenOn = false;
    public static boolean serviceEnabled = false;
    public static boolean sHaveUnmeteredNetwork = false;
    public static boolean wifiTransport = false;
    public static boolean activityRunning = false;
    public static int batteryStatus;
    /**
     * Updated by proxy threads without counterLock. Only the flush thread persists these counters.
     */
    public static AtomicLong webserverToProxyBytes = new AtomicLong();
    public static AtomicLong proxyToWebserverBytes = new AtomicLong();
    public static AtomicBoolean connectedToServer = new AtomicBoolean();

    /**
     * Guards trafficToday and trafficTodayDate. In this class dateFormat is also only used while
     * the lock is held, which matters because SimpleDateFormat is not thread-safe.
     */
    public static ReentrantLock counterLock = new ReentrantLock();
    public static long trafficToday = 0;
    public static  String trafficTodayDate = "";
    /**
     * Uses the default time zone, so "today" changes at local midnight. Example: 2024-03-01
     * formats as "2024-03-01".
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 30 days in seconds (2,592,000), the same unit as the stored ToS timestamp.
     */
    @Keep
    public static final int TOS_POPUP_PERIOD_IN_SECONDS = 2592000; // 60 * 60 * 24 * 30;
    public static ForegroundService instance = null;
    public ProxyThread proxyThreads[];

    public SharedPreferences prefs;
    public PowerBroadcastReceiver powerReceiver;
    public ScreenOnOffReceiver screenReceiver;
    public NetworkStateCallback networkCallback;
    public Thread counterFlushThread;
    public SharedPrefranceChecker prefChecker;

    public boolean stopped = false;



    /**
     * The service is only started, never bound, so binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.d("proxy", "ForegroundService.onBind(...)");


        return null;
    }


    @Override
    public void onCreate() {

        super.onCreate();
        stopped = false;

        prefChecker = new SharedPrefranceChecker(this);
        socketCount =  prefChecker.loadAmountOfSockets();
        freeSocketCount = prefChecker.loadAmountOfFreeSockets();
        bandwidthLimit = prefChecker.loadBandwidthLimitation();
        reconnectTime = prefChecker.loadTimeToReconnect();

        String addresses = prefChecker.loadprefServerAddressesList();

        Gson gson = new Gson();
        AddressesData[] addressesFromJson = gson.fromJson(addresses, AddressesData[].class);
        serverAddresses.clear();
        for (int i = 0; i < addressesFromJson.length ; i++) {
            serverAddresses.add(addressesFromJson[i].getServerAddresses());
            Log.d("AddressesData", ": "+addressesFromJson[i].getServerAddresses());

        }

        // Sized once: socketCount slots for each server address, which the start loop fills and
        // the stop loop empties.
        proxyThreads = new ProxyThread[(int) socketCount * serverAddresses.size()];

        ForegroundService.instance = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appId =  prefs.getString(PREFERENCES_APP_ID, null);

        deviceId = prefs.getString(PREFERENCES_DEVICE_ID, null);

        tosAccepted = prefs.getBoolean(PREFERENCES_AGREEMENT_STATUS, false);

        serviceEnabled = prefs.getBoolean(PREFERENCES_ENABLED, false);

        uid         = prefs.getString(PREFERENCES_UID,   ""); // Loading uid from preferences
        email       = prefs.getString(PREFERENCES_EMAIL, ""); // Loading email from preferences


        // Generated once (30 characters) and persisted, so the same device ID survives service and
        // process restarts.
        if( deviceId == null ) {
            deviceId = RandomString.generate(30);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFERENCES_DEVICE_ID, deviceId);
            editor.apply();
        }
        Log.d("proxy", "    Device ID: " + deviceId);
        Log.d("proxy", "    App ID: "    + appId);

        // Registered after the initial values are read, so the device ID write above does not
        // reach the listener.
        prefs.registerOnSharedPreferenceChangeListener(this);

        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        this.powerReceiver = new PowerBroadcastReceiver();
        this.registerReceiver(this.powerReceiver, powerFilter);




        updateBatteryStatus();

        // Load traffic counters

        try {
            // A stored date other than today, including the empty default on first run, resets
            // today's traffic to 0 and stores today's date.
            counterLock.lock();
            trafficToday = prefs.getLong(PREFERENCES_TRAFFIC_TODAY, 0);
            trafficTodayDate = prefs.getString(PREFERENCES_TRAFFIC_TODAY_DATESTRING, "");
            Date today = new Date();
            String todayDate = dateFormat.format(today);
            Log.d("proxy", "today is '"+todayDate);
            if (!todayDate.equals(trafficTodayDate)) {
                // Here if the date has changed
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFERENCES_TRAFFIC_TODAY, 0);
                editor.putString(PREFERENCES_TRAFFIC_TODAY_DATESTRING, todayDate);
                editor.apply();
                trafficToday = 0;
                trafficTodayDate = todayDate;
            }
        } finally {
            counterLock.unlock();
        }

        long webBytes   = prefs.getLong(PREFERENCES_TRAFFIC_WEBSERVER_TO_PROXY_CLIENT, 0);
        long proxyBytes = prefs.getLong(PREFERENCES_TRAFFIC_PROXY_CLIENT_TO_WEBSERVER, 0);

        this.webserverToProxyBytes.set(webBytes);

        this.proxyToWebserverBytes.set(proxyBytes);

        // Given the persisted start values so it only writes once the counters actually move.
        counterFlushThread = new Thread(() -> {
            flushCounters(webBytes, proxyBytes);

        });

        counterFlushThread.setName("ProxyCountersFlushingThread");
        // Daemon so this polling thread never keeps the process alive by itself.
        counterFlushThread.setDaemon(true);
        counterFlushThread.start();

        // Int Screen on/off

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20. Older versions fall back to the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenOnOffReceiver();
        this.registerReceiver(screenReceiver, screenFilter);

        // Init wifi / ethernet status
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stored for readers of the preferences. From here on the network callbacks keep the
        // static flag current.
        sHaveUnmeteredNetwork = !cm.isActiveNetworkMetered();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCES_NETWORK_UNMETERED, sHaveUnmeteredNetwork);
        editor.apply();
        Log.d("proxy", "initial sHaveUnmeteredNetwork: "+sHaveUnmeteredNetwork);

        // Subscribe to changes : wifi / ethernet
        networkCallback = new NetworkStateCallback();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(networkCallback);
        } else //noinspection deprecation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            cm.registerNetworkCallback(builder.build(), networkCallback);
        }

        // Whether the activity is running
        activityRunning = prefs.getBoolean(PREFERENCES_ACTIVITY_IS_RUNNING, false);

        ProxySetup.initialize();


        final IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);

        applyPolicy();

    }

   public static float batteryLevelOf(final ForegroundService instance) {
        return instance.getBatteryLevel();
    }

   public static boolean isBatteryOkFor(final ForegroundService who, final float batteryLevel) {
        return who.isBatteryOk(batteryLevel);

    }
   public static boolean isMobileDataEnabledFor(final ForegroundService instance) {
        return instance.isMobileDataEnabled();
    }


   // Proxy Agreement Settings

    @Keep
    public static void acceptToS() {
        SharedPreferences.Editor editor = instance.prefs.edit();
        long nowTimestamp = new Date().getTime() / 1000;
        editor.putBoolean(PREFERENCES_AGREEMENT_STATUS, true);
        editor.putBoolean(PREFERENCES_ENABLED, true);
        editor.putBoolean(PREFERENCES_EARN_DEVICE_ACTIVE, true);
        editor.putLong(PREFERENCES_TIMESTAMP_OF_LAST_TOS, nowTimestamp);
        editor.apply();
    }

    /**
     * Same rules as acceptToS. The listener stops any running threads through applyPolicy.
     */
    @Keep
    public static void declineToS() {
        SharedPreferences.Editor editor = ForegroundService.instance.prefs.edit();
        long nowTimestamp = new Date().getTime() / 1000;
        editor.putBoolean(PREFERENCES_AGREEMENT_STATUS, false);
        editor.putBoolean(PREFERENCES_ENABLED, false);
        editor.putBoolean(PREFERENCES_EARN_DEVICE_ACTIVE, false);
        editor.putLong(PREFERENCES_TIMESTAMP_OF_LAST_TOS, nowTimestamp);
        editor.apply();
    }



    /**
     * Every call first tears down all proxy threads and only then decides whether to start a fresh
     * set. Any event that reaches here (network, power, screen, preference) therefore restarts the
     * workers from scratch. Synchronized because receivers, network callbacks and the preference
     * listener all call it from different threads.
     */
    public synchronized void applyPolicy() {
        stopProxyThreads();

        // Once ACTION_STOP has been handled, later events still arriving through the registered
        // receivers must not start new threads before onDestroy unregisters them.
        if( this.stopped ) return;

       final boolean batteryCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                batteryStatus == BatteryManager.BATTERY_STATUS_FULL;


        if (!batteryCharging && !isBatteryOkFor(this, batteryLevelOf(this)) ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFERENCES_BATTERY_CHARGING, false);
            editor.apply();
        }

        Rayobyte.IsBatteryMoreThan25 = isBatteryOkFor(this, batteryLevelOf(this));

        final boolean allowWorkWhileOnAndCharging    = tosAccepted && batteryCharging                 && activityRunning && sHaveUnmeteredNetwork;
        final boolean allowWorkWhileScreenOffCharging= tosAccepted && batteryCharging && !screenOn    && sHaveUnmeteredNetwork;
        final boolean allowWorkWhileOnAndBatteryOK   = tosAccepted && isBatteryOkFor(this, batteryLevelOf(this))                 && activityRunning && sHaveUnmeteredNetwork;
        final boolean allowWorkWhileScreenOffBatteryOK=tosAccepted && isBatteryOkFor(this, batteryLevelOf(this))     && !screenOn     && sHaveUnmeteredNetwork;


        // Work when the ToS is accepted, the network is unmetered, the battery is charging or ok,
        // and either the activity is running or the screen is off
        boolean workingRequirementsAreMet = allowWorkWhileOnAndCharging || allowWorkWhileScreenOffCharging || allowWorkWhileOnAndBatteryOK || allowWorkWhileScreenOffBatteryOK;

        // Published as a shared static flag so other code can read whether work is currently
        // allowed.
        Rayobyte.getConnection = workingRequirementsAreMet;

        // Clearing this lets the flush thread persist the disconnected state within about one
        // second.
        if( !workingRequirementsAreMet ) {
            connectedToServer.set(false);

        }

        if (workingRequirementsAreMet) {
            Log.d("proxy", "Working requirements are met");
            synchronized (serverAddresses) {

                for (int x = 0; x < serverAddresses.size(); x++) {
                    for (int i = 0; i < socketCount; i++) {
                        proxyThreads[(int) socketCount * x + i] = new ProxyThread(serverAddresses.get(x));
                        proxyThreads[(int) socketCount * x + i].start();

                    }
                }
            }
        } else {
            Log.d("proxy", "Working requirements are not met");
        }

    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED just returns the last
     * battery intent without registering anything. The result is truncated: level 49 of scale 200
     * gives 24.
     */
    public final float getBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        return (int) (((float) level / (float) scale) * 100.0f);
    }

    /**
     * Strictly above 24. getBatteryLevel returns whole numbers, so 25% passes and 24% does not.
     */
    public final boolean isBatteryOk(float batteryPct) {
        return batteryPct > 24.0f;

    }

    public final boolean isMobileDataEnabled() {
        return prefs.getBoolean(PREFERENCES_MOBILE_DATA_ENABLED, false);
    }

 /**
  * Interrupts and forgets the threads but does not wait for them to finish, so old workers may
  * briefly overlap with new ones started by applyPolicy.
  */
 public final synchronized void stopProxyThreads() {
        try{
            for (int i = 0; i < proxyThreads.length ; i++) {
                if (proxyThreads[i] != null) {
                    proxyThreads[i].interrupt();
                    proxyThreads[i] = null;
                }
            }
        }catch (Exception e){}

    }


    public final void updateBatteryStatus() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        float batteryPct = (int) (level / (float) scale * 100);
        // The stored "charging" flag is also true when the battery is merely above 24%, so it
        // means "battery acceptable", not strictly charging.
        batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        final boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING  ||
                batteryStatus == BatteryManager.BATTERY_STATUS_FULL||
                isBatteryOk(batteryPct);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCES_BATTERY_CHARGING, isCharging);
        editor.apply();
        Log.d("setPolicy","batteryOk : "+prefs.getBoolean(PREFERENCES_BATTERY_CHARGING,false));
    }


    /**
     * Each receiver unregistered here must have been registered in onCreate. Unregistering one
     * that was not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        Log.d("proxy", "ForegroundService.onDestroy()");
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        this.unregisterReceiver(screenReceiver);
        this.unregisterReceiver(powerReceiver);
        this.unregisterReceiver(wifiReceiver);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        stopProxyThreads();
        counterFlushThread.interrupt();

        super.onDestroy();
        // Cleared so static callers stop reaching a destroyed service.
        ForegroundService.instance = null;        // Clear our reference to the service

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false);

        editor.apply();

        // Log the state of each proxy thread
        for (int i = 0; i < proxyThreads.length; i++) {
            Log.d("proxy", "aProxyService "+i + " " + proxyThreads[i]);
        }
    }


    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key) {
        Log.d("proxy", "onSharedPreferencesChanged(key: " + key + "): ");

        // Here make sure the preferences revolving about automatically changin the  state of the background service
        if (key.equals(PREFERENCES_MOBILE_DATA_ENABLED)) {

            Log.d("isNetworkConnected","sHaveUnmeteredNetwork : "+sHaveUnmeteredNetwork);
            SharedPreferences.Editor editor = this.prefs.edit();
            if (wifiTransport){
                Log.d("whereIf",": 1st if");
               sHaveUnmeteredNetwork = true;
                editor.putBoolean(PREFERENCES_NETWORK_UNMETERED, true);

            }
        if (sHaveUnmeteredNetwork == false && isNetworkConnected()) {
                editor.putBoolean(PREFERENCES_NETWORK_UNMETERED, isMobileDataEnabled());
        }
            if (sHaveUnmeteredNetwork == true && !isMobileDataEnabled()) {
                if (!isMobileDataEnabled()) {
                    editor.putBoolean(PREFERENCES_NETWORK_UNMETERED, isMobileDataEnabled());
                }else {
                    editor.putBoolean(PREFERENCES_NETWORK_UNMETERED, sHaveUnmeteredNetwork);
                }
            }

            if (connectedToServer.get() == false || isNetworkConnected()) {
                if (connectedToServer.get() == false && isNetworkConnected()) {
                    if (getNetworkType(ForegroundService.instance.getApplicationContext()).equals( "wifi")  || getNetworkType(ForegroundService.instance.getApplicationContext()).equals("mobileData")  ) {
                        editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, isMobileDataEnabled());
                    } else {
                        editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false);
                    }
                }
                if (!isNetworkConnected() && isMobileDataEnabled() ) {
                    editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false);
                }
            }
            if ( connectedToServer.get() == true && !isMobileDataEnabled()) {
                if (getNetworkType(ForegroundService.instance.getApplicationContext()).equals( "wifi") ) {
                    editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, connectedToServer.get());
                    editor.putBoolean(PREFERENCES_NETWORK_UNMETERED, true);
                }else {
                    editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, false);

                }
            }
                editor.apply();
            applyPolicy();
        }

        // Accepting or declining the ToS changes both the agreement and the enabled key, so
        // applyPolicy runs once for each.
        if (key.equals(PREFERENCES_AGREEMENT_STATUS)) {
            tosAccepted = prefs.getBoolean(PREFERENCES_AGREEMENT_STATUS, false);

            applyPolicy();
        }

        if (key.equals(PREFERENCES_ENABLED)) {
            serviceEnabled = prefs.getBoolean(PREFERENCES_ENABLED, false);
            applyPolicy();
        }

        if (key.equals(PREFERENCES_ACTIVITY_IS_RUNNING)) {
            activityRunning = prefs.getBoolean(PREFERENCES_ACTIVITY_IS_RUNNING, false);
            applyPolicy();
        }


        // uid and email are only mirrored into the static fields. No restart is needed.
        if (key.equals(PREFERENCES_UID)) {
            uid = prefs.getString(PREFERENCES_UID, "");
        }
        if (key.equals(PREFERENCES_EMAIL)) {
            email = prefs.getString(PREFERENCES_EMAIL, "");
        }
    }

    // This is where the action happens
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("proxy", "ForegroundService.onStartCommand(...)");

        // With START_STICKY the system may restart the service with a null intent, so a missing
        // intent is treated like a normal start.
        if (intent != null) {
            String action = intent.getAction();
            if (action!= null && action.equals(ACTION_STOP)) {
                stopForeground(true);
                stopSelf();
                // Set so applyPolicy refuses to start threads until this instance is destroyed.
                this.stopped = true;
                return Service.START_NOT_STICKY;
            }
        }

        // On API 26+ the channel must exist before startForeground posts a notification that names
        // CHANNEL_ID. Re-creating an existing channel is harmless.
        createNotificationChannel();

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
        PendingIntent pendingIntent;
        // API 31 and above reject a PendingIntent with neither FLAG_IMMUTABLE nor FLAG_MUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 compatibility
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        String notificationTitle = "Residential proxy";
         String notificationText = "Service is working in background";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false);
        Notification notification = notificationBuilder.build();

        // On API 26+ a service started with startForegroundService must call this promptly or the
        // system stops the app. The notification ID must be non-zero.
        startForeground(1, notification);

        // Filled in only when no app ID was stored yet, then persisted so later starts reuse it.
        if( this.appId == null ) {
            this.appId = Rayobyte.mAppId;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ForegroundService.PREFERENCES_APP_ID, this.appId);
            editor.apply();
        }

        this.applyPolicy();

        // Ask the system to recreate the service if it gets killed
        return START_STICKY;
    }


    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(@NonNull Network network) {
           sHaveUnmeteredNetwork = true;


            Log.d("",": "+sHaveUnmeteredNetwork);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("", sHaveUnmeteredNetwork);
            editor.apply();
            applyPolicy();
        }
        @Override
        public void onLost(Network network) {
         sHaveUnmeteredNetwork = false;

            Log.d("", "onLost: ="+sHaveUnmeteredNetwork);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("", sHaveUnmeteredNetwork);
            editor.apply();
            applyPolicy();


        }

        /**
         * Early exit only when the network was unmetered before and after this change, so pure
         * capability updates do not cause a full thread restart. If the user enabled mobile data,
         * any network counts as unmetered, so metered connections still allow work.
         */
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            boolean isUnmetered = sHaveUnmeteredNetwork;
              sHaveUnmeteredNetwork = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

            Log.d("", ": isUnmetered="+sHaveUnmeteredNetwork);
            Log.d("",  ": "+sHaveUnmeteredNetwork);

            wifiTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            final boolean restart;
            if(isMobileDataEnabledFor(ForegroundService.this))
           { sHaveUnmeteredNetwork=true;
                Log.d("",  "if :  restart: "+sHaveUnmeteredNetwork);

            }else {
                Log.d("",  "else :  restart: "+sHaveUnmeteredNetwork);

            }     restart = isUnmetered && sHaveUnmeteredNetwork;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("", sHaveUnmeteredNetwork);
            editor.apply();




            if( restart ) {
                return;
            }
            applyPolicy();
        }

    }


     public final void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", importance);
            channel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



    @Keep
    public class PowerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            Log.d("", ": "+ action);

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // Assumes charging as soon as power connects instead of re-reading the battery
                // intent, so the policy can start workers right away.
                batteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("", true);
                editor.apply();
                applyPolicy(); // start if needed.
            } else if (action.equals("")) {
                batteryStatus = BatteryManager.BATTERY_STATUS_DISCHARGING;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("", isBatteryOkFor(ForegroundService.this, batteryLevelOf(ForegroundService.this)));
                editor.apply();
                applyPolicy(); // stop if needed
            }
        }
    }

    @Keep
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d("", "Receive  : " + action);
            if (action.equals("")) {
                ForegroundService.screenOn = false;
                applyPolicy();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                ForegroundService.screenOn = true;
                applyPolicy();
            }
        }
    }


    /**
     * Any active network other than Wi-Fi or mobile, for example ethernet, is reported as
     * "noNetwork".
     */
    public final String getNetworkType(Context context)
        {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String status;

            if (connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
            {
                status = "wifi";
            }
            else if (connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE)
            {
                status = "mobileData";
            }
            else
            {
                status = "noNetwork";
            }

            return status;
        }

    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra("", WifiManager.WIFI_STATE_UNKNOWN);

            // Only fully enabled or disabled Wi-Fi re-evaluates the policy. Enabling, disabling
            // and unknown states are ignored.
            switch (state) {

                case WifiManager.WIFI_STATE_ENABLED:
                    applyPolicy();

                    Log.d("",  " : ");
                    break;


                case WifiManager.WIFI_STATE_DISABLED:
                    applyPolicy();

                    Log.d("",  " : ");
                    break;

            }
        }
    };

      /**
       * Runs on a daemon thread and polls once a second, writing to preferences only values that
       * changed since the last write. It starts from the values already loaded from preferences,
       * so the first pass does not rewrite them. prevConnected starts false, so only a true state
       * triggers the first connectivity write. The loop ends only when the thread is interrupted
       * during its sleep, which onDestroy does.
       */
      private void flushCounters(final long webBytes, final long proxyBytes) {
        long prevWebBytes   = webBytes;
        long prevProxyBytes = proxyBytes;
        boolean prevConnected = false;
        long prevTrafficToday = 0;
        String  prevTrafficTodayDate = "";

        try {
            counterLock.lock();
            prevTrafficToday = trafficToday;
            prevTrafficTodayDate = trafficTodayDate;
        } finally {
            counterLock.unlock();
        }

        while (true) {
            final long webBytes_   = this.webserverToProxyBytes.get();
            final long proxyBytes_ = this.proxyToWebserverBytes.get();
            final boolean connected     = this.connectedToServer.get();
            long trafficToday_     = 0;
            String  trafficTodayDate_ = "";
            try {
                counterLock.lock();
                // Rolls the daily counter over at local midnight even if no traffic arrives.
                // Otherwise the stored date would stay stale until the next service start.
                String today = dateFormat.format(new Date());
                if (!today.equals(trafficTodayDate)) {
                    // Here if the date has changed
                    trafficToday = 0;
                    trafficTodayDate = today;
                }
                trafficToday_     = trafficToday;
                trafficTodayDate_ = trafficTodayDate;
            }
            finally {
                counterLock.unlock();
            }
            if( prevWebBytes != webBytes_ || prevProxyBytes != proxyBytes_ ) {
                Log.d("proxy", "Flushing new counters: "+webBytes_+" "+proxyBytes_);
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putLong(PREFERENCES_TRAFFIC_WEBSERVER_TO_PROXY_CLIENT, webBytes_);
                editor.putLong(PREFERENCES_TRAFFIC_PROXY_CLIENT_TO_WEBSERVER, proxyBytes_);
                editor.apply();
                prevWebBytes   = webBytes_;
                prevProxyBytes = proxyBytes_;
            }
            if( prevConnected != connected ) {
                Log.d("proxy", "Flushing new connectivity status: "+prevConnected+" "+ connected);
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putBoolean(PREFERENCES_SERVICE_IS_CONNECTED_TO_SERVER, connected);
                editor.apply();
                prevConnected = connected;
            }
            if (prevTrafficToday != trafficToday_ || prevTrafficTodayDate != trafficTodayDate_) {
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putLong(PREFERENCES_TRAFFIC_TODAY, trafficToday_);
                editor.putString(PREFERENCES_TRAFFIC_TODAY_DATESTRING, trafficTodayDate_);
                editor.apply();
                prevTrafficToday = trafficToday_;
                prevTrafficTodayDate = trafficTodayDate_;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
                break;
            }
        }
    }

    /**
     * The switch relies on the declaration order of TrafficMeter.Direction: ordinal 0 is
     * webserver-to-proxy and 1 is proxy-to-webserver. Any other ordinal only adds to today's
     * total. Both directions count toward today's total, so 100 bytes each way adds 200.
     */
    public static void addTraffic(TrafficMeter.Direction what, long bytes) {
        switch(what.ordinal()) {
            case 0:
                webserverToProxyBytes.addAndGet(bytes);
                break;
            case 1:
                proxyToWebserverBytes.addAndGet(bytes);
                break;
        }
        // The lock keeps this addition from interleaving with the date rollover in the flush
        // thread and in onCreate.
        try {
            counterLock.lock();
            trafficToday += bytes;
        }
        finally {
            counterLock.unlock();
        }
    }

}
