package async.channel;

import java.nio.ByteBuffer;

/**
 * A writeable byte channel.
 * <br>
 */
public interface AsyncWritableByteChannel {

    /**
     * Returns a pending AsyncWriteOp for this channel.
     *
     * @param completion A Runnable to call through the executor when the write operation completes.
     * @param src A ByteBuffer that holds data to send.
     * @return An AsyncWriteOp that must be started by the caller.
     */
    public AsyncWriteOp write(Runnable completion, ByteBuffer src);
}
