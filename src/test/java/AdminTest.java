/*
 * Drives a proxy child process through its HTTP admin service and checks the replies, matching
 * status-line prefixes and tab-separated text bodies with regular expressions. Each test starts
 * one route from a fresh port to an echo backend, plus two admin services on separate TCP
 * services, so one admin can stop the other's transport and still report on it. Requests are
 * HTTP/1.0, and every reply is read until the server closes the socket, so a reply that never ends
 * fails on the client socket's read timeout. The single route is addressed as route 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The Reflection admin service: status, control and logging. */
public class AdminTest {

    /** A route from port to the backend, an admin service on admin and a second one on admin2 over tcp2. */
    private static Jarp start(int port, Backend backend, int admin, int admin2) throws Exception {
        // Two TCP services are configured: tcp carries route 0 and the admin service, and tcp2
        // carries only admin2. The only client, out, points at the backend.
        return new Jarp().start("<services><service id='tcp' class='TCP'/><service id='tcp2' class='TCP'/>"
                + "<service id='admin' class='Reflection'><subService id='tcp'><binding>127.0.0.1:" + admin
                + "</binding></subService></service><service id='admin2' class='Reflection'><subService id='tcp2'>"
                + "<binding>127.0.0.1:" + admin2 + "</binding></subService></service></services>"
                + "<clients><client id='out' class='TCP'/></clients><routes><route><service id='tcp'><binding>127.0.0.1:"
                + port + "</binding></service><client id='out'><address>" + backend.address()
                + "</address></client></route></routes>");
    }

    /**
     * FilterTest also calls this. It sends a bare request, e.g. http(8000, "GET", "/route") sends
     * "GET /route HTTP/1.0" followed by a blank line.
     */
    static String http(int port, String method, String uri) throws IOException {
        try (Socket socket = Jarp.connect(port)) {
            return request(socket, method + " " + uri + " HTTP/1.0\r\n\r\n");
        }
    }

    /** Sends text and reads the reply to its end. */
    private static String request(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        // readAllBytes returns only at end of stream, so this relies on the admin service closing
        // the connection after its reply.
        return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    }

    private static Socket open(int port) throws IOException {
        Socket socket = Jarp.connect(port);
        // The one-byte echo proves the connection has reached the backend through the route before
        // the admin service is asked to list it.
        Jarp.echoes(socket, "x");
        return socket;
    }

    /** Whether the port refuses connections within a few seconds. */
    private static boolean refuses(int port) throws Exception {
        // Only a ConnectException counts as refused. A successful connect returns false and is
        // retried. Any other IOException leaves the lambda and ends eventually with that
        // exception.
        return Jarp.eventually(() -> {
            try (Socket socket = Jarp.connect(port)) {
                return false;
            } catch (ConnectException e) {
                return true;
            }
        });
    }

