package async.channel.ssl;

import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

/** Create AsyncSSLChannel channels. */
final class AsyncSSLChannelClient extends AsyncSubChannelClient {
  private static final Logger log =
    Logger.getLogger(AsyncSSLChannelClient.class.getName());
  private SSLContext context;

  /** Constructor, AsyncSSLChannelClient is created by AsyncSSLChannelClientFactory. */
  AsyncSSLChannelClient() {
    subClient = null;
    address = null;
  }

  protected void finalize() {
    log.finest("");
  }
  /*
   * AsyncSSLChannelClient::
   *
   * AsyncSSLChannelClient implementation of AsyncChannelClient
   */

  /** Connect to a service. If the address is null, the configured address is
      used. */
  public AsyncConnectOp connect(Runnable runnable, String address) {
    // A null address falls back to the configured address, which may itself be null.
    String subAddress = address==null ? this.address : address;
    return new ConnectOp(runnable, subAddress);
  }

  /*
   * AsyncSSLChannelClient::
   *
   * AsyncSSLChannelClient implementation of AsyncSubChannelClient
   */

  /** Initialize the SSL sub channel client */
  public void initialize(Element e, Map<String, Object> globals)
    throws XMLConfigurationException {
    super.initialize(e, globals);
    Element keyElement =
      XMLConfigurationUtils.getUniqueElement(e, "keystore");
    // A local keystore element takes precedence over the global "_sslcontext" entry; with neither,
    // configuration fails.
    if(keyElement!=null) {
      SSLContextFactory factory =
        new SSLContextFactory(keyElement, globals);
      context =
        factory.initializeSSLContext(SSLContextFactory.ContextLevel.LOCAL);
    }
    else if(globals.containsKey("_sslcontext")) {
      context = (SSLContext) globals.get("_sslcontext");
      log.fine("No local SSL context found, using global SSL context");
    }
    else
      throw new XMLConfigurationException("Global or local keyStore required for SSL services", e);
  }

  /*
   * AsyncSSLChannelClient::
   *
   * AsyncSSLChannelClient implementation of Object
   */

  public String toString() {
    return subClient+
      (address!=null ? ":"+address : "")+" -> SSL";
  }

  /*
   * AsyncSSLChannelClient::
   *
   * AsyncSSLChannelClient private classes
   */

  /** Implementation of asynchronous connect operation */
  private final class ConnectOp extends AsyncConnectOp
    implements Runnable {
    private AsyncConnectOp subOp;
    private String subAddress;

    ConnectOp(Runnable runnable, String subAddress) {
      super(runnable);
      this.subAddress = subAddress;
    }

    /*
     * ConnectOp::
     *
     * ConnectOp implementation of AsyncConnectOp
     */

    public void start() {
      // The sub connect op is created only on start, so cancel() before start() does nothing.
      subOp = subClient.connect(this, subAddress);
      subOp.start();
    }

    public void cancel() {
      if(subOp!=null)
        subOp.cancel();
    }

    public Executor executor() {
      // Valid only after start() has created subOp.
      return subOp.executor();
    }

    /*
     * ConnectOp::
     *
     * ConnectOp implementation of Runnable
     */

    public void run() {
      log.finer("connected");
      // A client-mode engine is created on every completion, but the channel is built only when
      // the sub connect reports OK. Other statuses are passed through unchanged.
      SSLEngine sslEngine = context.createSSLEngine();
      sslEngine.setUseClientMode(true);
      if(subOp.status()==AsyncStatus.OK)
        connected = new AsyncSSLChannel(sslEngine, subOp.result());
      complete(subOp.status());
    }
  }
}
