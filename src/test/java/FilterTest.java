/*
 * Starts the proxy with a filter service layered over a TCP service and several routes on that
 * filter, each ending at its own echo backend, then checks which backend received each connection.
 * A route's binding names what the filter must recognise, and a route without a binding takes
 * connections that match no other. Backend.received and connections show where data went, and a
 * count that stays at 0 or 1 shows a connection reached no other backend.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/** The SSL filter, the HTTP filter and the RDP routing token service. */
public class FilterTest {

    /** A TCP service, a filter service of class on port with elements, and a route per binding and backend. */
    private static String filter(String filterClass, int port, String elements, String[] bindings, Backend[] backends) {
        // Builds one route per binding, in order. A null binding omits the element, e.g. {"http",
        // null} gives a route bound to http and then one with no binding.
        StringBuilder routes = new StringBuilder();
        for (int i = 0; i < bindings.length; i++) {
            routes.append("<route><service id='filter'>")
                    .append(bindings[i] == null ? "" : "<binding>" + bindings[i] + "</binding>")
                    .append("</service><client id='out'><address>").append(backends[i].address())
                    .append("</address></client></route>");
        }
        // elements are placed inside the filter service after its sub-service, e.g. the RDPToken
        // options.
        return "<services><service id='tcp' class='TCP'/><service id='filter' class='" + filterClass + "'>"
                + "<subService id='tcp'><binding>127.0.0.1:" + port + "</binding></subService>" + elements
                + "</service></services><clients><client id='out' class='TCP'/></clients><routes>" + routes
                + "</routes>";
    }

