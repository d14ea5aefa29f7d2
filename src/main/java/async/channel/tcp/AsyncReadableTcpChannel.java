/*
 * Reads from a connected SocketChannel, waiting on the dispatcher's read-readiness select only
 * when a read returns nothing. read builds a ReadOp and registers its select through init before
 * returning it. start tries an immediate read and completes with the byte count, or with FINISHED
 * on end of stream or an IOException; when nothing is available it starts the select instead. Once
 * the channel is readable the dispatcher calls run, which reads again and completes, or completes
 * with CANCELLED if the select was cancelled.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * TCP readable byte channel.
 * 
 */
class AsyncReadableTcpChannel implements AsyncReadableByteChannel
{
    private static final Logger log = Logger.getLogger(AsyncReadableByteChannel.class.getName());

    private AsyncDispatcher dispatcher;
    
    private SocketChannel socketChannel;
    
    
    /**
     * Construct TCP readable byte channel.
     * 
     * @param d the dispatcher used for select operations
     * @param ch a connected SocketChannel
     */
    AsyncReadableTcpChannel(AsyncDispatcher d, SocketChannel ch)
    {
        dispatcher = d;
        socketChannel = ch;
    }


    public AsyncDispatcher dispatcher()
    {
        return dispatcher;
    }

    public SocketChannel channel()
    {
        return socketChannel;
    }


    /**
     * init must come before start or run, since both rely on selectOp; the op is returned without
     * being started.
     */
    public AsyncReadOp read(Runnable runnable, ByteBuffer buffer)
    {
        ReadOp readOp = new ReadOp(runnable, buffer);

        readOp.init();

        return readOp;
    }

    private class ReadOp extends AsyncReadOp implements Runnable
    {
        private AsyncOp selectOp;

        ReadOp(Runnable runnable, ByteBuffer buffer)
        {
            super(runnable, buffer);
        }

        private void init()
        {
            selectOp = dispatcher.select(this, socketChannel, SelectionKey.OP_READ);
        }

        public void start()
        {
            status(AsyncStatus.PENDING);
            
            int bytesRead = -1;

            try {
                bytesRead = socketChannel.read(buffer());
                
            } catch (IOException e) {
                log.fine("read() exception, will complete as closed:\n" + e);
            }
            
            // End of stream and a failed read both complete with FINISHED.
            if (bytesRead < 0)
            {
                complete(AsyncStatus.FINISHED);
            }
            else if (bytesRead > 0)
            {
                complete(bytesRead);
            }
            else
            {
                // nothing available yet, wait for the channel to become readable
                selectOp.start();
            }
        }

        /**
         * Only the pending select can be cancelled; run completes the op with CANCELLED when the
         * select's status shows the cancellation.
         */
        public void cancel()
        {
            if (selectOp != null)
            {
                selectOp.cancel();
            }
        }

        /**
         * Completion callbacks run on the dispatcher's executor.
         */
        public Executor executor()
        {
            return dispatcher.executor();
        }

        // Dispatch context operations
        
        public void run()
        {
            // Covers a cancel that reached the select before the channel became readable.
            if (selectOp.status() == AsyncStatus.CANCELLED)
            {
                complete(AsyncStatus.CANCELLED);
            }
            else
            {
                int bytesRead = -1;
                
                try
                {
                    bytesRead = socketChannel.read(buffer());
                    
                }
                catch (IOException e)
                {
                    // socket closed etc
                    log.fine("read() exception, will complete as closed:\n" + e);
                }
                
                // Unlike start, a zero-byte read here completes with 0 instead of waiting again.
                if (bytesRead < 0)
                {
                    complete(AsyncStatus.FINISHED);
                }
                else
                {
                    complete(bytesRead);
                }
            }
        }
    }
}
