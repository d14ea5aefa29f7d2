/*
 * Each newInstance call returns a new AsyncRouterChannelClient, still to be configured through
 * initialize.
 */
package async.channel.router;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncRouterChannelClientFactory implements AsyncChannelClientFactory {

	public AsyncChannelClient newInstance() {		
		return new AsyncRouterChannelClient();
	}

}
