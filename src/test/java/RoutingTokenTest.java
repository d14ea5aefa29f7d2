/*
 * Starts a ROUTE service behind a TCP listener and checks, for each framed token request, the
 * 8-byte reply and whether the connection reaches the backend. request builds a frame in the token
 * format that the routingtoken stubs decode. exchange sends a frame and can round-trip data
 * through the opened route. refused builds the expected refusal reply. A second test runs a ROUTE
 * client and checks that it sends its configured token, zero-padded to 64 bytes, ahead of the
 * client's own data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

/** The ROUTE service and the ROUTE client. */
public class RoutingTokenTest {

    /**
     * Every reply is 8 bytes: the four magic characters, a status in byte 4, then three zero
     * bytes. Status 0 means the route was opened.
     */
    private static final byte[] CONNECTED = {'S', 'g', 'd', 'G', 0, 0, 0, 0};

    /** A request in this replacement's token format: the payload encrypted for the gateway and signed. */
    private static byte[] request(String magic, long issued, String route, PublicKey gateway, PrivateKey signer)
            throws Exception {
        // The signature covers this plaintext, not the ciphertext, so the service has to decrypt
        // before it can verify. Under PKCS#1 v1.5 padding, the text may be at most the RSA modulus
        // size minus 11 bytes.
        byte[] payload = (issued + " " + route).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, gateway);
        byte[] encrypted = cipher.doFinal(payload);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        signature.update(payload);
        byte[] signed = signature.sign();
        // The length counts only the token: the 2-byte ciphertext length plus both blobs. For
        // example, a 256-byte ciphertext and a 256-byte signature give 514, and the whole frame is
        // 8 + 514 = 522 bytes.
        int length = 2 + encrypted.length + signed.length;
        // The allocation reserves exactly 8 header bytes, so magic is expected to be 4 ASCII
        // characters. The length is written little-endian, then the order switches so the
        // ciphertext length is big-endian, as RoutingToken.decode reads it.
        return ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN)
                .put(magic.getBytes(StandardCharsets.US_ASCII)).putInt(length).order(ByteOrder.BIG_ENDIAN)
                .putShort((short) encrypted.length).put(encrypted).put(signed).array();
    }

    /**
     * Returns the 8-byte reply. With data null, the service must then close the connection, so
     * read gives -1. Otherwise the data must come back unchanged via the backend, which shows the
     * route is open.
     */
    private static byte[] exchange(int port, byte[] request, String data) throws Exception {
        try (Socket socket = Jarp.connect(port)) {
            socket.getOutputStream().write(request);
            byte[] response = Jarp.read(socket, 8);
            if (data == null) {
                assertEquals(-1, socket.getInputStream().read());
            } else {
                socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
                assertEquals(data, new String(Jarp.read(socket, data.length()), StandardCharsets.UTF_8));
            }
            return response;
        }
    }

    /**
     * Below, status 1 is expected for a frame that ends early or has the wrong magic. Status 2 is
     * expected for a token rejected either in decoding or at admission.
     */
    private static byte[] refused(int status) {
        return new byte[] {'S', 'g', 'd', 'G', (byte) status, 0, 0, 0};
    }

    @Test
    public void routesAdmittedTokensAndRefusesTheOthers() throws Exception {
        int port = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = new Jarp()) {
            // The gateway keystore holds the gateway key used for decryption and, after trust, the
            // sender's certificate as a signer. The file pass holds the keystore password.
            jarp.keyPair("sender.jks", "sender");
            jarp.keyPair("gateway.jks", "gateway");
            jarp.trust("gateway.jks", "sender");
            jarp.file("pass", "secret\n");
            // Only backend.address() is permitted for CN=sender, and a token is admitted only
            // within 60 seconds of its issue time.
            jarp.start("<services><service id='tcp' class='TCP'/><service id='router' class='ROUTE'>"
                    + "<subService id='tcp'/><issueTolerance>60</issueTolerance>"
                    + "<keystore file='" + jarp.dir + "/gateway.jks' password='" + jarp.dir + "/pass'/>"
                    + "<permittedRoute subject='CN=sender'><route>" + backend.address() + "</route></permittedRoute>"
                    + "</service></services><clients><client id='out' class='TCP'/></clients><routes><route>"
                    + "<service id='router'><binding>127.0.0.1:" + port + "</binding></service><client id='out'/>"
                    + "</route></routes>");
            PublicKey gateway = jarp.keyStore("gateway.jks").getCertificate("gateway").getPublicKey();
            PrivateKey sender = (PrivateKey) jarp.keyStore("sender.jks").getKey("sender", "secret".toCharArray());
            PrivateKey unknown = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
            // Seconds, the unit in which the stub gateway compares the issue time against the
            // tolerance.
            long now = System.currentTimeMillis() / 1000;

            try (Socket left = Jarp.connect(port)) { // leaves in the middle of its token: answered, and the next is served
                // The 20 bytes are the 8-byte header plus 12 bytes of token. Shutting down output
                // then makes the service hit end of stream mid-token.
                left.getOutputStream().write(Arrays.copyOf(request("SgdG", now, backend.address(), gateway, sender), 20));
                left.shutdownOutput();
                assertArrayEquals(refused(1), Jarp.read(left, 8));
            }
            // A valid token opens the route. backend.received(0) holding only "hi" shows that the
            // frame itself is not forwarded.
            assertArrayEquals(CONNECTED, exchange(port, request("SgdG", now, backend.address(), gateway, sender), "hi"));
            assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), backend.received(0));
            // Each of these three fails one check: a route not permitted for the signer, a signer
            // the gateway does not trust, and an issue time 3600 seconds back, far outside 60.
            assertArrayEquals(refused(2), exchange(port, request("SgdG", now, "127.0.0.1:1", gateway, sender), null));
            assertArrayEquals(refused(2), exchange(port, request("SgdG", now, backend.address(), gateway, unknown), null));
            assertArrayEquals(refused(2), exchange(port, request("SgdG", now - 3600, backend.address(), gateway, sender), null));
            // Only the header is sent, and a wrong magic is refused with status 1 without waiting
            // for a token.
            assertArrayEquals(refused(1), exchange(port, Arrays.copyOf(request("XXXX", now, backend.address(), gateway, sender), 8), null));
            // Only the single admitted token ever reached the backend.
            assertEquals(1, backend.connections());
        }
    }

    @Test
    public void clientSendsThePaddedTokenBeforeTheData() throws Exception {
        int port = Jarp.freePort();
        try (Backend backend = new Backend(); Jarp jarp = new Jarp().start("<services><service id='tcp' class='TCP'/>"
                + "</services><clients><client id='tcpout' class='TCP'/><client id='router' class='ROUTE'>"
                + "<subClient id='tcpout'/><token>route-me</token></client></clients><routes><route>"
                + "<service id='tcp'><binding>127.0.0.1:" + port + "</binding></service>"
                + "<client id='router'><address>" + backend.address() + "</address></client></route></routes>");
                Socket socket = Jarp.connect(port)) {
            socket.getOutputStream().write("data".getBytes(StandardCharsets.UTF_8));
            // The expected stream is "route-me" in bytes 0-7, zeros in bytes 8-63, then "data" in
            // bytes 64-67. The backend echoes everything, so the test socket gets the same 68
            // bytes that the backend received.
            byte[] expected = Arrays.copyOf("route-me".getBytes(StandardCharsets.UTF_8), 68);
            System.arraycopy("data".getBytes(StandardCharsets.UTF_8), 0, expected, 64, 4);
            assertArrayEquals(expected, Jarp.read(socket, 68));
            assertArrayEquals(expected, backend.received(0));
        }
    }
}
