package async.channel.ssl;

import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncSubChannelService;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

/** AsyncSSLChannelService provides SSL/TLS session management.
 */
final class AsyncSSLChannelService extends AsyncSubChannelService {
  private static final Logger log =
    Logger.getLogger(AsyncSSLChannelService.class.getName());
  private static final boolean debugLogging = false;
  private SSLContext context;
  private boolean needClientAuth = false;

  /** Constructor. AsyncSSLChannelService is created by AsyncSSLChannelServiceFactory. */
  AsyncSSLChannelService(Runnable runnable) {
    super(runnable);
  }

  /*
   * AsyncSSLChannelService::
   *
   * AsyncSSLChannelService implementation of AsyncChannelService
   */

  public AsyncListenOp listen(Runnable runnable, String binding) {
    // Fill in the binding from subBinding if it's not specified
    binding = binding==null ? subBinding : binding;
    // A null binding falls back to subBinding from the configuration.
    return new ListenOp(runnable, binding);
  }

  public void start() {
    super.start();
  }

  public void cancel() {
  }

  public Executor executor() {
    return subService.executor();
  }

  /*
   * AsyncSSLChannelService::
   *
   * AsyncSSLChannelService implementation of AsyncSubChannelService
   */

  /** Read the extra configuration from the XML:
      keystore - local SSL context settings, otherwise the global SSL context
      needClientAuth - whether client authentication is required
   */
  public void initialize(Element e, Map<String, Object> globals)
    throws XMLConfigurationException {
    super.initialize(e, globals);
    Element keyElement =
      XMLConfigurationUtils.getUniqueElement(e, "keystore");
    // A local keystore takes precedence over the global "_sslcontext" entry; with neither, the
    // service cannot be configured.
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
    String value =
      XMLConfigurationUtils.getUniqueElementText(e, "needClientAuth");
    // needClientAuth stays false when the element is absent. Boolean.parseBoolean gives true only
    // for "true" in any case, so any other text means false.
    if(value!=null)
      needClientAuth = Boolean.parseBoolean(value);
  }

  /*
   * AsyncSSLChannelService::
   *
   * AsyncSSLChannelService implementation of Object
   */

  public String toString() {
    return subService+
      (subBinding!=null ? ":"+subBinding : "")+" <- SSL";
  }

  /*
   * AsyncSSLChannelService::
   *
   * AsyncSSLChannelService private classes
   */

  /** Implementation of AsyncListenOp. */
  private final class ListenOp extends AsyncListenOp implements Runnable {
    AsyncListenOp subListener;

    ListenOp(Runnable runnable, String binding) {
      // The sub listen op is created at construction; start() and cancel() just pass through to
      // it.
      super(runnable);
      // Listen on subService with binding
      subListener = subService.listen(this, binding);
    }

    /* ListenOp:: AsyncListenOp */

    public AsyncAcceptOp accept(Runnable runnable) {
      return new AcceptOp(runnable);
    }

    public void start() {
      subListener.start();
    }

    public void cancel() {
      subListener.cancel();
    }

    public Executor executor() {
      return subListener.executor();
    }

    /* ListenOp:: Runnable */

    public void run() {
      // Complete
      complete(subListener.status());
    }

    /** Implementation of AsyncAcceptOp. */
    private final class AcceptOp extends AsyncAcceptOp implements Runnable {
      private AsyncAcceptOp subOp;

      AcceptOp(Runnable runnable) {
        super(runnable);
      }

      /* AcceptOp:: AsyncAcceptOp */

      public void start() {
        // Status PENDING is set before the sub accept starts.
        status(AsyncStatus.PENDING);

        // Accept on the sub listener
        subOp = subListener.accept(this);
        subOp.start();
      }

      public void cancel() {
        if(subOp!=null)
          subOp.cancel();
      }

      public Executor executor() {
        // Uses the listener's executor, not the sub accept op's.
        return ListenOp.this.executor();
      }

      /* AcceptOp:: Runnable */

      public void run() {
        // A failed accept passes the sub status on. Any non-negative status becomes OK once the SSL
        // channel exists.
        int status = subOp.status();
        if(status<0)
          log.fine("failed "+status);
        else {
          log.finer("accepted");
          // Each accepted connection gets its own server-mode engine, and client authentication is
          // required only if configured.
          SSLEngine sslEngine = context.createSSLEngine();
          sslEngine.setUseClientMode(false);
          sslEngine.setNeedClientAuth(needClientAuth);
          accepted = new AsyncSSLChannel(sslEngine, subOp.result());
          status = AsyncStatus.OK;
        }
        // Clearing subOp makes a later cancel() a no-op.
        subOp = null;
        complete(status);
      }
    }
  }
}
