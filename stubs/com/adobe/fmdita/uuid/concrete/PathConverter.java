// Stand-in for the outside library's reference converter; not the real class.
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class PathConverter {
    private final Session session;

    private PathConverter(Session session) {
        this.session = session;
    }

    public static PathConverter getinstance(Session session) {
        return new PathConverter(session);
    }

    /**
     * A reference to the path of the node whose identifier the given reference holds; the
     * reference itself when no node has that identifier.
     */
    public Reference convert(Reference reference) {
        try {
            String path = UuidUtils.getPathFromUUID(reference.getString(), session);
            return path == null ? reference : new Reference(path);
        } catch (RepositoryException e) {
            return reference;
        }
    }
}
