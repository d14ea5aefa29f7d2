/*
 * Replacement for the com.sun.ssgd.routingtoken library, which no registry serves.
 * Only the members that AsyncRouterChannelService calls are here, and the token format is this
 * replacement's own:
 *
 *   [2-byte big-endian length n]
 *   [n bytes: the payload, encrypted with RSA/ECB/PKCS1Padding under the recipient's public key]
 *   [the rest: a SHA256withRSA signature of the payload by the sender]
 *
 * The payload is the UTF-8 text "<issue time in seconds since the epoch> <route>",
 * e.g. "1765000000 127.0.0.1:5000".
 */
package com.sun.ssgd.routingtoken;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * A decrypted and verified routing token: the route it names and when it was issued.
 */
public class RoutingToken {

    private String route;

    /** Issue time, in seconds since the epoch. */
    long issueTime;

    /**
     * Decrypts the token with whichever key succeeds and verifies its signature against the
     * trusted signers.
     * @return The signer's certificate, as a one-element array.
     * @throws RoutingTokenException if no key decrypts it, no signer verifies it or the payload is malformed.
     */
    public X509Certificate[] decode(byte[] token, X509Certificate[] trustedSigners,
            KeyStore.PrivateKeyEntry[] decryptionKeys) throws RoutingTokenException {
        byte[] encrypted;
        byte[] signature;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(token);
            encrypted = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(encrypted);
            signature = Arrays.copyOfRange(token, buffer.position(), token.length);
        } catch (BufferUnderflowException e) {
            throw new RoutingTokenException("Token too short");
        }
        for (KeyStore.PrivateKeyEntry key : decryptionKeys) {
            byte[] payload;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
                payload = cipher.doFinal(encrypted);
            } catch (Exception e) {
                continue;
            }
            for (X509Certificate signer : trustedSigners) {
                if (verifies(payload, signature, signer)) {
                    read(new String(payload, StandardCharsets.UTF_8));
                    return new X509Certificate[] { signer };
                }
            }
            throw new RoutingTokenException("Token is not signed by a trusted signer");
        }
        throw new RoutingTokenException("No decryption key decrypts the token");
    }

    private static boolean verifies(byte[] payload, byte[] signature, X509Certificate signer) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(signer.getPublicKey());
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private void read(String payload) throws RoutingTokenException {
        int space = payload.indexOf(' ');
        try {
            issueTime = Long.parseLong(payload.substring(0, space));
        } catch (RuntimeException e) {
            throw new RoutingTokenException("Malformed token payload");
        }
        route = payload.substring(space + 1);
        if (route.isEmpty()) {
            throw new RoutingTokenException("Token names no route");
        }
    }

    /**
     * @return The route the token names, e.g. "127.0.0.1:5000".
     */
    public String getRoute() {
        return route;
    }

    @Override
    public String toString() {
        return "RoutingToken [route=" + route + ", issued=" + issueTime + "]";
    }
}
