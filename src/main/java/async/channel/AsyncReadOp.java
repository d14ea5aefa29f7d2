package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * Pending read operation. After the operation completes, information has been read from the pending socket.
 * <br>
 */
public abstract class AsyncReadOp extends AsyncOp {

    public AsyncReadOp(Runnable completion, ByteBuffer dst) {
        super(completion);
        // Keeps a reference to the caller's buffer, so data read lands in that same object.
        this.dst=dst;
    }

    /**
     * @return The buffer that holds the read data. After the operation completes, the buffer holds information for reading.
     */
    public ByteBuffer buffer() {
        return dst;
    }

    /**
     * Replaces the target buffer. Later calls to buffer() return the new one.
     */
    public void buffer(ByteBuffer dst) {
        this.dst=dst;
    }

    protected ByteBuffer dst;
}
