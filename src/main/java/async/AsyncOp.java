package async;

import java.util.concurrent.Executor;

/*
 * None of the APIs specified are thread safe. All calls on a API object must be made from one
 * executor so that the state is correct.
 */

/**
 * Parent class for supporting the active pattern.
 * Includes callback functions
 */
public abstract class AsyncOp {

    /**
     * Constructs an ActiveOp
     *
     * @param completion A Runnable that the executor calls back when the service completes this operation.
     *
     * @see AsyncStatus
     */
    public AsyncOp(Runnable completion) {

        this.completion=completion;
    }

    /**
     * Creates an empty ActiveOp with a null completion routine.
     */
    public AsyncOp() {
    }

    /**
     * Starts an operation. 
     */
    public abstract void start();

    /**
     * Asks the service to attempt to cancel the operation. A cancel is not guaranteed.
     * After cancel has been called, the operation must still call the completion routine
     * @see AsyncStatus
     */
    public abstract void cancel();

    /**
     * Sets the final status of the operation. This method saves the status then invokes the completion routine.
     * @param status The final status of the operation.
     * @see AsyncStatus
     */
    public void complete(int status) {
        // The status is stored before the completion is scheduled, so the completion reads the
        // final value.
        this.status = status;
        // Checked only when assertions are enabled. Otherwise a null completion is passed straight
        // to the executor.
        assert completion!=null:"Completion not set for ActiveOp";
        // The completion runs through the operation's executor, not on the thread that called
        // complete.
        executor().execute(completion);
    }

    /**
     * @return The completion routine for this service operation
     */
    public Runnable completion() {
        return completion;
    }

    /**
     * Sets a completion routine for this service operation
     * @param completion A Runnable that the service will call through
     * its Executor upon completing the operation. 
     */
    public void completion(Runnable completion) {
        this.completion=completion;
    }

    /**
     * Returns the status of the operation. The return value must follow the AsyncStatus class.
     * @return The complete status of a finished operation.
     * @see AsyncStatus
     */
    public int status() {
        return status;
    }

    /**
     * Sets the status of the operation. 
     * @param status The completion routine should call this method.
     * @see AsyncStatus
     */
    public void status(int status) {
        this.status=status;
    }

    /**
     * The executor that runs this operation's completion in complete(int).
     */
    public abstract Executor executor();

    /**
     * Defaults to 0, which equals AsyncStatus.OK, until a status is set.
     */
    protected int status;
    protected Runnable completion=null;
}
