package async.channel;

import async.AsyncOp;

/**
 * Represents a service that accepts connections. Can cancel.
 * <br>
 */
public abstract class AsyncListenOp extends AsyncOp {

    /**
     * The completion runs when listening ends, not once per connection. Each connection is
     * delivered through an operation created by accept().
     */
    public AsyncListenOp(Runnable completion) {
        super(completion);
    }

    /**
     * Starts a pending accept operation (which can cancel). The accept operation is used to
     * create a connection (accepting connections from one or more clients, depending on the
     * service).
     * @param completion A Runnable the executor calls back when a connection is accepted.
     * @return An AsyncAcceptOp representing this pending accept operation.
     */
    public abstract AsyncAcceptOp accept(Runnable completion);
}
