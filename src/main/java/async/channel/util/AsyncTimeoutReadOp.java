package async.channel.util;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.dispatch.AsyncDispatcher;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Races a read against a timer; parseBuffer decides when enough bytes have arrived.
 */
public abstract class AsyncTimeoutReadOp extends AsyncOp {

    static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final Logger log = Logger.getLogger(AsyncMultiplexedChannelService.class.getName());
    protected AsyncDispatcher dispatcher;
    protected AsyncChannel channel;
    protected AsyncReadOp readOp;
    protected long timeout;
    protected AsyncOp timeoutOp;
    protected boolean reading;
    protected int bufferSize;

    //////////////////////////////////////////////////////////////////////////////////////////////////

    // - if the buffer underflows, let it read some more
    // - if the read times out, then propagate the failure and stop
    protected abstract void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException;

    //////////////////////////////////////////////////////////////////////////////////////////////////

    public AsyncTimeoutReadOp(Runnable callback, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel, int bufferSize) {
        super(callback);
        // Status OK is what a completion from the timer callback reports if no read result was
        // stored.
        this.status = AsyncStatus.OK;
        this.dispatcher = dispatcher;
        this.timeout = timeout;
        this.channel = channel;
        this.readOp = null;
        this.timeoutOp = null;
        this.reading = false;
        this.bufferSize = bufferSize;
    }

    public AsyncTimeoutReadOp(Runnable callback, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel) {
        this(callback, dispatcher, timeout, channel, DEFAULT_BUFFER_SIZE);
    }

    public AsyncChannel getChannel() {
        return this.channel;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final synchronized void start() {
        // Both ops exist before either starts, and start is synchronized, so callbacks firing at
        // once wait and then find the fields set.
        readOp = channel.input().read(new Runnable() {

            public void run() {
                onReadComplete();
            }
        }, ByteBuffer.allocate(bufferSize));
        timeoutOp = dispatcher.timeout(new Runnable() {

            public void run() {
                onTimeoutComplete();
            }
        }, timeout);
        reading = true;
        readOp.start();
        timeoutOp.start();
    }

    @Override
    public final synchronized void cancel() {
        log.finest("");
        // Only the read is cancelled; its completion then cancels the timer, and the op completes
        // from there.
        if (reading) {
            readOp.cancel();
        }
    }

    @Override
    public final Executor executor() {
        return readOp.executor();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    protected synchronized void onReadComplete() {
        reading = false;
        // A null timeoutOp means the timer fired and cancelled this read, so the result is TIMEDOUT.
        if (timeoutOp == null) {
            log.finest("timed out after " + timeout + "ms.");
            complete(AsyncStatus.TIMEDOUT);
        }
        else if (readOp.status() < 0) {
            // EXPIRED comes from AsyncInsertChannel when its inserted bytes are gone. The same buffer
            // is reused, so earlier bytes stay and new ones follow them.
            if (readOp.status() == AsyncStatus.EXPIRED) {
                // inserted data exhausted, continue reading from the underlying channel
                readOp = channel.input().read(new Runnable() {

                    public void run() {
                        onReadComplete();
                    }
                }, readOp.buffer());
                reading = true;
                readOp.start();
            }
            else {
                // The read's error becomes the stored status; cancelling the timer leads to
                // onTimeoutComplete, which completes with it.
                this.status(readOp.status());
                timeoutOp.cancel();
            }
        }
        else {
            try {
                // The flipped duplicate covers [0, position) without moving readOp's buffer; reads
                // of 100 then 50 bytes are parsed as 150.
                ByteBuffer buffer = readOp.buffer().duplicate();
                buffer.flip();
                parseBuffer(buffer);
            } catch (BufferUnderflowException e) {
                // Restarting the same op appends more bytes into the same buffer.
                reading = true;
                readOp.start();
                return;
            }
            this.status(AsyncStatus.OK);
            timeoutOp.cancel();
        }
    }

    private synchronized void onTimeoutComplete() {
        // Null marks the timeout for onReadComplete, which then completes with TIMEDOUT.
        timeoutOp = null;
        if (reading) {
            readOp.cancel();
        }
        else {
            // The read has already ended and stored its status.
            this.complete(status);
        }
    }
}
