/*
 * Starts one route, chosen by the numeric id in the URI's route segment, from among those held by
 * the Proxy stored under "_proxy". A non-numeric id gives a 400 and an unknown id a 404. A found
 * route is started only if it reports that it is not started; otherwise the reply says it is
 * already running.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class StartRouteCommand extends ReflectionCommand {

    public StartRouteCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer = null;
        String idStr = getIdForResourceFromURI("route");
        boolean found = false;
        int rid;
        try {
            rid = Integer.parseInt(idStr);
        } catch (NumberFormatException ex) {
            return HTTPErrorReporter.createErrorReport(400, "Bad Request", "Route Ids must be a numeric value");
        }
        Proxy proxy = (Proxy) idMap.get("_proxy");
        Vector<Route> routes = proxy.getRoutes();

        for (Route route : routes) {
            int rtId = route.getId();
            if (rtId != rid)
                continue;

            found = true;
            // Checking started() first means a repeat request does not call start() again; a
            // second request for route 4 replies "Route with Id=4 already running".
            if (!route.started()) {
                route.start();
                responseBuffer = dataTable.createCharBuffer("Route with Id="+rtId+" started");
            } else {
                responseBuffer = dataTable.createCharBuffer("Route with Id="+rtId+" already running");
            }
            // Only the first route with this id is acted on.
            break;
        }
        // found stays false when nothing matched, including when the proxy holds no routes at all.
        if (!found) {
            responseBuffer = HTTPErrorReporter.createErrorReport(404, "Route Not Found",
                    "No Route exists with Id " + rid);
        }
        return responseBuffer;
    }
}
