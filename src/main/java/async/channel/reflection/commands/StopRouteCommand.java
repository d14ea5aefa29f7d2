/*
 * Stops one route, chosen by the numeric id in the URI's route segment, from among those held by
 * the Proxy under "_proxy", by calling cancel() on it. A non-numeric id gives a 400 and an unknown
 * id a 404. A route that does not report started is left alone and gets a "not running" reply.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class StopRouteCommand extends ReflectionCommand {

    public StopRouteCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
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
            // cancel() is only called on a route that reports started(), so a repeat request for
            // route 4 replies "Route with Id=4 not running" without cancelling again.
            if (route.started()) {
                route.cancel();
                responseBuffer = dataTable.createCharBuffer("Route with Id="+rtId+" stopped");
            } else {
                responseBuffer = dataTable.createCharBuffer("Route with Id="+rtId+" not running");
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
