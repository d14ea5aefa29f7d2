/*
 * Replacement for the com.sun.ssgd.routingtoken library, which no registry serves.
 * Only the members that AsyncRouterChannelService calls are here.
 */
package com.sun.ssgd.routingtoken;

/**
 * A routing token that can't be decrypted, verified or read.
 */
public class RoutingTokenException extends Exception {

    public RoutingTokenException(String message) {
        super(message);
    }
}
