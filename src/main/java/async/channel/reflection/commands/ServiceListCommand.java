/*
 * Lists every id-map entry whose value is an AsyncChannelService, one row per entry, under a fixed
 * six-column header. The map is walked in its own iteration order, and entries holding any other
 * object add no row. For a sub-channel service, a second walk over the same map finds the key of
 * the wrapped service so that its row can link to it. A plain service's row ends after three
 * cells.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Map;

public class ServiceListCommand extends ReflectionCommand {

    public ServiceListCommand(String uri, Map<String, Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        String[] headers = new String[] {
                "Service Id",
                "Service Class",
                "Service Uptime",
                "Sub Service Id",
                "Binding",
                "Sub Service Class"
        };
        dataTable.addHeaders(headers);
        for (Map.Entry<String, Object> identity : idMap.entrySet()) {
            ArrayList<String> dataList = new ArrayList<>();
            Object obj = identity.getValue();
            if (obj instanceof AsyncChannelService) {
                dataList.add(identity.getKey());
                AsyncChannelService svc = (AsyncChannelService) obj;
                String classname = this.createClassName(svc);
                dataList.add(classname);

                if (svc.started()) {
                    String uptime = svc.getUptime();
                    dataList.add(uptime);

                } else {
                    dataList.add("Service Down");
                }
                if (obj instanceof AsyncSubChannelService) {
                    AsyncSubChannelService subChannelService = (AsyncSubChannelService) obj;
                    AsyncChannelService sub = subChannelService.getSubService();
                    String binding = subChannelService.getSubBinding();
                    // The inner walk compares by identity (==) and adds its three cells once for
                    // each key whose value is that exact sub-service object; if no key matches,
                    // the row keeps only three cells.
                    for (Map.Entry<String, Object> entry : idMap.entrySet()) {
                        if (entry.getValue() == sub) {
                            dataList.add(entry.getKey() + ">link=/service/" + entry.getKey());
                            dataList.add(binding);
                            classname = this.createClassName(sub);
                            dataList.add(classname);
                        }
                    }
                }
                // The row is added only after all its cells are in, so its length is three plus
                // three for each matching sub-service key.
                dataTable.addDataRow(dataList);
            }
        }

        return dataTable.createCharBuffer("Service List");
    }
}
