/*
 * Base for every reflection command. It holds the request URI, the shared id map and the output
 * table, and execute() produces the full response as a CharBuffer. The helpers pull an id out of
 * the path, find the key an object is registered under, shorten a class name for display and
 * format a bare status line.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

/** Base class for a command answering a reflection request.
 */
public abstract class ReflectionCommand {
    protected String uri;
    protected Map<String, Object> idMap;
    protected ReflectionDataTable dataTable;

    public ReflectionCommand(String uri, Map<String, Object> idMap,
        ReflectionDataTable dataTable) {
        this.uri = uri;
        this.idMap = idMap;
        this.dataTable = dataTable;
    }

    /** Execute this command
     * @return The response buffer which should be written back to the client.
     */
    public abstract CharBuffer execute();

    /** Gets the ID of a service resource from the current URI, i.e. the
     * path segment following the segment named resourceName.
     */
    protected String getIdForResourceFromURI(String resourceName) {
        // Example: "/route/3/connection/7" loses its first slash and splits into route, 3,
        // connection and 7, so "route" gives "3" and "connection" gives "7". A URI not starting
        // with "/" yields "". When the name is absent or is the last segment, the whole path minus
        // its first slash is returned. If the name occurs twice, the later match wins. Names are
        // matched exactly, case included.
        String id = "";
        if (uri.startsWith("/")) {
            id = uri.replaceFirst("/", "");
        }
        String[] resources = id.split("/");
        for (int i = 0; i < resources.length; i++) {
            if (resources[i].equals(resourceName)
                && (i + 1 < resources.length)) {
                id = resources[i + 1];
            }
        }

        return id;
    }

    /** Gets the identity for a given object from the id list.
     * returns null if this service is not on identity list.
     */
    protected String getIdFromIdMap(Object object) {
        String id = null;

        // Compares by identity, not equals(); if the object is held under several keys, the last
        // one iterated is returned.
        for (Map.Entry<String, Object> entry : idMap.entrySet()) {
            if (entry.getValue() == object) {
                id = entry.getKey();
            }
        }

        return id;
    }
    
    /** Creates a "human-friendly" class name for a service.
     * Basically, this removes "Async" and "Channel" from the service name.
     */
    protected String createClassName(Object object) {
        String className = null;
        
        // Example: async.channel.AsyncSubChannelClient loses its package prefix to give
        // AsyncSubChannelClient, then every "Channel" and "Async" in it, giving SubClient.
        Class<?> c = object.getClass();
        Package p = c.getPackage();

        className = c.getName().replaceFirst(p.getName() + ".", "");
        className = className.replaceAll("Channel", "");
        className = className.replaceAll("Async", "");
        
        return className;
    }
    
    /** Generate a basic response header.
     * @param code The code to return
     * @param reason The reason the code assigned, as per HTTP spec
     * @return a correctly formatted HTTP header
     */
    protected String generateHTTPResponseHeader(int code, String reason) {
        // Write the headers
        return "HTTP/1.1 " + code + " " + reason + "\r\n\r\n";
    }
}
