package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * Pending write operation. After the operation completes, information as written to the pending socket.
 * <br>
 */
public abstract class AsyncWriteOp extends AsyncOp {

    public AsyncWriteOp(Runnable completion, ByteBuffer src) {
        super(completion);
        // Keeps a reference to the caller's buffer; buffer() returns that same object.
        this.src=src;
    }

    /**
     * @return The buffer that holds the date to write to the wire.
     */
    public ByteBuffer buffer() {
        return src;
    }

    /**
     * @param src The buffer that holds the data to write to the wire.
     */
    public void buffer(ByteBuffer src) {
        // Replaces the source buffer. Later calls to buffer() return the new one.
        this.src=src;
    }

    protected ByteBuffer src;
}
