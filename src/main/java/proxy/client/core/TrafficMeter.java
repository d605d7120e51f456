package proxy.client.core;

/**
 * The directions in which ProxyThread counts relayed bytes. ForegroundService.addTraffic switches
 * on the ordinal, so the order stays.
 */
public class TrafficMeter {
    public enum Direction {
        WEBSERVER_TO_PROXY_CLIENT,
        PROXY_CLIENT_TO_WEBSERVER
    }
}
