/*
 * Reads and writes the persisted status of the version purge at the fixed JCR node
 * /var/dxml/versionpurge. State and counters are plain node properties, and the list of paths to
 * purge is stored as a JSON array inside a binary property. The job id and the request parameters
 * sit beside them on the same node. Every setter saves the whole session right after writing, so
 * any other pending changes in that session are persisted too. The node must already exist,
 * because each method looks it up with getNode, which throws PathNotFoundException when the path
 * is missing.
 */
package com.adobe.guides.versionpurge.state;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;

@Component
@Service(value = VersionPurgeStatusRepository.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Version Purge Status Repository"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")
})
public class VersionPurgeStatusRepository {
    // Property names on the status node; the request is spread over requestPath, minVersions and
    // maxAge rather than stored as one value.
    private static final String STATE_PROPERTY = "state";
    private static final String PURGED_COUNT_PROPERTY = "purgedCount";
    private static final String TOTAL_COUNT_PROPERTY = "totalCount";
    private static final String PATHS_PROPERTY = "paths";
    private static final String JOB_ID_PROPERTY = "jobId";
    private static final String REQUEST_PATH_PROPERTY = "requestPath";
    private static final String MIN_VERSIONS_PROPERTY = "minVersions";
    private static final String MAX_AGE_PROPERTY = "maxAge";

    // Built once in the constructor and reused both for serialising and for parsing the paths
    // list.
    private final Gson gson;

    public VersionPurgeStatusRepository() {
        gson = new Gson();
    }

    // Builds a status from the node, passing INIT and 0 as the defaults for absent properties. The
    // stored state string must match an enum constant name exactly, or valueOf throws
    // IllegalArgumentException. The request is attached only when all three of its properties can
    // be read.
    public VersionPurgeStatus getVersionPurgeStatus(Session session) throws RepositoryException {
        Node node = session.getNode("/var/dxml/versionpurge");
        String state = NodeUtils.getStringProperty(node, STATE_PROPERTY, "INIT");
        long purgedCount = NodeUtils.getLongProperty(node, PURGED_COUNT_PROPERTY, 0L);
        long totalCount = NodeUtils.getLongProperty(node, TOTAL_COUNT_PROPERTY, 0L);
        Optional<VersionPurgeRequestDto> versionPurgeRequestDto = getVersionPurgeRequestDto(node);
        VersionPurgeStatus status = new VersionPurgeStatus(VersionPurgeStateEnum.valueOf(state), purgedCount, totalCount);
        versionPurgeRequestDto.ifPresent(status::setRequest);
        return status;
    }

    // Writes only the state and the two counters. The request carried by the status is not stored
    // here; it is persisted through setVersionPurgeRequestDto.
    public void setVersionPurgeStatus(Session session, VersionPurgeStatus status) throws RepositoryException {
        Node node = session.getNode("/var/dxml/versionpurge");
        node.setProperty(STATE_PROPERTY, status.getState().toString());
        node.setProperty(PURGED_COUNT_PROPERTY, status.getPurgedCount());
        node.setProperty(TOTAL_COUNT_PROPERTY, status.getTotalCount());
        session.save();
    }

    // Reads the paths binary as text and parses it as a JSON string array, so stored text
    // ["/content/a","/content/b"] yields a two-element list. A missing paths property makes
    // getProperty throw.
    public List<String> getPurgePaths(Session session) throws RepositoryException {
        InputStream is = session.getNode("/var/dxml/versionpurge").getProperty(PATHS_PROPERTY).getBinary().getStream();
        String purgePathsStr = XUtils.convertStreamToString(is);
        return gson.fromJson(purgePathsStr, new TypeToken<List<String>>() {
        }.getType());
    }

    // Serialises the list to JSON, encodes it as UTF-8 and stores it as a binary, the format
    // getPurgePaths reads back.
    public void setPurgePathsProperty(List<String> paths, Session session) throws RepositoryException {
        String purgePathsStr = gson.toJson(paths);
        ValueFactory factory = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(purgePathsStr.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);
        session.getNode("/var/dxml/versionpurge").setProperty(PATHS_PROPERTY, binary);
        session.save();
    }

    public String getJobId(Session session) throws RepositoryException {
        Node node = session.getNode("/var/dxml/versionpurge");
        return node.getProperty(JOB_ID_PROPERTY).getString();
    }

    public void setJobId(Session session, String jobId) throws RepositoryException {
        Node node = session.getNode("/var/dxml/versionpurge");
        node.setProperty(JOB_ID_PROPERTY, jobId);
        session.save();
    }

    public void setVersionPurgeRequestDto(Session session, VersionPurgeRequestDto versionPurgeRequestDto) throws RepositoryException {
        Node node = session.getNode("/var/dxml/versionpurge");
        node.setProperty(REQUEST_PATH_PROPERTY, versionPurgeRequestDto.getPath());
        node.setProperty(MIN_VERSIONS_PROPERTY, versionPurgeRequestDto.getMinVersions());
        node.setProperty(MAX_AGE_PROPERTY, versionPurgeRequestDto.getMaxAge());
        session.save();
    }

    // Returns empty when any of the three request properties cannot be read. A missing property
    // raises PathNotFoundException, a RepositoryException subtype, so a partly written request is
    // treated the same as no request.
    private Optional<VersionPurgeRequestDto> getVersionPurgeRequestDto(Node node) {
        try {
            String path = node.getProperty(REQUEST_PATH_PROPERTY).getString();
            long minVersions = node.getProperty(MIN_VERSIONS_PROPERTY).getLong();
            long maxAge = node.getProperty(MAX_AGE_PROPERTY).getLong();
            return Optional.of(new VersionPurgeRequestDto(path, minVersions, maxAge));
        } catch (RepositoryException e) {
            return Optional.empty();
        }
    }

}
