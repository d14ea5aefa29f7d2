/*
 * Lists the running connections of every route of the proxy stored under "_proxy" in idMap, one
 * row per connection with its id, uptime and owning route. Routes are walked in the order
 * getRoutes() returns them, and a route without running connections adds no rows.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Connection;
import proxy.Proxy;
import proxy.Route;

/** List open connections.
 */
public class GlobalConnectionListCommand extends ReflectionCommand {

    public GlobalConnectionListCommand(String URI, Map<String, Object> idMap,
            ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        Proxy proxy = (Proxy) idMap.get("_proxy");
        Vector<Route> routes = proxy.getRoutes();

        String[] headers = {"Connection Id", "Connection Uptime", "Route Id"};
        dataTable.addHeaders(headers);

        for (Route route : routes) {
            ArrayList<Connection> connections = route.getRunningConnections();
            int routeId = route.getId();

            for (Connection connection : connections) {
                ArrayList<String> dataRow = new ArrayList<String>();

                int connectionId = connection.getId();

                // Concatenating with "" turns the int id into its decimal text.
                dataRow.add(connectionId + "");
                dataRow.add(connection.getUptime());
                // The route id links to that route's own resource, for example "4>link=/route/4".
                dataRow.add(routeId + ">link=/route/" + routeId);

                dataTable.addDataRow(dataRow);
            }

        }

        return dataTable.createCharBuffer("Global Running Connections List");
    }
}
