package no.valbefen.profeten.usagereports;

import java.util.function.Consumer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small helpers for walking a DOM tree.
 */
class Xml {

    static void forEachNode(NodeList nodeList, Consumer<Node> f) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            f.accept(nodeList.item(i));
        }
    }

    /**
     * Calls f for each direct child element with the given name, in document order.
     */
    static void forEachChildNode(Node node, String name, Consumer<Node> f) {
        forEachNode(node.getChildNodes(), child -> {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                f.accept(child);
            }
        });
    }

    /**
     * The attribute's value, or null when the node has no such attribute.
     */
    static String getNodeAttribute(Node node, String name) {
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }
}
