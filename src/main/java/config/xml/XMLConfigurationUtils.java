/*
 * Reads configuration values from the direct children of one element, matched by local name, so
 * deeper descendants are never seen. Single-valued settings go through getUniqueElement, which
 * rejects duplicates. getElementTexts keeps every match in document order. All returned texts are
 * trimmed.
 */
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
        ArrayList<Element> elements = getElements(parent, name);
        // For example, two <threads> children under one parent fail here, and the message names
        // the parent's tag.
        if (elements.size() > 1)
            throw new XMLConfigurationException("More than one <" + name + "> element", parent);
        return elements.isEmpty() ? null : elements.get(0);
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
        ArrayList<Element> elements = getElements(parent, name);
        // When nothing matches, this returns null rather than an empty array, so callers must
        // check for null.
        if (elements.isEmpty())
            return null;
        String[] texts = new String[elements.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = elements.get(i).getTextContent().trim();
        return texts;
    }

    private static ArrayList<Element> getElements(Element parent, String name) {
        ArrayList<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // The type check skips text, comment and other non-element nodes; only an exact
            // local-name match is kept.
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()))
                elements.add((Element) node);
        }
        return elements;
    }
}
