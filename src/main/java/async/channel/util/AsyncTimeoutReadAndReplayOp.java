/*
 * Reads until parsing succeeds or the timeout fires, then keeps a copy of every byte read in an
 * AsyncInsertChannel wrapped around the original channel.
 */
package async.channel.util;

import async.channel.AsyncChannel;
import async.dispatch.AsyncDispatcher;

import java.nio.ByteBuffer;

public abstract class AsyncTimeoutReadAndReplayOp extends AsyncTimeoutReadOp {
    protected AsyncChannel replayChannel = null;

    public AsyncTimeoutReadAndReplayOp(Runnable callback, AsyncDispatcher dispatcher, long timeout, AsyncChannel channel) {
        super(callback, dispatcher, timeout, channel);
    }

    public AsyncChannel getReplayChannel() {
        return replayChannel;
    }

    @Override
    public void complete(int status) {
        // The duplicate leaves the read buffer untouched, and flip makes the replay range run from
        // 0 to the bytes read so far, for example a limit of 37 after reading 37 bytes.
        ByteBuffer replayBuffer = this.readOp.buffer().duplicate();
        replayBuffer.flip();

        // The replay channel is built for every status, including TIMEDOUT, before the callback
        // runs through super.complete.
        replayChannel = new AsyncInsertChannel(executor(), channel, replayBuffer);
        super.complete(status);
    }
}
