/*
 * Keeps a JSON list of VersionPurgeInfo records for each document in a BTree rooted at the
 * repository node /var/dxml/versionpurge/purgeinfo. UuidUtils turns a document path into a
 * reference, fixKey turns that reference into a storage key, and Gson writes or reads the list
 * under that key. resetStore removes and recreates the root node, which empties every entry. The
 * node must exist before the get and set calls, because both fail when it is missing.
 */
package com.adobe.guides.versionpurge;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.UuidUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

@Component
@Service(VersionPurgeDataManager.class)
@Properties({
        @Property(name = "service.description", value = "Version Purge Data Manager"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class VersionPurgeDataManager {
    // One instance is reused across calls; Gson instances are thread-safe.
    private final Gson gson;

    public VersionPurgeDataManager() {
        gson = new Gson();
    }

    public List<VersionPurgeInfo> getVersionPurgeInfo(String path, Session session) throws RepositoryException, ApplicationException {
        BTree bTree = getBtree(session);
        javax.jcr.Property prop;

        String reference = UuidUtils.getUUIDWithExtension(path, session);

        String fixedPath = fixKey(reference);
        prop = bTree.getProperty(fixedPath);

        // The anonymous TypeToken subclass keeps the generic type List<VersionPurgeInfo>, which
        // erasure would lose, so Gson builds VersionPurgeInfo elements.
        List<VersionPurgeInfo> purgeInfo = gson.fromJson(prop.getString(), new TypeToken<List<VersionPurgeInfo>>() {}.getType());
        return purgeInfo;
    }

    public void setVersionPurgeInfo(String path, List<VersionPurgeInfo> purgeInfo, Session session) throws RepositoryException, ApplicationException {
        BTree bTree = getBtree(session);
        String reference = UuidUtils.getUUIDWithExtension(path, session);

        String fixedPath = fixKey(reference);

        if (fixedPath == null) {
            return;
        }

        // The whole list is stored as a single JSON string value, and this method does not save
        // the session itself.
        bTree.addProperty(fixedPath, session.getValueFactory().createValue(gson.toJson(purgeInfo)));
    }

    public void resetStore(Session session) throws RepositoryException {
        try {
            // Removing and re-adding empties the whole store at once. A failed remove, such as
            // when the node is absent, is ignored so the reset still recreates it. Both changes
            // are saved together below.
            session.getNode("/var/dxml/versionpurge/purgeinfo").remove();
        } catch (RepositoryException ignored) {
            //ignored
        }

        JcrUtils.getOrAddNode(session.getNode("/var/dxml/versionpurge"), "purgeinfo", "nt:unstructured");
        session.save();
    }

    private BTree getBtree(Session session) throws RepositoryException {
        // Each call wraps the node in a new BTree, and session.getNode throws
        // PathNotFoundException when the node is absent.
        return new BTree(session.getNode("/var/dxml/versionpurge/purgeinfo"));
    }

    private String fixKey(String key) {
        if (Environment.isUUID()) {
            return key;
        } else {
            // Slashes become underscores before the remaining illegal JCR name characters are
            // escaped, so the key is one node-name-safe string; for example "/a/b.dita" becomes
            // "_a_b.dita".
            return Text.escapeIllegalJcrChars(key.replaceAll("/", "_"));
        }
    }
}
