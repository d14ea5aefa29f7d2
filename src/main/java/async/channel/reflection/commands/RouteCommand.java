/*
 * Looks up one route by the numeric id taken from the URI's route segment and shows it as a
 * one-row table. The id is parsed first, so a bad id returns a 400 before the proxy is touched.
 * The routes come from the Proxy stored under "_proxy" in the id map, which must hold a Proxy
 * there, and the linked service and client ids are found by looking their objects back up in that
 * same map. A match fills the shared data table, and no match gives a 404.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.Vector;

import proxy.Proxy;
import proxy.Route;

public class RouteCommand extends ReflectionCommand {
    public RouteCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        boolean found = false;
        String idStr = getIdForResourceFromURI("route");
        int rid;
        CharBuffer responseBuffer = null;
        try {
            rid = Integer.parseInt(idStr);
        } catch (NumberFormatException ex) {
            // Any id that Integer.parseInt rejects, such as "abc", "7x" or null, ends here with a
            // 400.
            return HTTPErrorReporter.createErrorReport(400, "Bad Request", "Route Ids must be a numeric value");
        }
        Proxy proxy = (Proxy) idMap.get("_proxy");
        Vector<Route> routes = proxy.getRoutes();
        String[] headers = new String[] { "Route Id", "Route Uptime", "Service Id", "Binding", "Client Id", "Address" };
        // Headers are set before the search, so they are in the table even when no route matches;
        // only the found branch renders the table.
        dataTable.addHeaders(headers);
        for (Route route : routes) {
            int rtId = route.getId();
            if (rtId != rid)
                continue;

            found = true;
            dataTable.addData(0,""+rtId);
            if (route.started()) {
                dataTable.addData(0, route.getUptime());
            } else {
                dataTable.addData(0,"Route Down");
            }
            String svcId = getIdFromIdMap(route.getService());
            // For service id "s1" this cell is "s1>link=/service/s1"; the client cell below has
            // the same form with /client/.
            dataTable.addData(0, svcId + ">link=/service/" + svcId);
            dataTable.addData(0, route.getBinding());
            String cliId = getIdFromIdMap(route.getClient());
            dataTable.addData(0, cliId + ">link=/client/" + cliId);
            dataTable.addData(0, route.getAddress());
            // Stops at the first route with this id; a later route with the same id is not shown.
            break;
        }
        if (found) {
            responseBuffer = dataTable.createCharBuffer("Route List");
        } else {
            responseBuffer = HTTPErrorReporter.createErrorReport(404, "Route Not Found",
                                "No Route exists with Id " + rid);
        }
        return responseBuffer;
    }
}
