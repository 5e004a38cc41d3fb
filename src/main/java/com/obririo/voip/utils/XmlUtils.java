package com.obririo.voip.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the backend's and the XMPP server's XML. Element names are matched without
 * their namespace prefix, and only direct children are looked at.
 */
public final class XmlUtils {
    private XmlUtils() {
    }

    /**
     * Parses the whole text and returns its document (root) element.
     */
    public static Element parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * The tag name without any "prefix:".
     */
    public static String getElementName(Element element) {
        String name = element.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * The first direct child element with that name, or null. Text nodes are skipped.
     */
    public static Element getChildElement(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(getElementName((Element) node))) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Text of the element reached by a '/'-separated path of child names, "" for an empty one,
     * or null when a step is missing.
     */
    public static String stringValueFromPath(Element element, String path) {
        for (String name : path.split("/")) {
            element = getChildElement(element, name);
            if (element == null) return null;
        }
        return element.getTextContent();
    }

    /**
     * Puts name -> text for every direct child element; a repeated name keeps the last value.
     */
    public static void loadStringValuesFromNodes(Element parent, Map<String, String> values) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                values.put(getElementName((Element) node), node.getTextContent());
            }
        }
    }

    /**
     * Texts of the direct children with that name, in document order.
     */
    public static List<String> extractStringArray(Element parent, String name) {
        List<String> result = new ArrayList<String>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(getElementName((Element) node))) {
                result.add(node.getTextContent());
            }
        }
        return result;
    }
}
