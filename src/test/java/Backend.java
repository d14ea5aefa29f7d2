/*
 * Serves as an echo server on a loopback port. A daemon thread accepts connections and starts one
 * daemon echo thread for each, which writes the optional banner and then copies every byte it
 * reads both into that connection's record and back to the peer. Records are appended to received
 * in accept order under its lock, so index i is the i-th connection the backend saw.
 */
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A backend for the tests: it records what each connection sends and echoes it back, after an
 * optional banner.
 */
class Backend implements Closeable {
    final ServerSocket server;
    /**
     * Guarded by its own monitor. Each echo thread writes its own record, and the test thread
     * reads it through toByteArray.
     */
    final List<ByteArrayOutputStream> received = new ArrayList<ByteArrayOutputStream>();
    private final String banner;

    Backend(ServerSocket server, String banner) {
        this.server = server;
        this.banner = banner;
        Thread acceptor = new Thread(this::acceptAll);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    Backend(int port) throws IOException {
        // Uses backlog 50 on loopback only, and port 0 lets the system pick a free port.
        this(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), null);
    }

    Backend() throws IOException {
        this(0);
    }

    int port() {
        return server.getLocalPort();
    }

    String address() {
        return "127.0.0.1:" + port();
    }

    /** What connection i has sent so far, once it exists. */
    byte[] received(int i) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds, then returns null if connection i never arrived.
        for (int n = 0; n < 200; n++) {
            synchronized (received) {
                if (received.size() > i)
                    return received.get(i).toByteArray();
            }
            Thread.sleep(50);
        }
        return null;
    }

    int connections() {
        synchronized (received) {
            return received.size();
        }
    }

    private void acceptAll() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread echo = new Thread(() -> echo(socket));
                echo.setDaemon(true);
                echo.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void echo(Socket socket) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        synchronized (received) {
            // The record is registered before any read, so connections() counts a connection as
            // soon as it is accepted, even if it never sends.
            received.add(record);
        }
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (banner != null)
                out.write(banner.getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                // Bytes are recorded before they are echoed, so once a client has read its echo,
                // received(i) already holds those bytes.
                record.write(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the server socket makes accept throw, which ends the acceptor thread. Echo
        // threads of open connections keep running.
        server.close();
    }
}
