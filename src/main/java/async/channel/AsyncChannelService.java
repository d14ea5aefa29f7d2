package async.channel;

import async.AsyncUptimeOp;

import config.xml.XMLConfiguredObject;

/**
 * Active client for listening for connections.
 * <br>
 */
public abstract class AsyncChannelService extends AsyncUptimeOp implements XMLConfiguredObject {

    /**
     * Constructs an empty channel service
     * @param completion The object to call through an executor when the service ends.
     *                   Normally, a service should keep running PERPETUALLY.
     */
    public AsyncChannelService(Runnable completion) {
        // start() records the start time and complete() clears it, so getUptime() and started()
        // report the service only while it is running.
        super(completion);
    }

    /**
     * Opens a listening service (which can cancel).
     * @param completion A Runnable the executor calls back with when the service ends.
     * @param bindAddress The binding address.
     * @return An AsyncListenOp representing the pending listening service.
     */
    public abstract AsyncListenOp listen(Runnable completion, String bindAddress);
}
