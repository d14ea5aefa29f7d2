/*
 * Checks that a route limited to two connections, set either by element or by file, stops serving
 * further clients until one closes, and that a non-numeric limit ends startup with exit code 3. A
 * connection counts as served when a byte written to it is echoed by the backend within one
 * second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

/** Route connection limits. */
public class ConnectionLimitTest {

    /** Whether a new connection to port is echoed by the backend. */
    private static boolean served(int port) {
        // Any failure, whether refused, reset or timed out, counts as not served.
        try (Socket socket = Jarp.connect(port)) {
            socket.setSoTimeout(1000);
            socket.getOutputStream().write('x');
            return socket.getInputStream().read() == 'x';
        } catch (IOException e) {
            return false;
        }
    }

    private static void limitsToTwo(String attributes, String elements, Jarp jarp) throws Exception {
        int port = Jarp.freePort();
        try (Backend backend = new Backend()) {
            jarp.start(Jarp.tcpRoute(port, backend.address(), attributes, elements));
            // first is closed mid-test to free a slot, so it stays outside the try-with-resources.
            Socket first = Jarp.connect(port);
            try (Socket second = Jarp.connect(port)) {
                Jarp.echoes(first, "x");
                Jarp.echoes(second, "x");
                // With both slots taken, a third connection gets no echo within the one-second
                // timeout.
                assertFalse(served(port));
                first.close();
                // Retried, because the slot frees only once the proxy has seen first close.
                assertTrue(Jarp.eventually(() -> served(port)));
            }
        }
    }

    @Test
    public void maxConnectionsElement() throws Exception {
        try (Jarp jarp = new Jarp()) {
            limitsToTwo("", "<maxConnections>2</maxConnections>", jarp);
        }
    }

    @Test
    public void maxConnectionsFile() throws Exception {
        try (Jarp jarp = new Jarp()) {
            // The file holds the limit as text with a trailing newline.
            limitsToTwo(" maxConnectionsFile='" + jarp.file("limit", "2\n") + "'", "", jarp);
        }
    }

    @Test
    public void connectionsThatEndAtOnceKeepTheRouteAccepting() throws Exception {
        int port = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = new Jarp().start(Jarp.tcpRoute(port, backend.address(), "",
                "<maxConnections>1</maxConnections>"))) {
            // Each served connection closes at once, and all 50 must be served under a limit of
            // one, so every close must free its slot.
            for (int i = 0; i < 50; i++)
                assertTrue(Jarp.eventually(() -> served(port)));
        }
    }

    @Test
    public void nonNumericLimitsEndStartup() throws Exception {
        try (Jarp jarp = new Jarp()) {
            jarp.launch(Jarp.tcpRoute(Jarp.freePort(), "127.0.0.1:1", "", "<maxConnections>two</maxConnections>"));
            assertEquals(3, jarp.exitCode());
            jarp.launch(Jarp.tcpRoute(Jarp.freePort(), "127.0.0.1:1", " maxConnectionsFile='" + jarp.file("limit", "x")
                    + "'", ""));
            assertEquals(3, jarp.exitCode());
        }
    }
}
