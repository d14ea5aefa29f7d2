package async.channel.ssl;

import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/** An SSL decrypting readable channel. Decrypts application data read from
 *  the encrypted side of the connection. */
final class AsyncReadableSSLChannel implements AsyncReadableByteChannel,
                                               Runnable {
  private static final Logger log =
    Logger.getLogger(AsyncReadableSSLChannel.class.getName());

  /* protocol defined maximum lengths */
  private static final int HEADER_LENGTH = 5;
  private static final int MAX_EXTRA = 16384;
  private static final int MAX_PLAINTEXT_LENGTH = 16384;
  private static final int MAX_COMPRESSED_LENGTH = MAX_PLAINTEXT_LENGTH+1024;
  private static final int MAX_ENCRYPTED_LENGTH = MAX_COMPRESSED_LENGTH+1024;
  private static final int MAX_PACKET_SIZE =
    HEADER_LENGTH + MAX_ENCRYPTED_LENGTH;
  /**
   * With the values above, MAX_PACKET_SIZE = 5 + 16384 + 1024 + 1024 = 18437 and BUFFER_SIZE =
   * 18437 + 16384 = 34821 bytes for each buffer.
   */
  private static final int BUFFER_SIZE =
    MAX_PACKET_SIZE + MAX_EXTRA;

  private SSLEngine engine;
  private AsyncReadableByteChannel subChannel;
  private AsyncWritableByteChannel peerWriteChannel;
  private ByteBuffer appData;
  private ByteBuffer netData;
  private AsyncWriteOp peerWriteOp;
  private AsyncReadOp subOp;
  private ReadOp pendingOp;
  private ReadOp activeOp;
  /**
   * True while subOp (the socket read) is outstanding and false while peerWriteOp is; run() and
   * cancel() use it to tell which one is in flight.
   */
  private boolean isReading;
  /** needRead is true if the current socket read has encountered an SSL
      buffer underflow or close and needs another read */
  private boolean needRead;

  /** Constructor. */
  public AsyncReadableSSLChannel(SSLEngine engine,
                                 AsyncReadableByteChannel subChannel) {
    this.engine = engine;
    this.subChannel = subChannel;
    netData = ByteBuffer.allocate(BUFFER_SIZE);
    appData = ByteBuffer.allocate(BUFFER_SIZE);
    pendingOp = null;
    activeOp = null;
    // The sub read op is bound to netData, so it is created once and restarted; whenever netData
    // is replaced, a new one must be created.
    subOp = subChannel.read(this, netData);
    isReading = false;
    needRead = false;
  }

  protected void finalize() {
    log.finest("");
  }

  /*
   * AsyncReadableSSLChannel::
   *
   * AsyncReadableSSLChannel private methods or functions
   */

  /** Called by the owning SSL channel to complete the initialization
   *  after construction.
   */
  void peerWriteChannel(AsyncWritableByteChannel peerWriteChannel) {
    this.peerWriteChannel = peerWriteChannel;
    // A zero-length write on the peer carries no data; starting it makes the writable side wrap,
    // which sends any handshake records the engine produces.
    peerWriteOp =
      peerWriteChannel.write(this, ByteBuffer.allocate(0));
  }

  /** Unwrap the net data read from the socket, return
   *  true if we're waiting for a network write to complete.
   */
  private boolean unwrap() throws SSLException {
    /* Return true if we exit the unwrap waiting for the SSL engine
       to write data */
    boolean needWrap = false;
    // parse encrypted and compressed data from netData
    // output decrypted and uncompressed data to appData
    // Runs with an empty netData too, so a client-mode engine can ask to wrap its first message
    boolean again = true;
    while(again) {
      /* assume unwrap finishes unless otherwise set */
      again = false;
      // netData stays in fill mode, where position is the number of bytes held. It is flipped for
      // the engine and compacted right after, so unconsumed bytes move to the front.
      netData.flip();
      SSLEngineResult result = null;
      try {
        /* SSL unwrap */
        result = engine.unwrap(netData, appData);
      } catch(SSLException e) {
        log.severe("SSL decrypt failed: "+e);
        throw e;
      }
      netData.compact();
      switch(result.getHandshakeStatus()) {
      case NEED_TASK: // get additional task(s)
        {
          // Delegated tasks run synchronously on the calling thread, and then the loop unwraps
          // again.
          Runnable delegatedTask = engine.getDelegatedTask();
          if(delegatedTask!=null)
            delegatedTask.run();
          else
            log.warning("null delegated task");
          again = true;
        }
        break;
      case NEED_WRAP: // need network write
        needWrap = true;
        break;
      case NEED_UNWRAP:
        /* Loop around and unwrap again */
        needWrap = true;
        again = true;
        break;
      case FINISHED:
        // handshake finished; send data
        again = true;
        break;
      case NOT_HANDSHAKING:
        // normal; send data
        again = true;
        break;
      }
      // This switch runs after the handshake switch, so UNDERFLOW and CLOSED override any again =
      // true set there.
      switch(result.getStatus()) {
      case BUFFER_UNDERFLOW:
        // no more available data to unwrap, wait for more data from
        // the wire
        again = false;
        // May have needed a larger packet buffer
        {
          int packetBufferSize = engine.getSession().getPacketBufferSize();
          // The larger buffer keeps the bytes already held. The old sub read op still points at
          // the old buffer, so it is replaced.
          if(packetBufferSize>netData.capacity()) {
            ByteBuffer larger = ByteBuffer.allocate(packetBufferSize);
            netData.flip();
            larger.put(netData);
            netData = larger;
            subOp = subChannel.read(this, netData);
          }
        }
        needRead = true;
        break;
      case BUFFER_OVERFLOW:
        {
          // may have needed a larger application buffer
          // allocate a larger appData
          ByteBuffer larger =
            ByteBuffer.allocate(engine.getSession().getApplicationBufferSize() +
                                appData.position());
          // The new capacity is the session's application buffer size plus the bytes already held,
          // e.g. 17000 + 500 = 17500. Held plaintext is kept and one more record fits.
          appData.flip();
          larger.put(appData);
          appData = larger;
          // loop around again to continue
          again = true;
        }
        break;
      case CLOSED:
        // done
        again = false;
        // needRead makes the next peer write completion go straight to a socket read.
        needRead = true;
        break;
      case OK:
        break;
      }
    }
    return needWrap;
  }

  /** Complete the active operation and start a pending operation
   *  if there is one.
   */
  private void completeOp(int status) {
    ReadOp activeOp;
    // Transfer pending op to active op
    boolean startNext = false;
    // The swap happens under the lock, and complete() is called after the lock is released. This
    // method requires an active op.
    synchronized(this) {
      activeOp = this.activeOp;
      this.activeOp = null;
      if(pendingOp!=null) {
        this.activeOp = pendingOp;
        pendingOp = null;
        startNext = true;
      }
    }
    activeOp.complete(status);
    if(startNext&&this.activeOp!=null)
      transferStart();
  }

  /** Start the given op.
   *  If an operation is active, then place the given op into the pending
   *  position.
   *  If there is already an active and pending op, then complete it with
   *  NORESOURCE.
   */
  private void start(ReadOp activeOp) {
    // Start op or place in pending
    boolean startRead = false;
    boolean startPending = false;
    // There is at most one active and one pending op; a third start is completed at once with NORESOURCE.
    synchronized(this) {
      if(this.activeOp==null) {
        this.activeOp = activeOp;
        startRead = true;
      }
      else if(pendingOp==null) {
        // A pending op does nothing until completeOp() promotes it.
        this.pendingOp = activeOp;
        startPending = true;
      }
    }
    if(!startRead&&!startPending) {
      /* Reject the start immediately */
      log.finer("Can't start: NORESOURCE");
      activeOp.complete(AsyncStatus.NORESOURCE);
      return;
    }
    if(startRead)
      transferStart();
    return;
  }

  /** Cancel the specified operation, which may be active or one that
   *  has not yet been started.
   */
  private void cancel(ReadOp op) {
    boolean cancelActive = false;
    boolean cancelPending = false;
    /* Determine what is being cancelled */
    synchronized(this) {
      // An active op is not completed here. Cancelling whichever underlying op is in flight makes
      // its completion come back through run().
      if(op==activeOp)
        cancelActive = true;
      else if(op==pendingOp) {
        /* Cancelled while pending */
        pendingOp = null;
        // CANCELLED is reported only for an op cancelled while pending.
        cancelPending = true;
      }
    }
    if(cancelActive) {
      if(isReading)
        subOp.cancel();
      else
        peerWriteOp.cancel();
    }
    else if(cancelPending)
      op.complete(AsyncStatus.CANCELLED);
  }

  /** Start to transfer decrypted application data from the appData
   *  buffer to the activeOp.
   */
  private void transferStart() {
    ByteBuffer buffer = activeOp.buffer();
    // Transfer the app data to the buffer and complete the op
    int count = Math.min(buffer.remaining(), appData.position());
    if(count>0) {
      appData.flip();
      ByteBuffer view = appData.slice();
      view.limit(count);
      buffer.put(view);
      // Skip the copied bytes, then compact so appData returns to fill mode holding only the
      // leftover.
      appData.position(count);
      appData.compact();
      // The op completes with the number of bytes delivered, even if its buffer still has room.
      completeOp(count);
    }
    else
      // Nothing to transfer, see if we have buffers to unwrap()
      unwrapStart();
  }

  /** Continue the transfer if the active op's buffer has room left,
   *  otherwise complete the active op.
   */
  private void transferUnwrapCompleted() {
    // An op buffer with no room left completes with 0.
    if(activeOp.buffer().remaining()>0)
      transferStart();
    else
      completeOp(0);
  }

  /** Ask the SSL engine to unwrap the data in netData.
   *  The application data and control will be unwrapped and the
   *  SSL engine will inform us of how we must continue.
   */
  private void unwrapStart() {
    boolean needWrap = false;
    try {
      needWrap = unwrap();
    } catch(SSLException ssle) {
      log.fine("unwrap() exception:\n"+ssle);
      log.warning("SSL error: Check the proxy SSL keystore has valid trusted certificates");
      // Engine failures complete the active op with ERROR.
      completeOp(AsyncStatus.ERROR);
      return;
    }
    // Decrypted data is delivered first. Otherwise the engine's demand decides between a peer
    // write and another socket read.
    if(appData.position()>0)
      // We have more application data, give it to the active op
      transferUnwrapCompleted();
    else if(needWrap)
      peerWriteStart();
    else
      readStart();
    return;
  }

  /** The read of SSL data has completed. Proceed to unwrap the data. */
  private void unwrapReadCompleted() {
    /* The socket read has completed, we successfully read additional
       SSL data and will try to unwrap it */
    unwrapStart();
  }

  /** The peer write has completed. Proceed to unwrap. */
  private void unwrapPeerWriteCompleted() {
    // After a peer write, held plaintext is delivered first. A read follows if unwrap asked for
    // one or netData is empty; otherwise the bytes in netData are unwrapped.
    if(appData.position()>0)
      transferUnwrapCompleted();
    else if(needRead||netData.position()==0)
      readStart();
    else
      unwrapStart();
  }

  private void readStart() {
    // Cleared before starting, so a new underflow or close can set it again.
    needRead = false;
    isReading = true;
    subOp.start();
  }

  private void peerWriteStart() {
    isReading = false;
    peerWriteOp.start();
  }

  /*
   * AsyncReadableSSLChannel::
   *
   * AsyncReadableSSLChannel implementation of AsyncReadableByteChannel
   */

  public AsyncReadOp read(Runnable runnable, ByteBuffer buffer) {
    return new ReadOp(runnable, buffer);
  }

  /*
   * AsyncReadableSSLChannel::
   *
   * AsyncReadableSSLChannel implementation of Runnable
   */

  public void run() {
    if(isReading) {
      // isReading tells whether the socket read or the peer write is the op that just finished.
      if(subOp.status()>=0)
        /* The Read operation was successful */
        unwrapReadCompleted();
      else if(subOp.status()==AsyncStatus.EXPIRED) {
        /* Restart the read with a new sub operation */
        subOp = subChannel.read(this, netData);
        readStart();
      }
      else {
        /* The read failed */
        completeOp(subOp.status());
      }
    }
    else {
      /* The peer write that the unwrap was waiting for has finished */
      int status = peerWriteOp.status();
      // NORESOURCE from the peer write is not treated as a failure; unwrapping continues.
      if(status<0&&status!=AsyncStatus.NORESOURCE) {
        completeOp(peerWriteOp.status());
      }
      else {
        unwrapPeerWriteCompleted();
      }
    }
  }

  /** An SSL read operation. */
  private final class ReadOp extends AsyncReadOp {
    /* ReadOp:: Construction */

    /** Constructor. */
    ReadOp(Runnable runnable, ByteBuffer buffer) {
      super(runnable, buffer);
    }

    /* ReadOp:: java.lang.Object */

    protected void finalize() {
      log.finest("");
    }

    /* ReadOp:: AsyncReadOp */

    public void start() {
      // Status PENDING is set before the op is queued or run.
      status(AsyncStatus.PENDING);
      AsyncReadableSSLChannel.this.start(this);
    }

    public void cancel() {
      AsyncReadableSSLChannel.this.cancel(this);
    }

    public Executor executor() {
      // subOp is replaced when netData grows or a read restarts, so this reports the current one.
      return AsyncReadableSSLChannel.this.subOp.executor();
    }
  }
}
