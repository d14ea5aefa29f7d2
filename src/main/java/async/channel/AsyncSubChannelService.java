package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Abstract subchannel service which gets hooked to an streaming service.
 * Filters can be configured which perform the intermediate work.
 * 
 * <br>
 */
public abstract class AsyncSubChannelService extends AsyncChannelService {

    /**
     * Constructs an empty subchannel service.
     * @param completion The object to call through an executor when the service exits.
     */
    public AsyncSubChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Configures a layered service with another service provider.
     * Typically, this is some sort of virtual service that takes an actual
     * service and does work on its connections.
     * @param svcs A configured service that the subservice also applies to.
     */
    public void setSubService(AsyncChannelService svcs) { subService=svcs; }

    /**
     * Sets the binding address for this subservice.
     * This is the address on which the subservice listens.
     *
     * @param bindAddress The binding address for the service listener.
     */
    public void setSubBinding(String bindAddress) { subBinding=bindAddress; }

    /**
     * Returns the subservice.
     * @return The configured subservice.
     */
    public AsyncChannelService getSubService() {
        return subService;
    }

    /**
     * Returns the subservice's binding. This may not be the complete service's binding.
     * @return The subservice's configured binding. This can be null.
     */
    public String getSubBinding() {
        return subBinding;
    }

    /**
     * Configures a subchannel service.
     * @param cfgNode A configuration for the channel service.
     * @param env An environment object to be passed into any classes for configuration.
     */
    public void initialize(Element cfgNode, Map<String,Object> env) throws XMLConfigurationException {
        // Cleared first so that a failed initialize leaves no earlier subservice or binding
        // behind.
        subService=null;
        subBinding=null;

        Element subserviceEl = XMLConfigurationUtils.getUniqueElement(cfgNode, "subService");
        if (subserviceEl == null)
            throw new XMLConfigurationException("No subservice specified for service", cfgNode);

        // An absent id attribute reads as "" and leads to the undefined-subService error.
        String subserviceId = subserviceEl.getAttribute("id");
        if (!subserviceId.equals(""))
            subService = (AsyncChannelService) env.get(subserviceId);
        if (subService == null)
            throw new XMLConfigurationException("Service uses undefined subService id " + subserviceId, subserviceEl);

        // Read from inside the subService element, not from cfgNode. It may be null, per
        // getSubBinding.
        subBinding=XMLConfigurationUtils.getUniqueElementText(subserviceEl,"binding");
    }

    /**
     * Both stay null until initialize, setSubService or setSubBinding sets them.
     * AsyncConcurrentSubChannelService.start fails with ERROR while subService is null.
     */
    protected AsyncChannelService subService=null;
    protected String subBinding=null;
}
