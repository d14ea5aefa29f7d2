package async.channel;

import java.io.IOException;

/**
 * Abstract subchannel for building a straight through channel.
 * By itself, this isn't particularly useful. This channel wraps another channel and contains
 * references to the next subchannel for input and output.
 * To create a filter, you must create your own subclass of AsyncChannel.
 * <br>
 */
public class AsyncSubChannel implements AsyncChannel {

    /**
     * Constructs a subchannel with predefined input and output channels. This does not implement AsyncChannelService.
     * Instead, it is expected that you will extend this class to implement a specialized type of channel.
     *
     * @param subchnl The wrapped channel that all calls are passed to.
     */
    public AsyncSubChannel(AsyncChannel subchnl) {
        // Every method forwards to this channel, so a null subchnl fails on first use. Closing
        // this wrapper closes the wrapped channel.
        this.subChannel=subchnl;
    }

    public boolean isOpen() {
        return subChannel.isOpen();
    }

    public void close() throws IOException {
        subChannel.close();
    }

    /**
     * The wrapped streams are returned unchanged. Data passes through untouched unless a subclass
     * overrides input() or output().
     */
    public AsyncReadableByteChannel input() {
        return subChannel.input();
    }

    public AsyncWritableByteChannel output() {
        return subChannel.output();
    }

    protected AsyncChannel subChannel;
}
