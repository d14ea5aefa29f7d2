/*
 * Starts the service stored in the id map under the key from the URI's service segment, but only
 * if it is an AsyncChannelService that is not yet started. The key is used as given, and an absent
 * key or a non-service value gives a 404. A running service gets an "already running" reply
 * instead of a second start().
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public class StartServiceCommand extends ReflectionCommand {
    public StartServiceCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer = null;
        String svcId = getIdForResourceFromURI("service");

        if (idMap.get(svcId) instanceof AsyncChannelService) {
            AsyncChannelService svc = (AsyncChannelService) idMap.get(svcId);
            if (!svc.started()) {
                svc.start();
                // The reply is a title-only table, e.g. "Service with Id=s1 started".
                responseBuffer = dataTable.createCharBuffer("Service with Id=" + svcId + " started");
            } else {
                responseBuffer = dataTable.createCharBuffer("Service with Id=" + svcId + " already running");
            }
        } else {
            responseBuffer = HTTPErrorReporter.createErrorReport(404, "Service Not Found",
                    "No service exists with Id=" + svcId);
        }
        return responseBuffer;
    }
}
