package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Chainable client for creating connections.
 * <br>
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient {

    /**
     * Configures a layered connection client.
     * @param cfgNode A configuration for the layered channel client.
     * @param env An environment object to be passed into any classes for configuration.
     */
    public void initialize(Element cfgNode, Map<String, Object> env) throws XMLConfigurationException {
        // Cleared first so that a failed initialize leaves no earlier subclient or address behind.
        subClient = null;
        address=null;

        Element subclientEl = XMLConfigurationUtils.getUniqueElement(cfgNode, "subClient");
        if (subclientEl == null)
            throw new XMLConfigurationException("No subClient specified for client", cfgNode);

        // An absent id attribute reads as "" and is never looked up, so it ends in the
        // undefined-subClient error.
        String subclientId = subclientEl.getAttribute("id");
        if (!subclientId.equals(""))
            subClient = (AsyncChannelClient) env.get(subclientId);
        if (subClient == null)
            throw new XMLConfigurationException("Client uses undefined subClient id: " + subclientId, subclientEl);

        // Read from the client's own element, unlike the service's binding, which is read inside
        // subService.
        address=XMLConfigurationUtils.getUniqueElementText(cfgNode,"address");
    }

    public String getAddress() {
        return address;
    }

    public AsyncChannelClient getSubClient() {
        return subClient;
    }

    protected String address;
    protected AsyncChannelClient subClient;
}
