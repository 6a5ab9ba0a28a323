/*
 * Collects the versions that reviews of the given paths were opened on. Review ids from every path
 * are gathered into one set, and each review's metadata is loaded. Its VERSION_JSON string is
 * parsed as an array of objects, each with a path field holding a UUID and a version field holding
 * a version name. Each UUID is converted to a repository path, and the version is added to that
 * path's set.
 */
package com.adobe.guides.versionpurge.job;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.PathConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Constants;

@Component
@Service(ReviewVersionUsageInfoService.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Review Version Usage Info Service"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class ReviewVersionUsageInfoService {

    public Map<String, Set<String>> getVersionsUsedInReview(List<String> paths, Session session) throws JSONException {
        Map<String, Set<String>> result = new HashMap<>();
        PathConverter pc = PathConverter.getinstance(session);
        // The set means a review shared by several paths is read only once.
        Set<String> reviewIds = paths.stream().flatMap(path -> Arrays.stream(NodeUtils.getReviewIds(path, session))).collect(Collectors.toSet());

        ReviewDataManager reviewDataManager = new ReviewDataManager();
        State state = new State(session);
        for(String reviewId: reviewIds) {
            JSONObject metadata = reviewDataManager.getMetadata(reviewId, state);

            // JSONObject.getString throws JSONException when the key is absent, which ends the
            // whole lookup rather than skipping that review.
            String strVersionJSON = metadata.getString(UtilConstants.VERSION_JSON);

            JSONArray versionJSON = new JSONArray(strVersionJSON);
            for (int i = 0; i < versionJSON.length(); i++) {
                JSONObject versionObj = versionJSON.getJSONObject(i);
                String uuid = versionObj.getString("path");
                // The UUID is wrapped as a reference and passed through the PathConverter visitor;
                // the converted reference's string becomes the key, so keys may name paths outside
                // the given list.
                Reference reference = ReferenceFactory.getInstance().getReference(null, uuid);
                String path = ((Reference) reference.accept(pc)).getString();
                String version = versionObj.getString("version");
                Set<String> usedVersions = result.computeIfAbsent(path, k -> new HashSet<>());
                usedVersions.add(version);
            }
        }
        return result;
    }
}
