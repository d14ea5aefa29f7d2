package config.xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the direct child elements of a configuration element, matched by local name.
 */
public class XMLConfigurationUtils {

    /**
     * @return The one child element with this name, or null if there is none.
     * @throws XMLConfigurationException if there is more than one.
     */
    public static Element getUniqueElement(Element parent, String name) throws XMLConfigurationException {
        Element found = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())) {
                if (found != null)
                    throw new XMLConfigurationException("More than one <" + name + "> element", parent);
                found = (Element) node;
            }
        }
        return found;
    }

    /**
     * @return The trimmed text of the one child element with this name, or null if there is none.
     * @throws XMLConfigurationException if there is more than one.
     */
    public static String getUniqueElementText(Element parent, String name) throws XMLConfigurationException {
        Element element = getUniqueElement(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    /**
     * @return The trimmed texts of all child elements with this name, or null if there are none.
     */
    public static String[] getElementTexts(Element parent, String name) {
        ArrayList<String> texts = new ArrayList<String>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()))
                texts.add(node.getTextContent().trim());
        }
        return texts.isEmpty() ? null : texts.toArray(new String[0]);
    }
}
