/*
 * Declares a two-sided connection whose input and output channels are obtained separately but
 * closed together.
 */
package async.channel;

import java.io.IOException;

/**
 * A connection with a readable and a writable side.
 * <br>
 */
public interface AsyncChannel {

    public boolean isOpen();

    /**
     * Closes both sides of the channel.
     */
    public void close() throws IOException;

    public AsyncReadableByteChannel input();

    public AsyncWritableByteChannel output();
}
