/*
 * Supplies new AsyncHTTPFilterChannelService instances, passing the pending callback straight to
 * the constructor.
 */
package async.channel.http;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncHTTPFilterChannelServiceFactory implements
		AsyncChannelServiceFactory {

	public AsyncChannelService newInstance(Runnable pendingCallback) {

		return new AsyncHTTPFilterChannelService(pendingCallback);

	}

}
