/*
 * Lists every AsyncChannelClient found in idMap, one row each, under five column headers. A row
 * holds the client's id and shortened class name. For an AsyncSubChannelClient it also holds the
 * sub client's id as a link, the address and the sub client's class. Entries of any other type are
 * skipped.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelClient;
import async.channel.AsyncSubChannelClient;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;

/** Handle list of Client resources "/client".
 *
 */
public class ClientListCommand extends ReflectionCommand {

    public ClientListCommand(String URI, Map<String, Object> idMap,
            ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        String[] headers = {"Client Id",  "Client Class", "Sub Client",
            "Address", "Sub Client Class"};
        dataTable.addHeaders(headers);

        // Add a row for every client in the id map
        for (Map.Entry<String, Object> identity : idMap.entrySet()) {
            // A fresh row per map entry; it is added to the table only when the entry is a client.
            ArrayList<String> data = new ArrayList<String>();
            Object object = identity.getValue();

            if (object instanceof AsyncChannelClient) {
                String id = identity.getKey();

                data.add(id);
                data.add(createClassName((AsyncChannelClient) object));

                // Add the id, address and class of this client's sub client
                if (object instanceof AsyncSubChannelClient) {
                    AsyncSubChannelClient subChannelClient =
                        (AsyncSubChannelClient) object;
                    AsyncChannelClient subClient =
                        subChannelClient.getSubClient();
                    String address = subChannelClient.getAddress();

                    // The sub client's id is found by scanning the whole map for the same object.
                    // If it has no entry, the row keeps only its first two cells; if it is mapped
                    // under several keys, each key appends another three cells.
                    for (Map.Entry<String, Object> entry : idMap.entrySet()) {
                        if (entry.getValue() == subClient) {
                            String subClientId = entry.getKey();
                            data.add(subClientId + ">link=/client/"
                                    + subClientId);
                            data.add(address);
                            data.add(createClassName(subClient));
                        }
                    }
                }

                dataTable.addDataRow(data);
            }
        }

        return dataTable.createCharBuffer("Client List");
    }
}
