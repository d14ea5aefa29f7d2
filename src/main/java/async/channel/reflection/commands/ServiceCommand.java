/*
 * Shows one service, chosen by the key taken from the URI's service segment, as a one-row table.
 * The key is looked up directly in the id map, and the row is built only when the value there is
 * an AsyncChannelService. A sub-channel service also gets three extra columns describing the
 * service it wraps, with that service's id found by a reverse lookup in the same map.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.AsyncSubChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public class ServiceCommand extends ReflectionCommand {
    public ServiceCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer;
        String svcId = getIdForResourceFromURI("service");

        // The id is used as given, with no numeric parsing; an absent key, or one that is no
        // service, gives a 404 naming that key.
        if (idMap.get(svcId) instanceof AsyncChannelService) {
            String[] headers = new String[] {
                    "Service Id",
                    "Service Class",
                    "Service Uptime"
            };
            dataTable.addHeaders(headers);
            // Cells are added in the order the headers were set: id, class name, then uptime or
            // "Service Down".
            dataTable.addData(0,svcId);
            AsyncChannelService svc = (AsyncChannelService) idMap.get(svcId);
            String classname = this.createClassName(svc);
            dataTable.addData(0,classname);

            if (svc.started()) {
                String uptime = svc.getUptime();
                dataTable.addData(0,uptime);
            } else {
                dataTable.addData(0,"Service Down");
            }
            // The sub-service headers are appended only in this branch, so a plain service's table
            // has three columns and a sub-channel service's table has six.
            if (svc instanceof AsyncSubChannelService) {
                dataTable.addHeader("Sub Service Id");
                dataTable.addHeader("Binding");
                dataTable.addHeader("Sub Service Class");

                AsyncSubChannelService subChannelService = (AsyncSubChannelService) svc;
                AsyncChannelService sub = subChannelService.getSubService();
                String binding = subChannelService.getSubBinding();
                // The wrapped service's id comes from a reverse lookup in the id map, and its cell
                // links to that service, e.g. "s2>link=/service/s2".
                String subId = getIdFromIdMap(sub);
                dataTable.addData(0,  subId + ">link=/service/" + subId);
                dataTable.addData(0,binding);

                classname = this.createClassName(sub);
                dataTable.addData(0,classname);
            }
            // For key "s1" the title is "Service: s1".
            responseBuffer = dataTable.createCharBuffer("Service: "+svcId);
        } else {
            responseBuffer = HTTPErrorReporter.createErrorReport(404, "Service Not Found",
                    "No service exists with Id=" + svcId);
        }
        return responseBuffer;
    }
}
