// Stand-in for the outside library's key/value store; not the real class. It keeps every entry as
// a property of the node it is given, and leaves saving to the caller.
package com.adobe.fmdita.postprocess;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public class BTree {
    private final Node node;

    public BTree(Node node) {
        this.node = node;
    }

    /**
     * Throws PathNotFoundException when no entry has this key.
     */
    public Property getProperty(String key) throws RepositoryException {
        return node.getProperty(key);
    }

    public void addProperty(String key, Value value) throws RepositoryException {
        node.setProperty(key, value);
    }
}
