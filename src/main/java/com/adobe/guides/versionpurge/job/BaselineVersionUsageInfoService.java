/*
 * Finds which versions of content are pinned by baselines of the maps that reference it.
 * getVersionsUsedInBaselines runs three steps in order. First, getParentMaps turns each path's
 * guidesParentMaps UUIDs into map paths. Next, getBaselines loads every child of each map's
 * baselines node as a Baseline. Last, getAllUsedVersionsFromBaselines merges the direct and
 * indirect references of those baselines into one map from referenced path to selected version
 * names. Every baseline of a parent map is read, not only those touching the given paths.
 */
package com.adobe.guides.versionpurge.job;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;

@Component
@Service(BaselineVersionUsageInfoService.class)
@Properties({
        @org.apache.felix.scr.annotations.Property(name = Constants.SERVICE_DESCRIPTION,
                value = "Baseline Version Usage Info Service"),
        @org.apache.felix.scr.annotations.Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class BaselineVersionUsageInfoService {


    // The returned keys are the coPath of every baseline reference, so they can name paths outside
    // the given list; callers look up their own paths in it. Repository failures propagate to the
    // caller.
    public Map<String, Set<String>> getVersionsUsedInBaselines(List<String> paths, Session session) throws RepositoryException {
        Set<String> parentMaps = getParentMaps(paths, session);

        List<Baseline> baselines = new ArrayList<>();

        for(String mapPath : parentMaps) {
            baselines.addAll(getBaselines(mapPath, session));
        }

        return getAllUsedVersionsFromBaselines(baselines);
    }

    // A missing path or missing jcr:content child makes getNode throw, which ends the whole
    // lookup. The set collapses a map shared by several paths into one entry, and UUIDs that
    // resolve to null are dropped.
    private Set<String> getParentMaps(List<String> paths, Session session) throws RepositoryException {
        Set<String> result = new HashSet<>();

        for (String path: paths) {
            Node node = session.getNode(path).getNode("jcr:content");
            if (node.hasProperty("guidesParentMaps")) {
                Value[] values = node.getProperty("guidesParentMaps").getValues();
                for (Value value : values) {
                    String uuid = value.getString();
                    String parentMapPath = UuidUtils.getPathFromUUID(uuid, session);
                    if (parentMapPath != null) {
                        result.add(UuidUtils.getPathFromUUID(uuid, session));
                    }
                }
            }
        }
        return result;
    }

    private List<Baseline> getBaselines(String sourcePath, Session session) throws RepositoryException {
        List<Baseline> baselines = new ArrayList();
        // Concatenation followed by separatorsToUnix keeps the result a slash-separated repository
        // path on any platform.
        String baselinesNodePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, "jcr:content/metadata/baselines/"));

        // A map with no baselines node contributes an empty list.
        if (session.nodeExists(baselinesNodePath)) {
            Node baselinesNode = session.getNode(baselinesNodePath);
            NodeIterator iterator = baselinesNode.getNodes();
            while (iterator.hasNext()) {

                Node baselineNode = iterator.nextNode();

                Baseline baseline = Baseline.getFromNode(baselineNode, session);
                baselines.add(baseline);
            }
        }

        return baselines;
    }

    // Sets accumulate across baselines, so different versions of one path pinned by different
    // baselines are all kept: 1.2 from one baseline and 1.5 from another give {path: {1.2, 1.5}}.
    private Map<String, Set<String>> getAllUsedVersionsFromBaselines(List<Baseline> baselines) {
        Map<String, Set<String>> disallowedVersions = new HashMap<>();
        for(Baseline baseline : baselines) {
            Map<String, String> usedVersionsFromBaseline = getUsedVersionsFromBaseline(baseline);
            usedVersionsFromBaseline.forEach((key, value) -> {
                Set<String> versions = new HashSet<>();
                if (disallowedVersions.containsKey(key)) {
                    versions = disallowedVersions.get(key);
                }
                versions.add(value);
                disallowedVersions.put(key, versions);
            });
        }
        return disallowedVersions;
    }

    // Indirect references are written after direct ones, so when one baseline lists a path both
    // ways the indirect selectedVersion replaces the direct one; each baseline yields at most one
    // version per path.
    private Map<String, String> getUsedVersionsFromBaseline(Baseline baseline) {
        Map<String, String> result = new HashMap<>();
        for(BaselineRef directRef : baseline.directRefs) {
            result.put(directRef.coPath, directRef.selectedVersion);
        }

        for(BaselineRef indirectRef : baseline.indirectRefs) {
            result.put(indirectRef.coPath, indirectRef.selectedVersion);
        }
        return result;
    }
}
