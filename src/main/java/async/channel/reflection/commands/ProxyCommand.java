/*
 * Builds the landing page for "/": a complete HTTP 200 response whose HTML body shows the proxy's
 * uptime and links to the service, client, route and global connection lists. It writes HTML
 * directly and leaves dataTable unused, so the page is the same whichever format was asked for.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

import proxy.Proxy;

/** Handle a request for the base proxy resource ("/").
 *
 */
public class ProxyCommand extends ReflectionCommand {

    public ProxyCommand(String URI, Map<String, Object> idMap,
            ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        Proxy proxy = (Proxy) idMap.get("_proxy");
        // The status line and page must fit in 1024 characters; a put() past the capacity throws
        // BufferOverflowException.
        CharBuffer proxyHTMLBuffer = CharBuffer.allocate(1024);

        // The blank line ends the header block, so the response carries no headers.
        proxyHTMLBuffer.put("HTTP/1.1 200 OK\r\n\r\n");

        // HTML output only with this command
        proxyHTMLBuffer.put("<html><head><title>Routing Proxy Server</title>"
            + "</head>");
        proxyHTMLBuffer.put("<body><h1>Routing Proxy Server</h1>");

        proxyHTMLBuffer.put("<p>" + "Server Uptime: " + proxy.getUptime() +
        "</p>");

        // Each link ends in "/html" so the page it leads to is also rendered as HTML.
        proxyHTMLBuffer.put("<p><a href=\"/service/html\">" +
                "Service List</a></p>");

        proxyHTMLBuffer.put("<p><a href=\"/client/html\">" +
                "Client List</a></p>");

        proxyHTMLBuffer.put("<p><a href=\"/route/html\">" +
                "Route List</a></p>");

        proxyHTMLBuffer.put("<p><a href=\"/connection/html\">" +
                "Global Connections List</a></p>");

        proxyHTMLBuffer.put("</body></html>");

        // Flips the buffer so it reads from the first character to the last one written, ready for
        // encoding.
        proxyHTMLBuffer.flip();

        return proxyHTMLBuffer;
    }
}
