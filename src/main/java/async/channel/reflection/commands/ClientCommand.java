/*
 * Answers a request for one client, whose id is the path segment after "client". When that id maps
 * to an AsyncChannelClient in idMap, the table shows the id and the shortened class name. For an
 * AsyncSubChannelClient it also shows the sub client's id as a link, its address and its class.
 * Otherwise a 404 error page is returned.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelClient;
import async.channel.AsyncSubChannelClient;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public class ClientCommand extends ReflectionCommand {

    public ClientCommand(String URI, Map<String, Object> idMap,
        ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer = null;
        // For "/client/web/" the id is "web".
        String id = getIdForResourceFromURI("client");

        // The instanceof test also covers an id missing from the map, since a null value is never
        // an instance.
        if (idMap.get(id) instanceof AsyncChannelClient) {
            String[] headers = {"Client Id", "Client Class"};
            dataTable.addHeaders(headers);
            dataTable.addData(0, id);
            AsyncChannelClient channelClient =
                (AsyncChannelClient) idMap.get(id);

            dataTable.addData(0, createClassName(channelClient));

            if (channelClient instanceof AsyncSubChannelClient) {
                dataTable.addHeader("Sub Client Id");
                dataTable.addHeader("Address");
                dataTable.addHeader("Sub Client Class");

                AsyncSubChannelClient subChannelClient =
                    (AsyncSubChannelClient) channelClient;
                AsyncChannelClient subClient =
                    subChannelClient.getSubClient();
                String address = subChannelClient.getAddress();

                // Looked up by identity in idMap; null when the sub client has no entry.
                String subClientId = getIdFromIdMap(subClient);

                // The ">link=" suffix carries the target path to the data table alongside the
                // shown text.
                dataTable.addData(0, subClientId + ">link=/client/"
                        + subClientId);
                dataTable.addData(0, address);
                dataTable.addData(0, createClassName(subClient));
            }

            responseBuffer = dataTable.createCharBuffer("Client: " + id);
        } else {
            String message = "No Client exists with Id=" + id;
            responseBuffer =
                HTTPErrorReporter.createErrorReport(404, "Client Not Found",
                    message);
        }

        return responseBuffer;
    }

}
