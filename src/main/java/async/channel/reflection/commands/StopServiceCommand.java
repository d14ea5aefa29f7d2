/*
 * Stops the service stored in the id map under the key from the URI's service segment by calling
 * cancel() when it reports started; a service that is not started gets a "not running" reply.
 */
package async.channel.reflection.commands;

import async.channel.AsyncChannelService;
import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;

public class StopServiceCommand extends ReflectionCommand {

    public StopServiceCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);

    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer;
        String svcId = getIdForResourceFromURI("service");
        if (idMap.get(svcId) instanceof AsyncChannelService) {
            AsyncChannelService svc = (AsyncChannelService) idMap.get(svcId);
            if (svc.started()) {
                // The started() check keeps a stopped service from being cancelled again and picks
                // which of the two replies is sent, e.g. "Service with Id=s1 stopped".
                svc.cancel();
                responseBuffer = dataTable.createCharBuffer("Service with Id="+svcId+" stopped");
            } else {
                responseBuffer = dataTable.createCharBuffer("Service with Id="+svcId+" not running");
            }
        } else {
            // An absent key, or one that is no service, gives a 404 naming the key as given.
            responseBuffer = HTTPErrorReporter.createErrorReport(404, "Service Not Found",
                    "No service exists with Id=" + svcId);
        }
        return responseBuffer;
    }
}
