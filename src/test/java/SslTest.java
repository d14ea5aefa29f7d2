/*
 * Checks the SSL service and the SSL client, each layered over TCP, against real TLS peers built
 * from keystores that are generated once per class. keystore and sslService build configuration
 * for terminating TLS, while route and tlsBackend build configuration for originating it.
 * tlsClient opens a TLS connection that can present a client key, and refused tells a closed
 * connection from a hung one. The password tests launch the process with a command-line option and
 * feed passwords to its standard input through answer. They then either wait for the process to
 * run or check its exit code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** TLS termination, TLS origination and keystore passwords. */
public class SslTest {

    /**
     * Shared by all tests for its directory and keystores. The tests that start a gateway each use
     * their own Jarp instance.
     */
    private static Jarp keys;

    /** server.jks and client.jks trust each other; other.jks is trusted by neither. */
    @BeforeClass
    public static void makeKeystores() throws Exception {
        keys = new Jarp();
        keys.keyPair("server.jks", "server");
        keys.keyPair("client.jks", "client");
        keys.keyPair("other.jks", "other");
        keys.trust("server.jks", "client");
        keys.trust("client.jks", "server");
        keys.file("pass", "secret\n");
        keys.file("wrong", "wrong\n");
    }

    /**
     * With a null passwordFile, the password attribute is left out, so the password must come from
     * a prompt or a default. For example, keystore("server.jks", "pass") gives <keystore
     * file='D/server.jks' password='D/pass'/>, where D is keys.dir.
     */
    private static String keystore(String store, String passwordFile) {
        return "<keystore file='" + keys.dir + "/" + store + "'"
                + (passwordFile == null ? "" : " password='" + keys.dir + "/" + passwordFile + "'") + "/>";
    }

    /** An SSL service over a TCP service on port, routed to a plain backend. */
    private static String sslService(int port, String serviceElements, String address) {
        return "<services><service id='tcp' class='TCP'/><service id='ssl' class='SSL'><subService id='tcp'/>"
                + serviceElements + "</service></services><clients><client id='out' class='TCP'/></clients>"
                + "<routes><route><service id='ssl'><binding>127.0.0.1:" + port + "</binding></service>"
                + "<client id='out'><address>" + address + "</address></client></route></routes>";
    }

