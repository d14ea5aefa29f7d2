package config.xml;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An object configured from its XML element.
 */
public interface XMLConfiguredObject {

    /**
     * @param element The object's configuration element.
     * @param env Objects shared across the configuration, such as "_dispatcher" and the ids read so far.
     */
    public void initialize(Element element, Map<String, Object> env) throws XMLConfigurationException;
}
