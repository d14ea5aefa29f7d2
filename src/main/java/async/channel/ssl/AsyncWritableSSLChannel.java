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

/** An SSL encrypting writable channel.
 *
 *  Encrypts application data and writes it to
 *  the sub channel.
 */
final class AsyncWritableSSLChannel implements AsyncWritableByteChannel,
                                               Runnable {
  private static final Logger log =
    Logger.getLogger(AsyncWritableSSLChannel.class.getName());

  /* protocol defined maximum lengths */
  private static final int HEADER_LENGTH = 5;
  private static final int MAX_PLAINTEXT_LENGTH = 16384;
  private static final int MAX_COMPRESSED_LENGTH = MAX_PLAINTEXT_LENGTH+1024;
  private static final int MAX_ENCRYPTED_LENGTH = MAX_COMPRESSED_LENGTH+1024;
  private static final int MAX_PACKET_SIZE =
    HEADER_LENGTH + MAX_ENCRYPTED_LENGTH;
  private static final int BUFFER_SIZE = 18698;

  private SSLEngine engine;
  private AsyncWritableByteChannel subChannel;
  private AsyncReadableByteChannel peerReadChannel;
  private ByteBuffer appData;
  private ByteBuffer netData;
  private AsyncReadOp peerReadOp;
  private AsyncWriteOp subOp;
  private WriteOp pendingOp;
  private WriteOp activeOp;
  /**
   * True while subOp (the socket write) is outstanding and false while peerReadOp is; run() uses
   * it to tell which one finished.
   */
  private boolean isWriting;

  /** Constructor. */
  AsyncWritableSSLChannel(SSLEngine engine,
                          AsyncWritableByteChannel subChannel) {
    this.engine = engine;
    this.subChannel = subChannel;
    // Both buffers start at BUFFER_SIZE; wrap() replaces netData with a larger one when the engine
    // needs more room, and transferStart() replaces appData during the handshake.
    netData = ByteBuffer.allocate(BUFFER_SIZE);
    appData = ByteBuffer.allocate(BUFFER_SIZE);
    pendingOp = null;
    activeOp = null;
    // The sub write op is bound to netData and must be recreated whenever netData is replaced.
    subOp = subChannel.write(this, netData);
    isWriting = false;
  }

  protected void finalize() {
    log.finest("");
  }

  /*
   * AsyncWritableSSLChannel::
   *
   * AsyncWritableSSLChannel private methods or functions
   */

  /** The owning SSL channel sets the peer read channel after construction. */
  public void peerReadChannel(AsyncReadableByteChannel peerReadChannel) {
    this.peerReadChannel = peerReadChannel;
    // A zero-length read on the peer delivers no data; starting it drives the readable side's
    // unwrap.
    peerReadOp =
      peerReadChannel.read(this, ByteBuffer.allocate(0));
  }

  /** Wrap the app data, return true if we need a network read from the
      peer side of the network. */
  private boolean wrap() throws SSLException {
    /* Return true if the SSL engine says that it needs to unwrap
       peer data */
    boolean needUnwrap = false;
    // parse plain data from appData
    // output encrypted data to netData
    boolean again = true;
    while(again) {
      /* assume we're going to finish unless otherwise set */
      again = false;
      // Flip the buffer before passing to the SSL engine
      appData.flip();
      // appData is kept in fill mode. It is flipped for the engine and compacted right after, so
      // unconsumed plaintext stays at the front.
      SSLEngineResult result = null;
      try {
        /* SSL wrap */
        result = engine.wrap(appData, netData);
      } catch(SSLException e) {
        log.severe("SSL wrap exception:\n"+e);
        throw e;
      }
      // Compact app data so new data can be appended after the wrap
      appData.compact();
      switch(result.getHandshakeStatus()) {
      // The delegated task runs synchronously before the next wrap.
      case NEED_TASK:
        // run the task, unless the peer side has taken it
        {
          Runnable delegatedTask = engine.getDelegatedTask();
          if(delegatedTask!=null)
            delegatedTask.run();
        }
        again = true;
        break;
      // The engine has more handshake records to produce, so wrap again.
      case NEED_WRAP: // need a network write
        again = true;
        break;
      case NEED_UNWRAP: // need peer data
        needUnwrap = true;
        break;
      case FINISHED:
        // handshake done; send data
        again = true;
        break;
      case NOT_HANDSHAKING:
        again = true;
        break;
      }
      // Checked after the handshake status, so UNDERFLOW and CLOSED end the loop whatever was set
      // above.
      switch(result.getStatus()) {
      case BUFFER_UNDERFLOW:
        again = false;
        break;
      case BUFFER_OVERFLOW:
        /* The netData buffer did not have enough free space left;
           make sure netData has enough capacity */
        {
          // Room is needed for one more packet beyond what is already queued. E.g. a 16709-byte
          // packet size with 3000 bytes queued needs 19709, more than 18698, so netData is
          // reallocated and the sub write op recreated.
          int required = engine.getSession().getPacketBufferSize() +
                           netData.position();
          if(required>netData.capacity()) {
            ByteBuffer larger = ByteBuffer.allocate(required);
            netData.flip();
            larger.put(netData);
            netData = larger;
            subOp = subChannel.write(this, netData);
          }
          /* Retry the wrap operation by looping back to the top of the
             loop */
          again = true;
        }
        break;
      case CLOSED:
        // done sending encrypted data
        again = false;
        break;
      case OK:
        /* If no app data is left, and the handshake status
           is not handshaking, then quit now. Otherwise, we'll return to
           the top of the loop and try again. */
        if(appData.position()==0&&
           result.getHandshakeStatus()==SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
          again = false;
        break;
      }
    }

    /* Return true if SSL control data needs peer-side processing */
    return needUnwrap;
  }

  /** Complete the active operation and start a pending operation
   *  if there is one.
   */
  private void completeOp(int status) {
    WriteOp activeOp;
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
  private void start(WriteOp activeOp) {
    // Start op or place in pending
    boolean startWrite = false;
    boolean startPending = false;
    // There is at most one active and one pending op; a third start is completed at once with NORESOURCE.
    synchronized(this) {
      if(this.activeOp==null) {
        this.activeOp = activeOp;
        startWrite = true;
      }
      else if(pendingOp==null) {
        pendingOp = activeOp;
        startPending = true;
      }
    }
    if(!startWrite&&!startPending) {
      /* Reject the start immediately */
      log.finer("Can't start: NORESOURCE");
      activeOp.complete(AsyncStatus.NORESOURCE);
      return;
    }
    if(startWrite)
      transferStart();
    return;
  }

  /** Cancel the specified operation, which may be active or one that
   *  has not yet been started.
   */
  private void cancel(WriteOp op) {
    boolean cancelActive = false;
    boolean cancelPending = false;
    /* Determine what is being cancelled */
    synchronized(this) {
      if(op==activeOp)
        cancelActive = true;
      else if(op==pendingOp) {
        /* Cancelled while pending */
        pendingOp = null;
        cancelPending = true;
      }
    }
    // For an active op only the socket write is cancelled; its completion then comes back through
    // run().
    if(cancelActive)
      subOp.cancel();
    else if(cancelPending)
      op.complete(AsyncStatus.CANCELLED);
  }

  /** Transfer as much data as possible to the SSLEngine,
   *  then wrap it and write the encrypted packets to
   *  the subChannel.
   */
  private void transferStart() {
    ByteBuffer buffer = activeOp.buffer();
    /* The engine takes no app data while it handshakes, so make sure
       appData can hold the whole op until the handshake ends */
    if(buffer.remaining()>appData.remaining()&&
       engine.getHandshakeStatus()!=SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
      ByteBuffer larger =
        ByteBuffer.allocate(appData.position()+buffer.remaining());
      appData.flip();
      larger.put(appData);
      appData = larger;
    }
    // count is limited by the op's remaining bytes and appData's free space. After the handshake,
    // with 40000 bytes to send and 18698 free, 18698 move now and the rest on later passes.
    int count = Math.min(buffer.remaining(), appData.remaining());
    // Transfer as much app data as possible to the SSLEngine
    ByteBuffer view = buffer.slice();
    view.limit(count);
    appData.put(view);
    // The copy went through a slice, so the op buffer's position is advanced by hand.
    buffer.position(buffer.position()+count);
    // Now write the data through the SSLEngine to the subChannel
    wrapStart();
  }

  /** Continue the transfer if the active op's buffer has data left,
   *  otherwise complete the active op.
   */
  private void transferWrapCompleted() {
    // Bytes left here mean transferStart() could not take them all because appData was full.
    if(activeOp.buffer().remaining()>0)
      // More data to transfer
      transferStart();
    else
      // No more data to transfer
      completeOp(0);
  }

  /** Ask the SSL engine to wrap the data in appData into netData.
   *  If there is encrypted data in netData, then we wait for
   *  writeStart to complete.
   */
  private void wrapStart() {
    // Encrypted output is written before more plaintext is taken; with nothing to send, the
    // transfer continues. Engine failures complete the active op with ERROR.
    try {
      wrap();
    } catch(SSLException e) {
      completeOp(AsyncStatus.ERROR);
      return;
    }
    if(netData.position()>0)
      writeStart();
    else
      transferWrapCompleted();
  }

  /** Called when the network write has completed.
   *  After a network write has completed, we try to wrap again.
   */
  private void wrapWriteCompleted() {
    // Plaintext still held means the last wrap stopped early, so wrap again before taking more
    // from the op.
    if(appData.position()>0)
      // Try another wrap
      wrapStart();
    else
      transferWrapCompleted();
  }

  /** Called when the peer read has completed.
   *  Wrap remaining app data or continue the transfer.
   */
  private void wrapPeerReadCompleted() {
    if(appData.position()>0)
      wrapStart();
    else
      transferWrapCompleted();
  }

  private void writeStart() {
    isWriting = true;
    /* Write start expects the buffer to be flipped from a compacted state
       to a flipped state. After the write operation, we must compact
       before we continue to use netData (see run())
     */
    netData.flip();
    subOp.start();
  }

  private void peerReadStart() {
    isWriting = false;
    peerReadOp.start();
  }

  /*
   * AsyncWritableSSLChannel::
   *
   * AsyncWritableSSLChannel implementation of AsyncWritableByteChannel
   */

  public AsyncWriteOp write(Runnable runnable, ByteBuffer buffer) {
    return new WriteOp(runnable, buffer);
  }

  /*
   * AsyncWritableSSLChannel::
   *
   * AsyncWritableSSLChannel implementation of Runnable
   */

  public void run() {
    if(isWriting) {
      // Compact first so netData is back in fill mode, keeping any bytes the write left unsent,
      // before wrap() or a position check uses it.
      netData.compact();
      if(subOp.status()>=0)
        /* The network write operation was successful */
        wrapWriteCompleted();
      else
        /* Propagate the failure back to the active op */
        completeOp(subOp.status());
    }
    else {
      // A failed peer read completes the active op with that status.
      if(peerReadOp.status()>=0)
        /* The peer read was successful */
        wrapPeerReadCompleted();
      else
        completeOp(peerReadOp.status());
    }
  }

  /** An SSL write operation. */
  private final class WriteOp extends AsyncWriteOp {

    /* WriteOp:: Construction */

    /** Constructor. */
    WriteOp(Runnable runnable, ByteBuffer buffer) {
      super(runnable, buffer);
    }

    /* WriteOp:: java.lang.Object */

    protected void finalize() {
    }

    /* WriteOp:: AsyncWriteOp */

    public void start() {
      // Status PENDING is set before the op is queued or run.
      status(AsyncStatus.PENDING);
      AsyncWritableSSLChannel.this.start(this);
    }

    public void cancel() {
      AsyncWritableSSLChannel.this.cancel(this);
    }

    public Executor executor() {
      // Reports the executor of the current sub write op, which is replaced when netData grows.
      return AsyncWritableSSLChannel.this.subOp.executor();
    }
  }
}
