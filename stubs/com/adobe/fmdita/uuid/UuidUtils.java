// Stand-in for the outside library's reference helpers; not the real class.
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.Environment;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

public final class UuidUtils {
    private UuidUtils() {
    }

    /**
     * In path mode the path itself; in UUID mode the node's identifier followed by the file's
     * extension, e.g. "1234-abcd.dita".
     */
    public static String getUUIDWithExtension(String path, Session session) throws RepositoryException {
        if (!Environment.isUUID()) {
            return path;
        }
        String extension = FilenameUtils.getExtension(path);
        String identifier = session.getNode(path).getIdentifier();
        return extension.isEmpty() ? identifier : identifier + "." + extension;
    }

    /**
     * The path of the node with this identifier, or null when there is none.
     */
    public static String getPathFromUUID(String uuid, Session session) throws RepositoryException {
        try {
            return session.getNodeByIdentifier(uuid).getPath();
        } catch (ItemNotFoundException e) {
            return null;
        }
    }
}
