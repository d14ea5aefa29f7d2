/*
 * Writes a byte buffer to a non-blocking socket by trying the write at once and, whenever bytes
 * remain, re-arming a dispatcher select on OP_WRITE whose callback is the same operation. Any I/O
 * error or a negative count completes the operation as FINISHED. A full write completes it with
 * the count from the last write call.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

class AsyncWritableTcpChannel implements AsyncWritableByteChannel {
    private static final Logger log =
        Logger.getLogger(AsyncWritableTcpChannel.class.getName());

    private AsyncDispatcher dispatcher;
    private SocketChannel   socketChannel;

    //////////////////////////////////////////////////////////////////////////////////////////////////

    AsyncWritableTcpChannel(AsyncDispatcher dispatcher, SocketChannel socketChannel) {
        this.dispatcher         = dispatcher;
        this.socketChannel      = socketChannel;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    // access via AsyncTcpChannel 
    //
    public AsyncWriteOp write(Runnable callback, ByteBuffer src) {
        // init must run before the operation is started, because run and cancel use the select
        // operation it creates.
        WriteOp    op = new WriteOp(callback, src);
        op.init();

        return op;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private class WriteOp extends AsyncWriteOp implements Runnable {
        private AsyncOp selectOp;

        WriteOp(Runnable callback, ByteBuffer src) {
            super(callback, src);
        }

        // compose the select operation
        private void init() {
            selectOp = dispatcher.select(this, socketChannel, SelectionKey.OP_WRITE);
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////

        @Override public void start() {
            // Status PENDING is set, then the first write is tried at once without waiting for select.
            status(AsyncStatus.PENDING);
            run();
        }

        @Override public void cancel() {
            if (selectOp != null) selectOp.cancel();
        }

        @Override public Executor executor() {
            return dispatcher.executor();
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////
        // compose the select operation with a write
        public void run() {
            // The select status is read on every pass, including the first direct call from start,
            // so a cancel during a wait completes as CANCELLED.
            if (selectOp.status() == AsyncStatus.CANCELLED) { complete(AsyncStatus.CANCELLED); }
            else {
                int bytesWritten = -1;

                try {
                    // Writes start at the buffer's position and advance it, so the remaining()
                    // check below sees what is still unwritten.
                    bytesWritten = socketChannel.write(buffer());
                }
                catch (IOException ex) {
                    log.fine("write() exception, completing as closed:\n" + ex);
                    complete(AsyncStatus.FINISHED);
                    return;
                }

                // A negative count is treated like an IOException, as closed (FINISHED).
                if (bytesWritten < 0) {
                    log.fine("write error " + bytesWritten);    
                    complete(AsyncStatus.FINISHED);
                } 
                else if (buffer().remaining() > 0) {
                // partial write - schedule another write
                    selectOp.start();
                }
                else {
                    // Example: for a 1000-byte buffer written as 600 and then 400, the second pass
                    // passes 400 here.
                    complete(bytesWritten); // and completely done 
                }
            }
        }
    }
}
