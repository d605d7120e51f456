package proxy.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import proxy.client.core.ProxyThread;

/**
 * Stand-in for the SDK's proxy server, which commands the devices that run ForegroundService: not
 * that server, only enough of it to send a request through one device, in ProxyThread's protocol.
 * It listens on 127.0.0.1. fetch() takes the next device's connection, names the web server, sends
 * the request through the device and gives back what the web server answered.
 * Alone: java proxy.server.StandInProxyServer PORT HOST:PORT, with the request on standard input.
 */
public class StandInProxyServer implements Closeable {
    public final ServerSocket serverSocket;
    public String hello;

    public StandInProxyServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(30000); // waits 30 s at most for a device
    }

    public String getAddress() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * A device that has closed its connection meanwhile (its thread was stopped) is passed over.
     */
    public byte[] fetch(String webServer, byte[] request) throws IOException {
        while (true) {
            try (Socket device = serverSocket.accept()) {
                InputStream in = device.getInputStream();
                hello = ProxyThread.readLine(in);
                device.getOutputStream().write(("CONNECT " + webServer + "\n").getBytes(StandardCharsets.UTF_8));
                String answer = ProxyThread.readLine(in);
                if (answer == null) {
                    continue;
                }
                if (!answer.equals("OK")) {
                    throw new IOException("device answered " + answer);
                }
                device.getOutputStream().write(request);
                return in.readAllBytes();
            } catch (SocketException e) {
                // the device closed its connection; a closed server socket ends the wait
                if (serverSocket.isClosed()) throw e;
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        byte[] request = System.in.readAllBytes();
        try (StandInProxyServer server = new StandInProxyServer(Integer.parseInt(args[0]))) {
            System.out.println("listening on " + server.getAddress());
            byte[] response = server.fetch(args[1], request);
            System.out.println("device: " + server.hello);
            System.out.println(new String(response, StandardCharsets.UTF_8));
            System.out.println(response.length + " bytes");
        }
    }
}
