package async.channel;

import async.AsyncOp;

/**
 * Represents a pending (outgoing client) connection.
 * After the operation completes, the accepted connection is available for writing.
 * <br>
 */
public abstract class AsyncConnectOp extends AsyncOp {

    public AsyncConnectOp(Runnable completion) {
        super(completion);
    }

    /**
     * @return The connection which was connected.
     */
    public AsyncChannel result() {
        return connected;
    }

    /**
     * Stays null until a subclass sets it; result() returns whatever is stored here.
     */
    protected AsyncChannel connected;
}
