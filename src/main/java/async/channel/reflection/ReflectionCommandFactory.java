/*
 * Maps an HTTP method and request URI onto a ReflectionCommand, choosing the output format first
 * and then the command. A URI ending in "/html" or "/html/" gets an HTMLReflectionDataTable and
 * has that part stripped, and every other URI gets a plain ReflectionDataTable. The resulting URI
 * is tested against an ordered chain of regular expressions, most paired with a method check, and
 * the first match wins. The URI, idMap and table are then passed to the chosen command's
 * constructor.
 */
package async.channel.reflection;

import async.channel.reflection.commands.ClientCommand;
import async.channel.reflection.commands.ClientListCommand;
import async.channel.reflection.commands.CloseRouteConnectionCommand;
import async.channel.reflection.commands.GetLoggingLevelCommand;
import async.channel.reflection.commands.GetPackageLoggingLevelCommand;
import async.channel.reflection.commands.GlobalConnectionListCommand;
import async.channel.reflection.commands.ProxyCommand;
import async.channel.reflection.commands.ReflectionCommand;
import async.channel.reflection.commands.RouteCommand;
import async.channel.reflection.commands.RouteConnectionListCommand;
import async.channel.reflection.commands.RouteListCommand;
import async.channel.reflection.commands.ServiceCommand;
import async.channel.reflection.commands.ServiceListCommand;
import async.channel.reflection.commands.SetLoggingLevelCommand;
import async.channel.reflection.commands.SetPackageLoggingLevelCommand;
import async.channel.reflection.commands.StartRouteCommand;
import async.channel.reflection.commands.StartServiceCommand;
import async.channel.reflection.commands.StopRouteCommand;
import async.channel.reflection.commands.StopServiceCommand;
import async.channel.reflection.output.HTMLReflectionDataTable;
import async.channel.reflection.output.ReflectionDataTable;

import java.util.Map;

/** This class creates command objects from the HTTP request URL.
 */
public class ReflectionCommandFactory {

    /** Creates the command matching the request URI and method.
     * @return the command, or null if no command matches
     */
    public static ReflectionCommand createCommand(String URI, String method,
        Map<String, Object> idMap) {

        ReflectionCommand command = null;

        ReflectionDataTable dataTable = null;

        // Are we outputting HTML?
        if(URI.matches(".+/(?i)html/?")) {
            dataTable = new HTMLReflectionDataTable();

            // remove /html/ from URI
            if (URI.endsWith("/")) {
                // Example: "/route/html/" becomes "/route", and "/route/html" also becomes
                // "/route". replaceAll removes every occurrence, not only the trailing one, and
                // matches case-insensitively.
                URI = URI.replaceAll("(?i)/html/", "");
            } else {
                URI = URI.replaceAll("(?i)/html", "");
            }
        } else { // Text format
            dataTable = new ReflectionDataTable();
        }


        // Select the appropriate command depending on the text of the URI
        if (URI.matches("/") && method.equalsIgnoreCase("GET")) {
            command = new ProxyCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)route/?")) {
            command = new RouteListCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)service/?")
            && method.equalsIgnoreCase("GET")) {
            command = new ServiceListCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)client/?")
            && method.equalsIgnoreCase("GET")) {
            command = new ClientListCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)connection/?")
            && method.equalsIgnoreCase("GET")) {
            command = new GlobalConnectionListCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)route/.+/connection/?")
            && method.equalsIgnoreCase("GET")) {
            // The connection patterns must stay ahead of the general "route/.+" ones because ".+"
            // also spans slashes: "/route/3/connection" would otherwise match RouteCommand.
            command = new RouteConnectionListCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)route/.+/connection/.+/?")
            && method.equalsIgnoreCase("DELETE")) {
            command = new CloseRouteConnectionCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)route/.+/?")
            && method.equalsIgnoreCase("GET")) {
            // The same route path selects view, stop or start by GET, DELETE or PUT; any other
            // method matches nothing.
            command = new RouteCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)route/.+/?")
            && method.equalsIgnoreCase("DELETE")) {
            command = new StopRouteCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)route/.+/?")
            && method.equalsIgnoreCase("PUT")) {
            command = new StartRouteCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)service/.+/?")
            && method.equalsIgnoreCase("GET")) {
            command = new ServiceCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)service/.+/?")
            && method.equalsIgnoreCase("DELETE")) {
            command = new StopServiceCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)service/.+/?")
            && method.equalsIgnoreCase("PUT")) {
            command = new StartServiceCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)client/.+/?")) {
            command = new ClientCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)logging/level/.+/?")
            && method.equalsIgnoreCase("PUT")) {
            // Example: PUT "/logging/level/FINE" sets the global level. PUT
            // "/logging/async/level/FINE" fails this pattern, because "level" must follow
            // "logging" directly, and reaches SetPackageLoggingLevelCommand.
            command = new SetLoggingLevelCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)logging/level/?")
            && method.equalsIgnoreCase("GET")) {
            command = new GetLoggingLevelCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)logging/.+/level/.+/?")
            && method.equalsIgnoreCase("PUT")) {
            command = new SetPackageLoggingLevelCommand(URI, idMap, dataTable);
        } else if (URI.matches("/?(?i)logging/.+/level/?")
            && method.equalsIgnoreCase("GET")) {
            command = new GetPackageLoggingLevelCommand(URI, idMap, dataTable);
        }

        // Null when nothing matched; executeCommand answers that with a 404 page.
        return command;
    }

}
