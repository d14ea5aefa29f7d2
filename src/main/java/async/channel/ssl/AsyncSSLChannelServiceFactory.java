package async.channel.ssl;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

/** Create an SSL/TLS layer to normal byte streaming sockets. */
public
class AsyncSSLChannelServiceFactory implements AsyncChannelServiceFactory {
  /** Constructor. */
  public AsyncSSLChannelServiceFactory() {
  }

  /** Create a new listen service. */
  public AsyncChannelService newInstance(Runnable runnable) {
    // Every call creates a separate, unconfigured service; initialize() supplies its SSL context.
    return new AsyncSSLChannelService(runnable);
  }
}
