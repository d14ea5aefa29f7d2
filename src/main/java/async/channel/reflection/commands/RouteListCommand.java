/*
 * Shows every route held by the Proxy stored under "_proxy" in the id map as a table, one row per
 * route, in the order the route Vector gives them. No id is read from the URI, so there is no 400
 * or 404 branch, and an empty route list adds no rows.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class RouteListCommand extends ReflectionCommand {
    public RouteListCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap,dataTable);
    }

    @Override
    public CharBuffer execute() {
        Proxy proxy = (Proxy) idMap.get("_proxy");
        Vector<Route> routes = proxy.getRoutes();
        String[] headers = new String[] { "Route Id", "Route Uptime", "Service Id", "Binding", "Client Id", "Address" };

        dataTable.addHeaders(headers);
        for (Route route : routes) {
            ArrayList<String> datarow = new ArrayList<>();
            // Each row's six cells follow the header order; a stopped route shows "Route Down" in
            // place of an uptime.
            datarow.add(""+route.getId());
            if (route.started()) {
                datarow.add(route.getUptime());
            } else {
                datarow.add("Route Down");
            }
            // The service and client ids come from looking their objects back up in the id map,
            // and each becomes a link cell such as "s1>link=/service/s1".
            String svcId = this.getIdFromIdMap(route.getService());

            datarow.add(svcId + ">link=/service/" + svcId);
            datarow.add(route.getBinding());
            String cliId = this.getIdFromIdMap(route.getClient());
            datarow.add(cliId + ">link=/client/" + cliId);
            datarow.add(route.getAddress());
            dataTable.addDataRow(datarow);
        }
        return dataTable.createCharBuffer("Route List");
    }
}
