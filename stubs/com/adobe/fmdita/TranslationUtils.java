// Stand-in for the outside library's translation service; not the real class. A file's
// translations are the child nodes of its jcr:content/translations, one per translation, and each
// of their properties outside the jcr namespace maps a source version name (the property's name)
// to the translated version (its value).
package com.adobe.fmdita;

import com.adobe.fmdita.translationentities.TranslationVersionMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class TranslationUtils {
    /**
     * For each translation of the file, the map from source version name to its entry; empty when
     * the file has no translations.
     */
    public Optional<Map<String, Map<String, TranslationVersionMap>>> getTranslatedVersionMap(String path, Session session) throws RepositoryException {
        String translationsPath = path + "/jcr:content/translations";
        if (!session.nodeExists(translationsPath)) {
            return Optional.empty();
        }
        Map<String, Map<String, TranslationVersionMap>> result = new HashMap<>();
        for (NodeIterator it = session.getNode(translationsPath).getNodes(); it.hasNext(); ) {
            Node translation = it.nextNode();
            Map<String, TranslationVersionMap> versions = new HashMap<>();
            for (PropertyIterator properties = translation.getProperties(); properties.hasNext(); ) {
                Property property = properties.nextProperty();
                if (!property.getName().startsWith("jcr:")) {
                    versions.put(property.getName(), new TranslationVersionMap(property.getString()));
                }
            }
            result.put(translation.getName(), versions);
        }
        return Optional.of(result);
    }
}
