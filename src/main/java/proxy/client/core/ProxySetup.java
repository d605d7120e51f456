package proxy.client.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProxySetup {
    /**
     * Shared by all ProxyThreads: pumps the proxy server to web server direction of each relay,
     * while the ProxyThread itself pumps the other one.
     */
    public static ExecutorService pool = null;

    public static synchronized void initialize() {
        if (pool == null) {
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ProxyRelay");
                t.setDaemon(true);
                return t;
            });
        }
    }
}
