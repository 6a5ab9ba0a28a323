// Stand-in for the outside library's review store; not the real class. A review is the node
// /var/dxml/reviews/<reviewId>, and its single-valued properties are its metadata.
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDataManager {
    private static final String REVIEWS_PATH = "/var/dxml/reviews/";

    public JSONObject getMetadata(String reviewId, State state) {
        JSONObject metadata = new JSONObject();
        try {
            Node review = state.getSession().getNode(REVIEWS_PATH + reviewId);
            for (PropertyIterator it = review.getProperties(); it.hasNext(); ) {
                Property property = it.nextProperty();
                if (!property.isMultiple()) {
                    metadata.put(property.getName(), property.getString());
                }
            }
        } catch (RepositoryException e) {
            throw new JSONException("Unable to read review " + reviewId, e);
        }
        return metadata;
    }
}
