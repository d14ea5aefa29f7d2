package async.channel.ssl;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncSubChannel;
import async.channel.AsyncWritableByteChannel;

import java.io.IOException;

import javax.net.ssl.SSLEngine;

/** SSL Channel facilitates communication over SSL.
 *
 *  An SSL channel presents the application data of an encrypted sub
 *  channel. The SSL control channel is completely contained inside
 *  the SSL channel.
 */
public
class AsyncSSLChannel extends AsyncSubChannel {
  private AsyncReadableSSLChannel in;
  private AsyncWritableSSLChannel out;
  private SSLEngine sslEngine;

  /** Constructor. Package private, should only be called by AsyncSSLChannelClient
      and AsyncSSLChannelService. */
  AsyncSSLChannel(SSLEngine sslEngine, AsyncChannel channel) {
    super(channel);
    this.sslEngine = sslEngine;
    // Connect the SSL sides to the app data sides
    out = new AsyncWritableSSLChannel(sslEngine, channel.output());
    in = new AsyncReadableSSLChannel(sslEngine, channel.input());
    // Both sides share one SSLEngine. Peers are linked only after both exist, since each link
    // immediately creates a zero-length op on the other side.
    out.peerReadChannel(in);
    in.peerWriteChannel(out);
  }

  /*
   * AsyncSSLChannel::
   *
   * AsyncSSLChannel implementation of AsyncChannel
   */

  public void close() throws IOException {
    // Closing goes to the sub channel; the SSL sides are not closed separately here.
    subChannel.close();
  }

  public boolean isOpen() {
    return subChannel.isOpen();
  }

  public AsyncReadableByteChannel input() {
    return in;
  }

  public AsyncWritableByteChannel output() {
    return out;
  }

  /*
   * AsyncSSLChannel::
   *
   * AsyncSSLChannel implementation of Object
   */

  /** Print enough information to tell if we are communicating in plaintext
      by comparing the cipher suite. */
  public String toString() {
    String cipherSuite = sslEngine.getSession().getCipherSuite();
    // SSL_NULL_WITH_NULL_NULL is the suite a session reports before a handshake completes, so no
    // suite is shown then.
    return subChannel+" via (SSL)"+
      (cipherSuite.equals("SSL_NULL_WITH_NULL_NULL") ? "" : " "+cipherSuite);
  }
}
