/*
 * Reports a configuration error whose message names the tag of the element concerned, when one is
 * given.
 */
package config.xml;

import org.w3c.dom.Element;

/**
 * A configuration error. The message names the element it concerns, so the user can find it.
 */
public class XMLConfigurationException extends Exception {

    /**
     * @param message What is wrong.
     * @param element The element the error concerns, or null.
     */
    public XMLConfigurationException(String message, Element element) {
        // For example, "Bad value" with a <route> element becomes "Bad value (element <route>)".
        super(element == null ? message : message + " (element <" + element.getTagName() + ">)");
    }
}
