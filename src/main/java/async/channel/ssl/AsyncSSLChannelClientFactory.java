package async.channel.ssl;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

import java.util.concurrent.Executor;

/** Create AsyncSSLChannelClient channels. */
public
class AsyncSSLChannelClientFactory implements AsyncChannelClientFactory {
  /** Constructor. */
  public AsyncSSLChannelClientFactory(Executor executor) {
  }

  /** Create a new SSL channel client. */
  public AsyncChannelClient newInstance() {
    // Each call returns an unconfigured client; initialize() must set the SSL context before a
    // connect completes.
    return new AsyncSSLChannelClient();
  }
}
