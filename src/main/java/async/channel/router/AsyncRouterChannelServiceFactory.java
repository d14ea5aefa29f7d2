/*
 * Creates a new router channel service for each request, passes it the given callback, and logs
 * the created class at the finest level.
 */
package async.channel.router;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import java.util.logging.Logger;

public class AsyncRouterChannelServiceFactory
	implements AsyncChannelServiceFactory {

    @Override
    public AsyncChannelService newInstance(Runnable callback) {
	AsyncRouterChannelService service =
		new AsyncRouterChannelService(callback);
	Logger logger = Logger.getLogger(this.getClass().getName());
	logger.finest("created " + service.getClass().getCanonicalName());
	return service;
    }
}