    /**
     * withKey chooses whether client.jks's key is offered to the server. The 10-second timeout
     * turns a stalled handshake or reply into a SocketTimeoutException instead of a hang.
     */
    private static SSLSocket tlsClient(int port, boolean withKey) throws Exception {
        SSLSocket socket = (SSLSocket) keys.sslContext("client.jks", withKey).getSocketFactory()
                .createSocket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * On an SSLSocket, the first write starts the TLS handshake. End of stream, or any IOException
     * such as a failed handshake or a reset, counts as refused. A timeout means the peer kept the
     * connection open, so it does not count.
     */
    private static boolean refused(Socket socket) {
        try {
            socket.getOutputStream().write("x".getBytes(StandardCharsets.UTF_8));
            return socket.getInputStream().read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void terminatesTlsWithAPasswordFile() throws Exception {
        int port = Jarp.freePort();
        // 25000 bytes is more than the 16384-byte maximum plaintext of one TLS record, so this
        // echo spans several records in each direction. The fixed seed gives the same data on
        // every run.
        byte[] large = new byte[25000];
        new Random(1).nextBytes(large);
        try (Backend backend = new Backend();
                Jarp jarp = new Jarp().start(sslService(port, keystore("server.jks", "pass"), backend.address()));
                SSLSocket socket = tlsClient(port, false)) {
            Jarp.echoes(socket, "first");
            Jarp.echoes(socket, large);
            Jarp.echoes(socket, "last");
        }
    }

    @Test
    public void requiresClientCertificatesFromTheGlobalKeystore() throws Exception {
        int port = Jarp.freePort();
        // The keystore element sits before <services>, outside the SSL service, so the service has
        // to take its key from the top-level configuration.
        try (Backend backend = new Backend(); Jarp jarp = new Jarp().start(keystore("server.jks", "pass")
                + sslService(port, "<needClientAuth>true</needClientAuth>", backend.address()))) {
            try (SSLSocket socket = tlsClient(port, false)) {
                // With needClientAuth set, a client that presents no certificate must not get a
                // working connection.
                assertTrue(refused(socket));
            }
            try (SSLSocket socket = tlsClient(port, true)) {
                Jarp.echoes(socket, "certified");
            }
        }
    }

    @Test
    public void originatesTlsWithTheDefaultPassword() throws Exception {
        int trustedPort = Jarp.freePort();
        int otherPort = Jarp.freePort();
        try (Backend trusted = tlsBackend("server.jks"); Backend other = tlsBackend("other.jks"); Jarp jarp = new Jarp()) {
            // The SSL client's keystore has no password attribute, so with --defaultPassword the
            // process reads one password from standard input. awaitRunning is called only after
            // that password has been written.
            jarp.launch("<services><service id='tcp' class='TCP'/></services><clients><client id='tcpout' class='TCP'/>"
                    + "<client id='ssl' class='SSL'><subClient id='tcpout'/>" + keystore("client.jks", null) + "</client>"
                    + "</clients><routes>" + route(trustedPort, trusted) + route(otherPort, other) + "</routes>",
                    "--defaultPassword");
            answer(jarp, "secret\n");
            jarp.awaitRunning();
            try (Socket socket = Jarp.connect(trustedPort)) {
                // tlsBackend greets every connection with "banner", so reading it shows that the
                // outbound TLS connection was made.
                assertEquals("banner", new String(Jarp.read(socket, 6), StandardCharsets.UTF_8));
                Jarp.echoes(socket, "plain in, TLS out");
            }
            // The whole burst is written before the banner is read. It must still arrive after the
            // banner and unchanged, even though it was sent while the outbound session was being
            // set up.
            byte[] burst = new byte[100000];
            new Random(2).nextBytes(burst);
            try (Socket socket = Jarp.connect(trustedPort)) {
                socket.getOutputStream().write(burst);
                assertEquals("banner", new String(Jarp.read(socket, 6), StandardCharsets.UTF_8));
                assertArrayEquals(burst, Jarp.read(socket, burst.length));
            }
            // client.jks does not trust other.jks, so the outbound handshake fails and the plain
            // inbound connection has to end.
            try (Socket socket = Jarp.connect(otherPort)) {
                assertTrue(refused(socket));
            }
        }
    }

    private static String route(int port, Backend backend) {
        return "<route><service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
                + "<client id='ssl'><address>" + backend.address() + "</address></client></route>";
    }

    /**
     * Listens on an ephemeral loopback port with a backlog of 50 and presents the given store's
     * key.
     */
    private static Backend tlsBackend(String store) throws Exception {
        return new Backend(keys.sslContext(store, true).getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), "banner");
    }

    private static void answer(Jarp jarp, String text) throws IOException {
        // Flushed so that the child process gets the text while the test goes on to wait for it.
        OutputStream stdin = jarp.process.getOutputStream();
        stdin.write(text.getBytes(StandardCharsets.UTF_8));
        stdin.flush();
    }

    @Test
    public void promptsForPasswordsUntilRight() throws Exception {
        int port = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = new Jarp()) {
            // With --promptForPasswords, the first line is rejected with "Password incorrect" and
            // the second is accepted.
            jarp.launch(sslService(port, keystore("server.jks", null), backend.address()), "--promptForPasswords");
            answer(jarp, "wrong\nsecret\n");
            jarp.awaitRunning();
            assertTrue(jarp.output().contains("Password incorrect"));
            try (SSLSocket socket = tlsClient(port, false)) {
                Jarp.echoes(socket, "prompted");
            }
        }
    }

    @Test
    public void passwordErrorsEndStartup() throws Exception {
        try (Jarp jarp = new Jarp()) {
            jarp.launch(sslService(Jarp.freePort(), keystore("server.jks", null), "127.0.0.1:1"), "--defaultPassword");
            answer(jarp, "wrong\n");
            assertEquals(6, jarp.exitCode());
            jarp.launch(sslService(Jarp.freePort(), keystore("server.jks", null), "127.0.0.1:1"));
            assertEquals(5, jarp.exitCode());
            jarp.launch(sslService(Jarp.freePort(), keystore("server.jks", "wrong"), "127.0.0.1:1"));
            assertEquals(3, jarp.exitCode());
        }
    }
}
