/*
 * Exercises plain TCP forwarding routes built with Jarp.tcpRoute. The tests cover concurrent
 * connections, 200 short connections checked through the admin connection listing, a backend that
 * is down and later comes up, an outbound host that cannot resolve, and the startup status and
 * thread-count reports. Each test starts its own process on a fresh port, and the round trips go
 * through Backend, which returns what it receives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class TcpForwardingTest {

    @Test
    public void forwardsConcurrentConnectionsBothWays() throws Exception {
        int port = Jarp.freePort();
        // Both sockets are open before any data moves and their echoes interleave, so each inbound
        // connection needs its own outbound one, and the backend counts two.
        try (Backend backend = new Backend(); Jarp jarp = new Jarp().start(Jarp.tcpRoute(port, backend.address(), "",
                "")); Socket first = Jarp.connect(port); Socket second = Jarp.connect(port)) {
            Jarp.echoes(first, "one");
            Jarp.echoes(second, "two");
            Jarp.echoes(first, "three");
            assertEquals(2, backend.connections());
        }
    }

    @Test
    public void servesAndClosesConnectionsThatEndAtOnce() throws Exception {
        int port = Jarp.freePort(), admin = Jarp.freePort();
        try (Backend backend = new Backend();
                Jarp jarp = new Jarp().start(Jarp.withAdmin(Jarp.tcpRoute(port, backend.address(), "", ""), admin))) {
            for (int i = 0; i < 200; i++) {
                try (Socket socket = Jarp.connect(port)) {
                    Jarp.echoes(socket, "x");
                }
            }
            // A listing that ends at its "Route Id" header means that none of the 200 closed
            // connections still has a row.
            assertTrue(Jarp.eventually(() -> AdminTest.http(admin, "GET", "/connection").endsWith("Route Id")));
        }
    }

    @Test
    public void closesTheClientWhileTheBackendIsDownAndKeepsAccepting() throws Exception {
        int port = Jarp.freePort();
        int backendPort = Jarp.freePort();
        // Nothing listens on backendPort yet, so the client must be closed, either by end of
        // stream or by a reset. A Backend started on that port afterwards must then be reachable
        // through the same listener.
        try (Jarp jarp = new Jarp().start(Jarp.tcpRoute(port, "127.0.0.1:" + backendPort, "", ""))) {
            try (Socket socket = Jarp.connect(port)) {
                assertEquals(-1, socket.getInputStream().read());
            } catch (IOException reset) {
                // closed by a reset
            }
            try (Backend backend = new Backend(backendPort); Socket socket = Jarp.connect(port)) {
                Jarp.echoes(socket, "up again");
            }
        }
    }

    @Test
    public void closesTheOutboundSocketOfAConnectThatFails() throws Exception {
        int port = Jarp.freePort();
        // A name under .invalid never resolves, so the outbound connect fails. The socket count
        // falling back to its starting level shows that the outbound socket was released.
        try (Jarp jarp = new Jarp().start(Jarp.tcpRoute(port, "nosuchhost.invalid:80", "", ""))) {
            long sockets = jarp.sockets();
            try (Socket socket = Jarp.connect(port)) {
                assertEquals(-1, socket.getInputStream().read());
            }
            assertTrue(Jarp.eventually(() -> jarp.sockets() <= sockets));
        }
    }

    @Test
    public void statusFileAndThreads() throws Exception {
        int port = Jarp.freePort();
        // With <threads>1</threads>, the output must report 2 threads, and the status must name
        // the bound address.
        try (Jarp jarp = new Jarp().start("<threads>1</threads>" + Jarp.tcpRoute(port, "127.0.0.1:1", "", ""))) {
            assertTrue(jarp.status().contains("created and bound to address /127.0.0.1:" + port));
            assertTrue(jarp.output().contains("Using 2 threads"));
        }
    }
}
