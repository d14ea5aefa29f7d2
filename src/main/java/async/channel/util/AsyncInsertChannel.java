/*
 * Puts a buffer of bytes in front of another channel's input: reads return those bytes first, and
 * once they are used up, input and read hand callers the underlying channel directly. Output,
 * close and isOpen go straight to the underlying channel. Every access to the inserted buffer is
 * synchronized on that buffer, so draining it and checking it cannot interleave.
 */
package async.channel.util;

import async.AsyncStatus;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class AsyncInsertChannel implements AsyncChannel, AsyncReadableByteChannel {
    private static final Logger log = Logger.getLogger(AsyncInsertChannel.class.getName());

    private Executor executor;
    private AsyncChannel subChannel;
    private ByteBuffer insertBuffer;

    public AsyncInsertChannel(Executor executor, AsyncChannel subChannel, ByteBuffer insertBuffer) {
        this.executor = executor;
        this.subChannel = subChannel;
        this.insertBuffer = insertBuffer;
    }

    /**
     * Copies through a slice so the copy stops at the limit without changing insertBuffer's own
     * limit; the position is then advanced by what was copied. Example: 10 bytes remaining and 4
     * free in dst copies 4 and leaves 6.
     */
    private int insert(ByteBuffer dst) {
        synchronized (insertBuffer) {
            int bytesToInsert = Math.min(dst.remaining(), insertBuffer.remaining());
            if (bytesToInsert > 0) {
                ByteBuffer tempBuffer = insertBuffer.slice();
                tempBuffer.limit(bytesToInsert);
                dst.put(tempBuffer);
                insertBuffer.position(insertBuffer.position() + tempBuffer.position());
                return bytesToInsert;
            }
            else {
                return 0;
            }
        }
    }

    public void close() throws IOException {
        subChannel.close();
    }

    public boolean isOpen() {
        return subChannel.isOpen();
    }

    /**
     * Callers that ask again after the bytes are gone get the underlying channel's input and stop
     * passing through this object.
     */
    public AsyncReadableByteChannel input() {
        synchronized (insertBuffer) {
            if (insertBuffer.hasRemaining())
                return this;
            else
                return subChannel.input();
        }
    }

    public AsyncWritableByteChannel output() {
        return subChannel.output();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // AsyncReadableByteChannel

    public AsyncReadOp read(Runnable callback, ByteBuffer dst) {
        synchronized (insertBuffer) {
            if (insertBuffer.hasRemaining()) {
                // The buffer may drain before this op starts; it then completes with EXPIRED, which
                // AsyncTimeoutReadOp answers by reading again.
                return new ReadOp(callback, dst);
            }
            else {
                // With nothing left to insert, no wrapping operation is created and the underlying
                // channel's read operation is returned.
                return subChannel.input().read(callback, dst);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // common

    @Override
    public String toString() {
        // Shows the underlying channel, so logs don't distinguish this wrapper.
        return subChannel + "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // ReadOp

    private class ReadOp extends AsyncReadOp {
        ReadOp(Runnable callback, ByteBuffer dst) {
            super(callback, dst);
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////
        // implements AsyncOp

        @Override
        public final void start() {
            // Completes synchronously inside start. A dst with no room also yields 0 and thus EXPIRED.
            int bytesInserted = insert(dst);
            if (bytesInserted == 0)
                complete(AsyncStatus.EXPIRED);
            else
                complete(bytesInserted);
        }

        /**
         * Nothing to cancel, because start completes the operation before returning.
         */
        @Override
        public final void cancel() {}

        @Override
        public final Executor executor() {
            return executor;
        }

    }
}
