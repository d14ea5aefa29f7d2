package async.channel;

/**
 * Creates the clients of one class named in the configuration.
 * <br>
 */
public interface AsyncChannelClientFactory {

    /**
     * @return A new, unconfigured client.
     */
    public AsyncChannelClient newInstance();
}
