/*
 * Gives every client it creates the dispatcher passed at construction, so all their connects are
 * selected and completed on that one dispatcher.
 */
package async.channel.tcp;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.dispatch.AsyncDispatcher;

/**
 * TCP client factory.
 * 
 */
public class AsyncTcpChannelClientFactory implements AsyncChannelClientFactory {

    private AsyncDispatcher dispatcher;

    public AsyncTcpChannelClientFactory(AsyncDispatcher d) {
        this.dispatcher = d;
    }

    public AsyncChannelClient newInstance() {
        return new AsyncTcpChannelClient(dispatcher);
    }
}
