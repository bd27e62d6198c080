package net.jaldanix.DDPS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The test plays the cloud on 127.0.0.1:9603: it keeps what the app sends and writes lines to it. */
public class TestCloud implements AutoCloseable {
    private final ServerSocket server = new ServerSocket();
    private volatile Socket socket;
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile int connections = 0;
    /** The app closed its last connection. */
    public volatile boolean ended = false;

    public TestCloud() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9603));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (this) {
                        if (server.isClosed()) {
                            s.close();
                            return;
                        }
                        socket = s;
                        ended = false;
                        connections++;
                    }
                    read(s);
                }
            } catch (IOException e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void read(Socket s) {
        Thread reader = new Thread(() -> {
            try (InputStream in = s.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    for (String message : new String(buffer, 0, n, StandardCharsets.UTF_8).split("(?=DPS;)"))
                        received.add(message);
                ended = s == socket;
            } catch (IOException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits, running the app, until the app has sent a message that starts with prefix. */
    public String expect(Host host, String prefix) {
        host.until(() -> find(prefix) != null, 10000);
        String found = find(prefix);
        if (found == null)
            throw new AssertionError("the app sent no " + prefix + ", only " + received);
        received.remove(found);
        return found;
    }

    /** Waits for the app's sign-in and gives the MAC it signs in with. */
    public String awaitSignIn(Host host) {
        String mac = Common.read_mac(host.app).replaceAll(":", "");
        expect(host, "DPS;SIGNIN;APP;" + mac);
        return mac;
    }

    public String find(String prefix) {
        for (String message : received)
            if (message.startsWith(prefix))
                return message;
        return null;
    }

    /** Writes the lines to the app and runs it until it has handled them. */
    public void send(Host host, String... lines) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        host.run(300);
    }

    public void drop() throws IOException {
        socket.close();
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        if (socket != null)
            socket.close();
    }
}