    /** Sends data and reads it back through whichever backend the filter chose. */
    private static void echoes(int port, byte[] data) throws IOException {
        try (Socket socket = Jarp.connect(port)) {
            Jarp.echoes(socket, data);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void httpFilterSendsRequestsToTheHttpRoute() throws Exception {
        int port = Jarp.freePort();
        try (Backend http = new Backend(); Backend other = new Backend(); Jarp jarp = new Jarp().start(filter(
                "HTTPFilter", port, "", new String[] {"http", null}, new Backend[] {http, other}))) {
            byte[] request = bytes("GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n");
            echoes(port, request);
            assertArrayEquals(request, http.received(0));
            echoes(port, bytes("just some text\n"));
            // Still one connection, so the plain text did not go to the http backend.
            assertEquals(1, http.connections());
            assertArrayEquals(bytes("just some text\n"), other.received(0));
        }
    }

    /** Starts a TLS handshake offering only suite and leaves it when the backend's echo breaks it. */
    private static void hello(int port, String suite) throws Exception {
        // Only TLSv1.2 and a single cipher suite are enabled, so the ClientHello offers just that
        // suite for the filter to route on. The 5-second read timeout bounds the wait for the
        // broken handshake.
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.setEnabledProtocols(new String[] {"TLSv1.2"});
            socket.setEnabledCipherSuites(new String[] {suite});
            socket.startHandshake();
        } catch (IOException expected) {
            // a plain echo backend is no TLS server
        }
    }

    /**
     * Only the first two bytes are compared, so the rest of the hello, which the JDK builds, is
     * not fixed by the test.
     */
    private static void assertClientHello(byte[] received) {
        assertEquals(0x16, received[0]);
        assertEquals(0x03, received[1]);
    }

    @Test
    public void sslFilterRoutesByOfferedCipherSuite() throws Exception {
        int port = Jarp.freePort();
        try (Backend suite = new Backend(); Backend any = new Backend(); Backend plain = new Backend();
                Jarp jarp = new Jarp().start(filter("SSLFilter", port, "", new String[] {"C02F", "*", null},
                        new Backend[] {suite, any, plain}))) {
            // A hello offering this suite is expected on the C02F route, and one offering another
            // suite on the * route.
            hello(port, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
            assertClientHello(suite.received(0));
            hello(port, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
            assertClientHello(any.received(0));
            echoes(port, bytes("plain text\n"));
            assertArrayEquals(bytes("plain text\n"), plain.received(0));
            // Each hello produced exactly one backend connection.
            assertEquals(1, suite.connections());
            assertEquals(1, any.connections());
        }
    }

    /** A TPKT/X.224 connection request carrying cookie, if any. */
    private static byte[] connectionRequest(String cookie) {
        // With a cookie, the text is a Cookie line ending in CRLF. With null, the packet carries
        // no text.
        byte[] text = bytes(cookie == null ? "" : "Cookie: " + cookie + "\r\n");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The length covers the 11 fixed bytes plus the cookie line, e.g. a 20-byte line gives 31,
        // written big-endian into the third and fourth bytes.
        int length = 11 + text.length;
        packet.writeBytes(new byte[] {3, 0, (byte) (length >> 8), (byte) length, (byte) (length - 5), (byte) 0xE0, 0, 0, 0, 0, 0});
        packet.writeBytes(text);
        return packet.toByteArray();
    }

    /** The msts cookie for 127.0.0.1: the address as a little-endian decimal, the port byte-swapped. */
    private static String msts(int port) {
        // The port's two bytes are swapped, e.g. port 20000 (0x4E20) becomes 0x204E, which is
        // 8270, and the cookie ends in .0000.
        return "msts=" + (127 + (1 << 24)) + "." + (((port & 0xFF) << 8) | (port >> 8)) + ".0000";
    }

    /**
     * With requireToken true, an msts token goes to the address it encodes, another cookie goes to
     * the route's backend, and a request with no cookie is closed.
     */
    @Test
    public void rdpTokenRoutesToTheTokensAddress() throws Exception {
        int port = Jarp.freePort();
        try (Backend target = new Backend(); Backend standard = new Backend(); Jarp jarp = new Jarp().start(filter(
                "RDPToken", port, "<requireToken>true</requireToken>", new String[] {null}, new Backend[] {standard}))) {
            byte[] token = connectionRequest(msts(target.port()));
            try (Socket socket = Jarp.connect(port)) {
                // The first byte is sent alone and the rest after a pause, so the filter must wait
                // for the whole request across reads before routing.
                socket.getOutputStream().write(token, 0, 1);
                Thread.sleep(200);
                socket.getOutputStream().write(token, 1, token.length - 1);
                // The full request comes back, so every byte, including the one held back, was
                // forwarded to the token's target.
                assertArrayEquals(token, Jarp.read(socket, token.length));
            }
            assertArrayEquals(token, target.received(0));
            echoes(port, connectionRequest("mstshash=user"));
            assertEquals(1, standard.connections());
            try (Socket socket = Jarp.connect(port)) {
                socket.getOutputStream().write(connectionRequest(null));
                // With no cookie and requireToken true, the proxy closes the connection without
                // reaching any backend, as the unchanged counts confirm.
                assertEquals(-1, socket.getInputStream().read());
            }
            assertEquals(1, target.connections());
            assertEquals(1, standard.connections());
        }
    }

    @Test
    public void rdpConnectionWaitingForItsTokenIsClosedWhenTheRouteStops() throws Exception {
        int port = Jarp.freePort(), admin = Jarp.freePort();
        try (Backend standard = new Backend(); Jarp jarp = new Jarp().start(Jarp.withAdmin(filter("RDPToken", port,
                "<requireToken>false</requireToken>", new String[] {null}, new Backend[] {standard}), admin));
                Socket waiting = Jarp.connect(port)) {
            AdminTest.http(admin, "DELETE", "/route/0");
            // The stop completes after the admin reply, so the test waits for Route Down before
            // writing.
            assertTrue(Jarp.eventually(() -> AdminTest.http(admin, "GET", "/route/0").contains("\tRoute Down\t")));
            waiting.getOutputStream().write(connectionRequest("mstshash=user"));
            assertEquals(-1, waiting.getInputStream().read());
            assertEquals(0, standard.connections());
        }
    }

    @Test
    public void rdpSilentConnectionIsDroppedBesideATokenConnection() throws Exception {
        int port = Jarp.freePort();
        try (Backend target = new Backend(); Backend standard = new Backend(); Jarp jarp = new Jarp().start(filter(
                "RDPToken", port, "<timeout>1500</timeout>", new String[] {null}, new Backend[] {standard}));
                Socket silent = Jarp.connect(port)) {
            echoes(port, connectionRequest(msts(target.port())));
            assertEquals(-1, silent.getInputStream().read());
            assertEquals(1, target.connections());
            assertEquals(0, standard.connections());
        }
    }
}
