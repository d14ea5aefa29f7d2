package async.channel;

import async.AsyncOp;

import java.util.Vector;

/**
 * Represents an incoming client connection.
 * After the operation completes, the accepted connection is available for writing.
 * <br>
 */
public abstract class AsyncAcceptOp extends AsyncOp {

    public AsyncAcceptOp(Runnable completion) {
        super(completion);
    }

    /**
     * @return The connection which was accepted.
     */
    public AsyncChannel result() {
        return accepted;
    }

    /**
     * @return The properties collected for the channel. This is implied by the type of channel created.
     */
    public Vector<String[]> getProperties() {
        return properties;
    }

    /**
     * Null until the operation completes successfully.
     */
    protected AsyncChannel accepted;
    /**
     * Starts empty rather than null, so callers can iterate or append without a null check.
     */
    protected Vector<String[]> properties = new Vector<String[]>();
}
