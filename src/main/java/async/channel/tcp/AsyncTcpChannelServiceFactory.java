/*
 * Creates AsyncTcpChannelService instances that all share the one dispatcher given to the factory.
 */
package async.channel.tcp;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

public class AsyncTcpChannelServiceFactory implements AsyncChannelServiceFactory {
    private AsyncDispatcher dispatcher;

    public AsyncTcpChannelServiceFactory(AsyncDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public AsyncChannelService newInstance(Runnable callback) {
        return new AsyncTcpChannelService(callback, dispatcher);
    }
}
