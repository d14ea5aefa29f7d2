/*
 * Replacement for the com.sun.ssgd.routingtoken library, which no registry serves.
 * Only the members that AsyncRouterChannelService calls are here.
 */
package com.sun.ssgd.routingtoken;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Admits a routing token when it was issued within the tolerance of now and its route is
 * permitted for the subject of the certificate that signed it.
 */
public class RoutingTokenGateway {

    /** Tolerance in seconds. */
    private int issueTolerance;

    /** Permitted routes by signer subject, e.g. "CN=sender". */
    private Map<String, Set<String>> permittedRoutes = new HashMap<String, Set<String>>();

    public RoutingTokenGateway(int issueTolerance) {
        this.issueTolerance = issueTolerance;
    }

    public void setIssueTolerance(int issueTolerance) {
        this.issueTolerance = issueTolerance;
    }

    public void addPermittedRouteForSenderCertId(String subject, String route) {
        permittedRoutes.computeIfAbsent(subject, s -> new HashSet<String>()).add(route);
    }

    public void checkAdmission(RoutingToken token, X509Certificate[] signer)
            throws RoutingTokenGatewayException {
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - token.issueTime) > issueTolerance) {
            throw new RoutingTokenGatewayException("Token issued at " + token.issueTime
                    + ", outside the tolerance of " + issueTolerance + "s from " + now);
        }
        String subject = signer[0].getSubjectX500Principal().getName();
        Set<String> routes = permittedRoutes.get(subject);
        if (routes == null || !routes.contains(token.getRoute())) {
            throw new RoutingTokenGatewayException("Route " + token.getRoute()
                    + " is not permitted for " + subject);
        }
    }
}
