package async.channel;

import java.nio.ByteBuffer;

/*
 *
 * NOTE: None of these channels or operations handle multiple threads within the same execution context. That is,
 * there is no safe communication mechanism between threads running under the same executor.
 */

/**
 * A readable byte channel.
 * <br>
 */
public interface AsyncReadableByteChannel {

    /**
     * Returns a pending AsyncReadOp for this channel.
     *
     * @param completion A Runnable to call through the executor when the read operation completes.
     * @param dst A ByteBuffer that holds data and returns bytes read.
     * @return An AsyncReadOp that must be started by the caller.
     */
    public AsyncReadOp read(Runnable completion, ByteBuffer dst);
}
