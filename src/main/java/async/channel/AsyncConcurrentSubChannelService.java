package async.channel;

import async.AsyncStatus;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Abstract subchannel service which can process concurrent channels of data on the
 * connection that it accepts. This service relies on a subservice to accept connections
 * and merely process subchannels on the accepted connection.
 * <br>
 */
public abstract class AsyncConcurrentSubChannelService extends AsyncSubChannelService implements Runnable {

    /**
     * Constructs an empty subchannel service
     * @param completion The object to call through an executor when the service exits.
     */
    public AsyncConcurrentSubChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Sequence: fail with ERROR if there is no subservice, listen on subBinding, start that
     * listener, then start a single accept operation. That accept operation restarts itself after
     * each connection. Passing this as the listen completion means the subservice ending ends this
     * service through run().
     */
    public final void start() {
        super.start();

        // subService is set by initialize or setSubService.
        if (subService==null) {
            complete(AsyncStatus.ERROR);
            return;
        }

        subListener=subService.listen(this,subBinding);
        if (subListener==null) {
            complete(AsyncStatus.NORESOURCE);
            return;
        }

        subListener.start();
        subAcceptOp=subListener.accept(new Runnable() {
            public void run() {
                onSubAcceptComplete();
            }
        });
        if (subAcceptOp==null) {
            complete(AsyncStatus.NORESOURCE);
            return;
        }

        subAcceptOp.start();
    }

    /**
     * Cancels the subchannel service by cancelling the sub listener.
     */
    public synchronized final void cancel() {
        // Only the sub listener is cancelled. This service completes later through run(), with the
        // sub listener's status. Before start there is nothing to cancel.
        if (subListener!=null)
            subListener.cancel();
    }

    /**
     * Returns the executor of the sub listener.
     */
    public final Executor executor() {
        // Every operation of this service uses the sub listener's executor, so this is valid only
        // after start() has set subListener.
        return subListener.executor();
    }

    /**
     * One accept operation is reused. CANCELLED drops it without restarting. NORESOURCE ends the
     * whole service and cancels the sub listener. Any other negative status restarts it. A
     * non-negative status hands the channel to the subclass and then restarts.
     */
    private synchronized void onSubAcceptComplete() {
        int status=subAcceptOp.status();
        if (status==AsyncStatus.CANCELLED) {
            subAcceptOp=null;
            return;
        }

        if (status==AsyncStatus.NORESOURCE) {
            log.fine("Accept failed due to no resource");
            subListener.cancel();
            complete(status);
            return;
        }

        if (status<0) {
            log.fine("Accept failed: "+AsyncStatus.toString(status)+". Restarting.");
            subAcceptOp.start();
            return;
        }

        // A channel the subclass refuses is closed here. A close failure is only logged.
        if (!subChannelAccepted(subAcceptOp.result())) {
            try {
                subAcceptOp.result().close();
            } catch (IOException e) {
                log.finer(""+e);
            }
        }
        subAcceptOp.start();
    }

    /**
     * The lowest level listen method.
     * The implementer may create their own subclass of ListenOp to store information for listening.
     * @param listener The detailed information for listening.
     * @return true if it's a positive listen. If this returns false, the listener completes with an error.
     */
    protected abstract boolean startListener(ListenOp listener);

    /**
     * Handles a channel accepted by the subservice.
     * @param accepted The accepted channel.
     * @return false to have the accepted channel closed.
     */
    protected abstract boolean subChannelAccepted(AsyncChannel accepted);

    /**
     * The lowest level cancel method.
     * @param listener The detailed information for listening to cancel().
     * @return true if a listen is pending.
     */
    protected abstract boolean cancelListener(ListenOp listener);

    /**
     * Completion of the sub listener; this service ends with the same status, unless it has
     * already ended.
     */
    public synchronized void run() {
        if (started())
            complete(subListener.status());
    }

    private AsyncListenOp subListener=null;
    private AsyncAcceptOp subAcceptOp=null;

    protected final static Logger log=Logger.getLogger(AsyncConcurrentSubChannelService.class.getName());

    /**
     * Connects channels produced by the subclass with accept operations. Callers waiting for a
     * channel sit in acceptors, and channels waiting for a caller sit in pending, each in FIFO
     * order.
     */
    public class ListenOp extends AsyncListenOp {

        public ListenOp(Runnable completion, String binding) {
            super(completion);
            this.binding=binding;
        }

        /**
         * The local binding address. For example, a binding address might be port number.
         * @return The address.
         */
        public String binding() {
            return binding;
        }

        /**
         * Invoke this when you have a channel to "offer" to accept callers.
         * Hands the channel to a waiting accept operation or queues it if none is waiting.
         * @param channel The channel accepted
         * @param properties The properties collected for the channel. This is implied by the type of channel created.
         * @return True if the accept was successful.
         */
        public final synchronized boolean pendingAccepted(AsyncChannel channel, Vector<String[]> properties) {
            // Always returns true: the channel is either delivered now or queued.
            PendingAccept pendingAccept=new PendingAccept(channel, properties);

            // The oldest waiting accept gets the channel directly. Otherwise the channel waits in
            // pending for the next AcceptOp.start().
            AcceptOp acceptor=acceptors.poll();
            if (acceptor!=null) {
                acceptor.complete(pendingAccept);
                return true;
            }

            pending.add(pendingAccept);
            return true;
        }

        public AsyncAcceptOp accept(Runnable completion) {
            // The new operation is not registered until its start() is called.
            return new AcceptOp(completion);
        }

        public final void start() {
            // A false result from startListener completes the listener with ERROR.
            if (!startListener(this))
                complete(AsyncStatus.ERROR);
        }

        public final void cancel() {
            // Completes with CANCELLED only when cancelListener reports a listen was pending.
            if (cancelListener(this))
                complete(AsyncStatus.CANCELLED);
        }

        public final Executor executor() {
            return AsyncConcurrentSubChannelService.this.executor();
        }

        private ConcurrentLinkedQueue<AcceptOp> acceptors=new ConcurrentLinkedQueue<AcceptOp>();
        private ConcurrentLinkedQueue<PendingAccept> pending=new ConcurrentLinkedQueue<PendingAccept>();
        private String binding;

        class PendingAccept {
            AsyncChannel channel;
            Vector<String[]> properties;

            PendingAccept(AsyncChannel channel, Vector<String[]> properties) {
                this.channel=channel;
                this.properties=properties;
            }
        }

        class AcceptOp extends AsyncAcceptOp {

            AcceptOp(Runnable completion) {
                super(completion);
            }

            /**
             * A null list is ignored. Entries are appended to any already collected.
             */
            void addProperties(Vector<String[]> properties) {
                if (properties==null)
                    return;
                this.properties.addAll(properties);
            }

            public final void complete(PendingAccept accept) {
                accepted=accept.channel;
                addProperties(accept.properties);
                complete(AsyncStatus.OK);
            }

            public final void start() {
                // Takes the oldest queued channel. If none is queued, the operation waits in
                // acceptors until pendingAccepted delivers one. Both hold the listener's lock, so a
                // channel cannot be queued while this operation is being queued.
                synchronized (ListenOp.this) {
                    PendingAccept accept=pending.poll();
                    if (accept==null) {
                        acceptors.add(this);
                        return;
                    }
                    complete(accept);
                }
            }

            public final void cancel() {
                // Only an operation still waiting can be cancelled. Once a channel has been handed
                // to it, remove fails and no second completion occurs.
                if (acceptors.remove(this))
                    complete(AsyncStatus.CANCELLED);
            }

            public final Executor executor() {
                return ListenOp.this.executor();
            }
        }
    }
}
