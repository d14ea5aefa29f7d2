/*
 * Replacement for the com.sun.ssgd.routingtoken library, which no registry serves.
 * Only the members that AsyncRouterChannelService calls are here.
 */
package com.sun.ssgd.routingtoken;

/**
 * A routing token that the gateway does not admit.
 */
public class RoutingTokenGatewayException extends Exception {

    public RoutingTokenGatewayException(String message) {
        super(message);
    }
}
