/*
 * Reports, for each given path, the version names recorded in its translation data, using the
 * TranslationUtils service that OSGi injects through the bind and unbind methods.
 */
package com.adobe.guides.versionpurge.job;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.translationentities.TranslationVersionMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;

@Component
@Service(TranslationVersionUsageInfoService.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Translation Version Usage Info Service"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class TranslationVersionUsageInfoService {
    @Reference
    private TranslationUtils translationUtils;

    // Every input path gets an entry, an empty set when it has no translation data; a repeated
    // path is recomputed and overwritten.
    public Map<String, Set<String>> getVersionsUsedInTranslation(List<String> paths, Session session) throws RepositoryException, ApplicationException {
        Map<String, Set<String>> result = new HashMap<>();
        for(String path : paths) {
            result.put(path, getVersionsUsedInTranslation(path, session));
        }
        return result;
    }


    // Only the inner maps' keys are kept; outer keys and the TranslationVersionMap values are
    // ignored, and keys repeated across inner maps collapse in the set. An empty Optional gives an
    // empty set.
    private Set<String> getVersionsUsedInTranslation(String path, Session session) throws RepositoryException, ApplicationException {
        Optional<Map<String, Map<String, TranslationVersionMap>>> translatedVersionMap = translationUtils.getTranslatedVersionMap(path, session);
        return translatedVersionMap.map(stringMapMap -> stringMapMap.values().stream()
                .flatMap(innerMap -> innerMap.keySet().stream())
                .collect(Collectors.toSet())).orElseGet(HashSet::new);
    }

    protected void bindTranslationUtils(TranslationUtils translationUtils) {
        this.translationUtils = translationUtils;
    }

    // Clearing only on a matching instance keeps a late unbind of a replaced service from nulling
    // its successor.
    protected void unbindTranslationUtils(TranslationUtils utils) {
        if (translationUtils == utils) {
            translationUtils = null;
        }
    }
}