    @Test
    public void listsWhatRuns() throws Exception {
        int port = Jarp.freePort(), admin = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = start(port, backend, admin, Jarp.freePort());
                Socket first = open(port); Socket second = open(port)) {
            // Uptime is written as hours, minutes, seconds and milliseconds, e.g. 0h0m1s250ms, so
            // it is matched by pattern. The other columns are fixed by the configuration.
            String route = "0\t\\d+h\\d+m\\d+s\\d+ms\ttcp\t127.0.0.1:" + port + "\tout\t" + backend.address();
            String routeHeaders = "Route Id\tRoute Uptime\tService Id\tBinding\tClient Id\tAddress\n";
            // matches needs the whole reply to fit, and (?s) lets .* cross line ends. Here the
            // status line is followed directly by the blank line, so the reply carries no headers.
            assertTrue(http(admin, "GET", "/route").matches("(?s)HTTP/1.1 200 OK\r\n\r\n" + routeHeaders + route));
            assertTrue(http(admin, "GET", "/route/0").matches("(?s).*\r\n\r\n" + routeHeaders + route));
            // The admin service's row goes on to list its sub-service with that sub-service's
            // binding and class.
            assertTrue(http(admin, "GET", "/service").matches("(?s).*\nadmin\tReflectionService\t\\S+\ttcp\t127.0.0.1:"
                    + admin + "\tTcpService.*"));
            assertTrue(http(admin, "GET", "/service/tcp").matches("(?s).*\ntcp\tTcpService\t\\d+h\\d+m\\d+s\\d+ms"));
            assertTrue(http(admin, "GET", "/client").endsWith("Sub Client Class\nout\tTcpClient"));
            assertTrue(http(admin, "GET", "/client/out").endsWith("Client Id\tClient Class\nout\tTcpClient"));
            String connections = http(admin, "GET", "/connection");
            // The two sockets opened above are the only connections, so exactly two rows, told
            // apart by ids 0 and 1, follow the header.
            assertTrue(connections.matches("(?s).*\n0\t\\S+\t0\n1\t\\S+\t0"));
            assertTrue(http(admin, "GET", "/route/0/connection").matches("(?s).*\n0\t0\t\\S+\n0\t1\t\\S+"));
            // The HTML form links each service id to that service's own HTML page.
            assertTrue(http(admin, "GET", "/route/html").contains("<td><a href=\"/service/tcp/html\">tcp</a></td>"));
            // A non-numeric route id is a bad request, while a well-formed id that does not exist
            // is not found.
            assertTrue(http(admin, "GET", "/route/x").startsWith("HTTP/1.1 400"));
            assertTrue(http(admin, "GET", "/route/7").startsWith("HTTP/1.1 404"));
            assertTrue(http(admin, "GET", "/service/none").startsWith("HTTP/1.1 404"));
            assertTrue(http(admin, "GET", "/client/none").startsWith("HTTP/1.1 404"));
            assertTrue(http(admin, "GET", "/nothing/here").startsWith("HTTP/1.1 404"));
            try (Socket malformed = Jarp.connect(admin)) {
                // A line that is not a request line gets a 400 reply instead of a dropped
                // connection.
                assertTrue(request(malformed, "HELLO\r\n\r\n").startsWith("HTTP/1.1 400"));
            }
            // Two requests at once, the second split across reads
            try (Socket whole = Jarp.connect(admin); Socket split = Jarp.connect(admin)) {
                split.getOutputStream().write("GET /cli".getBytes(StandardCharsets.US_ASCII));
                // The pause lets the first fragment arrive alone, so the service must hold it
                // pending while it answers the other connection in full.
                Thread.sleep(500);
                assertTrue(request(whole, "GET /route HTTP/1.0\r\n\r\n").contains(routeHeaders));
                // The remainder completes "GET /client", and the reply must come from the two
                // fragments joined.
                assertTrue(request(split, "ent HTTP/1.0\r\n\r\n").endsWith("\nout\tTcpClient"));
            }
            try (Socket leaving = Jarp.connect(admin)) { // leaves without a request: its socket is closed
                // shutdownOutput ends the stream without closing the socket, so the read can
                // observe the admin service closing its side (-1) instead of replying.
                leaving.shutdownOutput();
                assertEquals(-1, leaving.getInputStream().read());
            }
        }
    }

    /**
     * Stops and restarts each kind of object through the admin service and checks the effect from
     * outside: a closed connection reads end of stream, a stopped route or service refuses
     * connections, and a restarted one serves again.
     */
    @Test
    public void stopsAndStartsRoutesServicesAndConnections() throws Exception {
        int port = Jarp.freePort(), admin = Jarp.freePort(), admin2 = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = start(port, backend, admin, admin2);
                Socket first = open(port); Socket second = open(port)) {
            // The unknown id comes back HTML-escaped, so & is returned as &amp;.
            assertTrue(http(admin, "DELETE", "/service/a&b").contains("<p>No service exists with Id=a&amp;b</p>"));
            assertTrue(http(admin, "DELETE", "/route/0/connection/0").endsWith("\r\n\r\nConnection with Id=0 closed"));
            // Connection 0 is first, which was opened before second, and closing it ends first's
            // stream at the client.
            assertEquals(-1, first.getInputStream().read());
            assertTrue(http(admin, "DELETE", "/route/0").endsWith("\r\n\r\nRoute with Id=0 stopped"));
            // The stop completes after the reply; a connection arriving before it would be served, as the cancel allows
            assertTrue(Jarp.eventually(() -> http(admin, "GET", "/route/0").contains("\tRoute Down\t")));
            assertTrue(refuses(port));
            assertTrue(http(admin, "PUT", "/route/0").endsWith("\r\n\r\nRoute with Id=0 started"));
            // Opening a new connection and getting its echo shows the route is bound and
            // forwarding again.
            open(port).close();

            assertTrue(http(admin, "DELETE", "/service/admin2").endsWith("Service with Id=admin2 stopped"));
            // admin2 listens through tcp2, so stopping admin2 must unbind its port.
            assertTrue(refuses(admin2));
            assertTrue(http(admin, "GET", "/service/admin2").contains("\tService Down"));
            assertTrue(http(admin, "PUT", "/service/admin2").endsWith("Service with Id=admin2 started"));
            // The restarted admin2 answers on its own port, which proves it bound again.
            assertTrue(http(admin2, "GET", "/").contains("Routing Proxy Server"));

            assertTrue(http(admin, "DELETE", "/service/tcp2").endsWith("Service with Id=tcp2 stopped"));
            assertTrue(http(admin, "GET", "/service/tcp2").endsWith("\tService Down"));
            assertTrue(http(admin, "PUT", "/service/tcp2").endsWith("Service with Id=tcp2 started"));
        }
    }

    /**
     * Uses admin2 throughout, because stopping tcp also unbinds the admin service that listens
     * through tcp. The route on tcp must still stop and restart after tcp itself was restarted.
     */
    @Test
    public void stopsAndStartsARouteWhoseServiceWasRestarted() throws Exception {
        int port = Jarp.freePort(), admin2 = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = start(port, backend, Jarp.freePort(), admin2)) {
            assertTrue(http(admin2, "DELETE", "/service/tcp").endsWith("Service with Id=tcp stopped"));
            // Route 0 listens through tcp, so its port refuses once tcp is stopped.
            assertTrue(refuses(port));
            assertTrue(http(admin2, "PUT", "/service/tcp").endsWith("Service with Id=tcp started"));
            assertTrue(http(admin2, "DELETE", "/route/0").endsWith("Route with Id=0 stopped"));
            assertTrue(Jarp.eventually(() -> http(admin2, "GET", "/route/0").contains("\tRoute Down\t")));
            assertTrue(http(admin2, "PUT", "/route/0").endsWith("Route with Id=0 started"));
            open(port).close();
        }
    }

    /**
     * Levels are read and set globally and per package. A package with no level of its own reports
     * the global level, as async does after the global change to WARNING, while proxy keeps the
     * FINEST set for it.
     */
    @Test
    public void readsAndSetsLoggingLevels() throws Exception {
        int admin = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = start(Jarp.freePort(), backend, admin, Jarp.freePort())) {
            assertTrue(http(admin, "GET", "/logging/level").endsWith("\r\n\r\nGlobal logging level is INFO"));
            // x&y has no level set, so it reports the default INFO, and its name is HTML-escaped
            // in the title.
            assertTrue(http(admin, "GET", "/logging/x&y/level/html").contains("<title>Logging level for package x&amp;y is INFO"));
            assertTrue(http(admin, "PUT", "/logging/level/WARNING").endsWith("Logging level changed to WARNING"));
            assertTrue(http(admin, "GET", "/logging/level").endsWith("Global logging level is WARNING"));
            assertTrue(http(admin, "PUT", "/logging/proxy/level/FINEST").endsWith("proxy changed to FINEST"));
            assertTrue(http(admin, "GET", "/logging/proxy/level").endsWith("Logging level for package proxy is FINEST"));
            assertTrue(http(admin, "GET", "/logging/async/level").endsWith("Logging level for package async is WARNING"));
            // LOUD is not a level name, so the change is rejected as a bad request.
            assertTrue(http(admin, "PUT", "/logging/level/LOUD").startsWith("HTTP/1.1 400"));
        }
    }
}
