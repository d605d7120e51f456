package app.common.crash.report;

import android.util.Log;

public class CrashReporter {

    public static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    // writes the exception and its stack trace to the log; there is no remote service
    public void report(Throwable e) {
        Log.e("CrashReporter", "reported", e);
    }
}
