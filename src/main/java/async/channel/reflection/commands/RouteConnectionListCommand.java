/*
 * Lists the running connections of one route, one table row per connection, for the numeric route
 * id in the URI. The id is parsed before anything else, so a non-numeric id gives a 400. The route
 * is then searched for among those held by the Proxy under "_proxy" in the id map, and an unknown
 * id gives a 404. For the first matching route, the inner loop turns each running connection into
 * a three-cell row.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

public class RouteConnectionListCommand extends ReflectionCommand {

    public RouteConnectionListCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri,idMap,dataTable);
    }

    @Override
    public CharBuffer execute( ) {
        String idStr = this.getIdForResourceFromURI("route");
        boolean found = false;
        CharBuffer responseBuffer = null;
        int rid;
        try {
            rid = Integer.parseInt(idStr);
        } catch (NumberFormatException ex) {
            return HTTPErrorReporter.createErrorReport(400, "Bad Request", "Route Ids must be a numeric value");
        }

        Proxy proxy = (Proxy) idMap.get("_proxy");
        Vector<Route> routes = proxy.getRoutes();
        String[] headers = new String[] { "Route Id", "Connection Id", "Connection Uptime" };

        dataTable.addHeaders(headers);
        for (Route route : routes) {
            int rtId = route.getId();
            if (rtId != rid)
                continue;

            found = true;
            // A route that exists but has no running connections still counts as found, so the
            // reply is a table with headers and no rows rather than a 404.
            ArrayList<Connection> connections = route.getRunningConnections();
            for (Connection connection : connections) {
                ArrayList<String> datarow = new ArrayList<>();
                // Each row's first cell links back to the route, e.g. route 3 gives
                // "3>link=/route/3".
                datarow.add(""+rtId+">link=/route/"+rtId);
                int connId = connection.getId();
                datarow.add(""+ connId);
                datarow.add(connection.getUptime());
                dataTable.addDataRow(datarow);
            }
            break;
        }

        if (found) {
            // The title uses the raw URI text while the 404 below prints the parsed int, so "007"
            // appears as "007" here but as 7 there.
            responseBuffer = dataTable.createCharBuffer("Connection List for Route "+idStr);
        } else {
            responseBuffer = HTTPErrorReporter.createErrorReport(404, "Route Not Found",
                    "No Route exists with Id " + rid);
        }
        return responseBuffer;
    }
}
