package async.channel;

import config.xml.XMLConfiguredObject;

/**
 * Represents a client which creates connections.
 * <br>
 */
public abstract class AsyncChannelClient implements XMLConfiguredObject {

    /**
     * Opens a connect operation to the specified address.
     *
     * @param completion The object to call through an executor when the connect operation completes.
     * @param address The specified address string. This uses a client-specific format.
     *                See the javadocs for the implementation of the service for format details.
     * @return An active operation representing the pending connect.
     */
    public abstract AsyncConnectOp connect(Runnable completion, String address);
}
