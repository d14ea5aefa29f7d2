/*
 * Cancels one running connection of one route, for a URI like "/route/2/connection/5". Both ids
 * are parsed as integers, and the route is looked up among the routes of the proxy held under
 * "_proxy" in idMap. The connection is then looked up among that route's running connections. The
 * answer is a confirmation, a note that the connection was not open, or a 400 or 404 error page.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

/** Close an open connection.
 */
public class CloseRouteConnectionCommand extends ReflectionCommand {

    public CloseRouteConnectionCommand(String URI, Map<String, Object> idMap,
            ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer = null;
        int routeId, connectionId;
        
        // Non-numeric ids, as in "/route/a/connection/5", are refused with 400 before any lookup.
        try {
            routeId = Integer.parseInt(getIdForResourceFromURI("route"));
            connectionId =
                Integer.parseInt(getIdForResourceFromURI("connection"));
        } catch (NumberFormatException e) {
            return HTTPErrorReporter.createErrorReport(400, "Bad Request",
            "Route and Connection Ids must be numeric");
        }

        boolean routeFound = false;
        boolean connectionFound = false;
        
        Proxy proxy = (Proxy) idMap.get("_proxy");
        Vector<Route> routes = proxy.getRoutes();

        for (Route route : routes) {
            if (route.getId() == routeId) {
                routeFound = true;

                for (Connection connection : route.getRunningConnections()) {
                    if (connection.getId() == connectionId) {
                        connectionFound = true;

                        // Only a started connection is cancelled; one that is listed but not
                        // started is reported as not open.
                        if (connection.started()) {
                            connection.cancel();

                            responseBuffer =
                                dataTable.createCharBuffer("Connection with "
                                    + "Id=" + connectionId + " closed");
                        } else {
                            responseBuffer = dataTable.createCharBuffer(
                                "Connection with Id=" + connectionId
                                + " not open");
                        }
                    }
                }

                // The search stops at the first route with a matching id, whether or not the
                // connection was found in it.
                break;
            }
        }
        
        // The found flags choose the error page: no matching route gives 404 "Route Not Found",
        // and a route without that connection gives 404 "Connection Not Found". Otherwise the
        // buffer set in the loop is returned.
        if (!routeFound) {
            String message = "No Route exists with Id " + routeId;
            responseBuffer = HTTPErrorReporter.createErrorReport(404,
                "Route Not Found", message);
        } else if (routeFound && !connectionFound) {
            String message = "No connection exists with Id=" + connectionId
            + " for Route with" + "Id=" + routeId;

            responseBuffer = HTTPErrorReporter.createErrorReport(404,
                "Connection Not Found", message);
        }

        return responseBuffer;
    }

}
