/*
 * Creates a new AsyncReflectionChannelService, passing on the completion callback, each time an
 * instance is requested.
 */
package async.channel.reflection;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncReflectionChannelServiceFactory
implements AsyncChannelServiceFactory {

    @Override
    public AsyncChannelService newInstance(Runnable completion) {
        return new AsyncReflectionChannelService(completion);
    }
}
