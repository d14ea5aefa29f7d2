/*
 * Creates a fresh AsyncSSLFilterChannelService for each call, passing it the runnable; the service
 * still needs initialize before it accepts connections.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

/**
 * AsyncSSLFilterChannelService factory.
 * 
 * See {@link AsyncSSLFilterChannelService}.
 * 
 */
public class AsyncSSLFilterChannelServiceFactory implements AsyncChannelServiceFactory
{
    public AsyncChannelService newInstance(Runnable runnable)
    {
        return new AsyncSSLFilterChannelService(runnable);
    }
}
