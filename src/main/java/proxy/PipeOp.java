package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/*
 * Data transfer operation. Copies up to 8K at a time between a
 * AsyncReadableByteChannel and a AsyncWritableByteChannel.
 */
public class PipeOp extends AsyncOp {
    private static final int BUFFER_SIZE = 8192;

    private static final Logger log = Logger.getLogger(PipeOp.class.getName());

    private Executor executor;

    private ByteBuffer transfer;

    private AsyncReadableByteChannel in;
    private AsyncWritableByteChannel out;
    private AsyncReadOp readOp;
    private AsyncWriteOp writeOp;
    private boolean isClosePending;

    public PipeOp(Executor executor, Runnable completion,
            final AsyncReadableByteChannel in,
            final AsyncWritableByteChannel out) {

        super(completion);
        this.executor = executor;
        this.in = in;
        this.out = out;

        // One buffer serves both ops. Reads fill it, flip() readies it for the write, and
        // compact() returns it to filling.
        transfer = ByteBuffer.allocate(BUFFER_SIZE);

        isClosePending = false;

        // Both ops are created once and restarted for every chunk. They are rebuilt only after an
        // EXPIRED status.
        createReadOp();
        createWriteOp();
    }

    @Override
    protected void finalize() {
    }

    private void createReadOp() {
        readOp = in.read(new Runnable() {
            public void run() {
                readComplete();
            }
        }, transfer);
    }

    private void createWriteOp() {
        writeOp = out.write(new Runnable() {
            public void run() {
                writeComplete();
            }
        }, transfer);
    }

    /**
     * A FINISHED status ends the pipe with status OK, so the owner sees it as a normal end. Other
     * negative statuses are passed on as the pipe's result.
     */
    private final void readComplete() {
        if (readOp.status() >= 0) {
            assert transfer.position() > 0 : "Read incomplete!";
            transfer.flip();
            restart(writeOp);
        } else if (readOp.status() == AsyncStatus.FINISHED) {
            // This pipe is done -- notify completion.
            complete(AsyncStatus.OK);
        } else if (readOp.status() == AsyncStatus.EXPIRED) {
            // Recreate the operation and retry.
            createReadOp();
            readOp.start();
        } else {
            // Report error to completion.
            complete(readOp.status());
        }
    }

    private final void writeComplete() {
        if (writeOp.status() >= 0) {
            assert transfer.remaining() == 0 : "Write incomplete!";
            // The write drained everything, so compact() leaves the position at 0, the same as
            // clear().
            transfer.compact();
            restart(readOp);
        } else if (writeOp.status() == AsyncStatus.FINISHED) {
            // This pipe is done -- notify completion.
            complete(AsyncStatus.OK);
        } else if (writeOp.status() == AsyncStatus.EXPIRED) {
            // Recreate the operation and retry.
            createWriteOp();
            writeOp.start();
        } else {
            // Report error to completion.
            complete(writeOp.status());
        }
    }

    @Override
    public final void start() {
        // In fill mode a position above 0 means unsent bytes remain, so start() resumes with the
        // write.
        if (transfer.position() > 0)
            writeOp.start();
        else
            readOp.start();
    }

    /**
     * Starts the next op of the transfer, or ends the pipe if cancel() came while the last op was
     * finishing and so found nothing to cancel. Both hold the pipe's lock, so a cancel either sees
     * the op started or is seen here.
     */
    private synchronized void restart(AsyncOp op) {
        if (isClosePending)
            complete(AsyncStatus.CANCELLED);
        else
            op.start();
    }

    @Override
    public final synchronized void cancel() {
        isClosePending = true;
        readOp.cancel();
        writeOp.cancel();
    }

    @Override
    public final Executor executor() {
        return executor;
    }
}
