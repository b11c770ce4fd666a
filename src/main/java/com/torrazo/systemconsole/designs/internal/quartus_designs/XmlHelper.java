package com.torrazo.systemconsole.designs.internal.quartus_designs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class XmlHelper {
    /**
     * The elements reached from parent by following child elements with the given names, in
     * document order. For example ("file_info", "file") gives every file element of every
     * file_info child.
     */
    static List<Element> getChildElements(Node parent, String... names) {
        List<Element> level = new ArrayList<Element>();
        List<Node> from = Collections.singletonList(parent);
        for (String name : names) {
            List<Element> next = new ArrayList<Element>();
            for (Node n : from) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
                        next.add((Element) c);
                    }
                }
            }
            level = next;
            from = new ArrayList<Node>(next);
        }
        return level;
    }
}
