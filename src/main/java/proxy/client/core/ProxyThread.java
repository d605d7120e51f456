package proxy.client.core;

import android.util.Log;

import io.rentatia.sdk.ForegroundService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One connection of this device to the SDK's proxy server at "host:port", which sends requests
 * through the device to web servers. The protocol, a line each, ended by '\n':
 * <pre>
 *   device -> server   HELLO deviceId appId
 *   server -> device   CONNECT host:port          the web server of the next request
 *   device -> server   OK                         or ERROR reason, then the device closes
 * </pre>
 * After OK the connection carries the request's bytes to the web server and the web server's bytes
 * back, until either side closes. The thread then connects again for the next request. After a
 * failed connection to the proxy server it waits ForegroundService.reconnectTime seconds.
 */
public class ProxyThread extends Thread {
    public final String serverAddress;
    public volatile Socket serverSocket;
    public volatile Socket webSocket;

    public ProxyThread(String serverAddress) {
        super("ProxyThread " + serverAddress);
        this.serverAddress = serverAddress;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                serveRequest();
            } catch (IOException e) {
                if (isInterrupted()) break;
                ForegroundService.connectedToServer.set(false);
                Log.d("proxy", "proxy server " + serverAddress + ": " + e);
                try {
                    Thread.sleep(ForegroundService.reconnectTime * 1000);
                } catch (InterruptedException x) {
                    break;
                }
            } finally {
                close(serverSocket);
                close(webSocket);
            }
        }
    }

    public void serveRequest() throws IOException {
        serverSocket = connect(serverAddress);
        if (isInterrupted()) throw new IOException("interrupted");
        InputStream in = serverSocket.getInputStream();
        OutputStream out = serverSocket.getOutputStream();
        out.write(("HELLO " + ForegroundService.deviceId + " " + ForegroundService.appId + "\n").getBytes(StandardCharsets.UTF_8));
        ForegroundService.connectedToServer.set(true);

        String line = readLine(in);
        if (line == null || !line.startsWith("CONNECT ")) {
            throw new IOException("proxy server sent " + line);
        }
        String webServer = line.substring("CONNECT ".length());
        try {
            webSocket = connect(webServer);
        } catch (IOException e) {
            Log.d("proxy", "web server " + webServer + ": " + e);
            out.write(("ERROR " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));

        final Socket server = serverSocket, web = webSocket;
        ProxySetup.pool.execute(() -> relay(server, web, TrafficMeter.Direction.PROXY_CLIENT_TO_WEBSERVER));
        relay(web, server, TrafficMeter.Direction.WEBSERVER_TO_PROXY_CLIENT);
    }

    /**
     * Copies bytes until either side closes, then closes both.
     */
    public static void relay(Socket from, Socket to, TrafficMeter.Direction direction) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                ForegroundService.addTraffic(direction, n);
            }
        } catch (IOException e) {
            Log.d("proxy", "relay ended: " + e);
        } finally {
            close(from);
            close(to);
        }
    }

    public static Socket connect(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        return new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /**
     * Reads one '\n'-ended line byte by byte, so that no relayed byte after it is taken. Null at the
     * end of the stream.
     */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) return null;
            line.write(b);
        }
        return line.toString("UTF-8").trim();
    }

    public static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Also closes the sockets, so that a thread blocked on one ends promptly.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        close(serverSocket);
        close(webSocket);
    }
}
