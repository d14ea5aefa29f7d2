/*
 * Builds AsyncRDPRoutingTokenChannelService instances from the pending callback and logs each new
 * instance's description at the finest level.
 */
package async.channel.rdp.routingtoken;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import java.util.logging.Logger;

public class AsyncRDPRoutingTokenChannelServiceFactory implements AsyncChannelServiceFactory {

    public AsyncChannelService newInstance(Runnable pendingCallback) {

        final AsyncRDPRoutingTokenChannelService newService = new AsyncRDPRoutingTokenChannelService(pendingCallback);

        Logger.getLogger(getClass().getName()).finest("created " + newService);

        return newService;

    }

}
