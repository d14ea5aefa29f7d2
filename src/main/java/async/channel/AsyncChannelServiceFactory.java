package async.channel;

/**
 * Creates the services of one class named in the configuration.
 * <br>
 */
public interface AsyncChannelServiceFactory {

    /**
     * @param completion The object to call through an executor when the service ends.
     * @return A new, unconfigured service.
     */
    public AsyncChannelService newInstance(Runnable completion);
}
