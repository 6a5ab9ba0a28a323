// Stand-in for the outside library's node helpers; not the real class.
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public final class NodeUtils {
    /** Multi-valued property on a file's jcr:content that lists the ids of its reviews. */
    public static final String REVIEW_IDS_PROPERTY = "reviewIds";

    private NodeUtils() {
    }

    public static String getStringProperty(Node node, String name, String defaultValue) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getString() : defaultValue;
    }

    public static long getLongProperty(Node node, String name, long defaultValue) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getLong() : defaultValue;
    }

    /**
     * The review ids recorded on the file, or an empty array when it has none or cannot be read.
     */
    public static String[] getReviewIds(String path, Session session) {
        try {
            Node content = session.getNode(path).getNode("jcr:content");
            if (!content.hasProperty(REVIEW_IDS_PROPERTY)) {
                return new String[0];
            }
            Value[] values = content.getProperty(REVIEW_IDS_PROPERTY).getValues();
            String[] ids = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                ids[i] = values[i].getString();
            }
            return ids;
        } catch (RepositoryException e) {
            return new String[0];
        }
    }
}
