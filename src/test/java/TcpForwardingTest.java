import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TcpForwardingTest {

    private static void echoes(Socket socket, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(data);
        assertArrayEquals(data, Jarp.read(socket, data.length));
    }

    @Test
    public void forwardsConcurrentConnectionsBothWays() throws Exception {
        int port = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = new Jarp().start(Jarp.tcpRoute(port, backend.address(), "",
                "")); Socket first = Jarp.connect(port); Socket second = Jarp.connect(port)) {
            echoes(first, "one");
            echoes(second, "two");
            echoes(first, "three");
            assertEquals(2, backend.connections());
        }
    }

    @Test
    public void closesTheClientWhileTheBackendIsDownAndKeepsAccepting() throws Exception {
        int port = Jarp.freePort();
        int backendPort = Jarp.freePort();
        try (Jarp jarp = new Jarp().start(Jarp.tcpRoute(port, "127.0.0.1:" + backendPort, "", ""))) {
            try (Socket socket = Jarp.connect(port)) {
                assertEquals(-1, socket.getInputStream().read());
            } catch (IOException reset) {
                // closed by a reset
            }
            try (Backend backend = new Backend(backendPort); Socket socket = Jarp.connect(port)) {
                echoes(socket, "up again");
            }
        }
    }

    @Test
    public void statusFileAndThreads() throws Exception {
        int port = Jarp.freePort();
        try (Jarp jarp = new Jarp().start("<threads>1</threads>" + Jarp.tcpRoute(port, "127.0.0.1:1", "", ""))) {
            assertTrue(jarp.status().contains("created and bound to address /127.0.0.1:" + port));
            assertTrue(jarp.output().contains("Using 2 threads"));
        }
    }
}
