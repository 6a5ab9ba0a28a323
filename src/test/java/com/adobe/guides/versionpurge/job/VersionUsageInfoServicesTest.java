/*
 * Builds the repository forms that baselines, reviews and translations use to point at a file
 * version, then checks which version names each usage service reports per path. Baselines are
 * found through the map listed in the file's guidesParentMaps, reviews through the ids in
 * reviewIds, and translations through the jcr:content/translations node read by TranslationUtils.
 */
package com.adobe.guides.versionpurge.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.guides.versionpurge.HostFixture;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;

import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The three usage services over the stored forms of baselines, reviews and translations.
 */
class VersionUsageInfoServicesTest {
    private static final String PATH = "/content/docs/a.dita";

    private HostFixture fixture;
    private Node content;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new HostFixture(Runnable::run);
        content = fixture.file(PATH, 3).getNode("jcr:content");
    }

    @Test
    void indirectBaselineRefOverridesTheDirectOne() throws Exception {
        Node map = fixture.file("/content/docs/m.ditamap", 1);
        // Points the file at its parent map by the map's identifier.
        content.setProperty("guidesParentMaps", new String[]{map.getIdentifier()});
        Node baseline = JcrUtils.getOrCreateByPath(map.getPath() + "/jcr:content/metadata/baselines/b1", "nt:unstructured", fixture.session);
        addRef(baseline, "directRefs", "1.0");
        // The same path is referenced directly at 1.0 and indirectly at 1.2; only 1.2 is reported.
        addRef(baseline, "indirectRefs", "1.2");

        Map<String, Set<String>> used = new BaselineVersionUsageInfoService().getVersionsUsedInBaselines(List.of(PATH), fixture.session);

        assertEquals(Map.of(PATH, Set.of("1.2")), used);
    }

    @Test
    void reviewVersionsResolveFromUuidToPath() throws Exception {
        content.setProperty("reviewIds", new String[]{"r1"});
        Node review = JcrUtils.getOrCreateByPath("/var/dxml/reviews/r1", "nt:unstructured", fixture.session);
        // The review names the file node by identifier, not by path; the service must map it back
        // to the path.
        review.setProperty("versionJSON", "[{\"path\":\"" + content.getParent().getIdentifier() + "\",\"version\":\"1.1\"}]");
        fixture.session.save();

        Map<String, Set<String>> used = new ReviewVersionUsageInfoService().getVersionsUsedInReview(List.of(PATH), fixture.session);

        assertEquals(Map.of(PATH, Set.of("1.1")), used);
    }

    @Test
    void translationVersionsAreTheSourceVersionNames() throws Exception {
        Node translations = content.addNode("translations", "nt:unstructured");
        // Property name is the source version, value the translated one: fr maps 1.0 to 1.0, de
        // maps 1.2 to 1.0.
        translations.addNode("fr", "nt:unstructured").setProperty("1.0", "1.0");
        translations.addNode("de", "nt:unstructured").setProperty("1.2", "1.0");
        fixture.file("/content/docs/b.dita", 1);
        TranslationVersionUsageInfoService service = new TranslationVersionUsageInfoService();
        // The utilities are bound by hand, as the service needs them and nothing else binds them
        // in this test.
        service.bindTranslationUtils(new TranslationUtils());

        Map<String, Set<String>> used = service.getVersionsUsedInTranslation(Arrays.asList(PATH, "/content/docs/b.dita"), fixture.session);

        // The source version names 1.0 and 1.2 are reported, and b.dita, without translations,
        // still maps to an empty set.
        assertEquals(Map.of(PATH, new HashSet<>(Arrays.asList("1.0", "1.2")), "/content/docs/b.dita", Collections.emptySet()), used);
    }

    private static void addRef(Node baseline, String kind, String version) throws Exception {
        // Creates the directRefs or indirectRefs container once and adds one ref named r1 under
        // it; the two kinds sit under different parents, so the names do not clash.
        Node ref = JcrUtils.getOrAddNode(baseline, kind, "nt:unstructured").addNode("r1", "nt:unstructured");
        ref.setProperty("coPath", PATH);
        ref.setProperty("selectedVersion", version);
        // Saves everything pending in the session, including the guidesParentMaps set earlier.
        baseline.getSession().save();
    }
}
