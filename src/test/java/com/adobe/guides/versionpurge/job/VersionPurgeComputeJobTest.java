/*
 * Calls the compute job's decision method directly on one file with eight versions, 1.0 to 1.7,
 * and checks the status and message given to each. Usage by baselines, translations and reviews is
 * passed in as maps, so each rule can be aimed at one version: 1.2, 1.3 and 1.4 in that order,
 * plus a label on 1.1.
 */
package com.adobe.guides.versionpurge.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.guides.versionpurge.HostFixture;
import com.adobe.guides.versionpurge.VersionPurgeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VersionPurgeComputeJobTest {
    private static final String PATH = "/content/docs/a.dita";

    private final VersionPurgeComputeJob computeJob = new VersionPurgeComputeJob();
    private HostFixture fixture;
    private VersionHistory history;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new HostFixture(Runnable::run);
        fixture.file(PATH, 8);
        history = fixture.session.getWorkspace().getVersionManager().getVersionHistory(PATH);
        // Labels 1.1 so the label rule keeps it.
        history.addVersionLabel("1.1", "approved", false);
    }

    @Test
    void eachRuleKeepsItsVersionsWithItsMessage() throws Exception {
        // maxAge 0 protects no version by age; minVersions 2 keeps 1.6 and 1.7, leaving 1.5 as the
        // only version to purge.
        List<String> decisions = decide(0, 2);

        // 1.5 is third counted from the newest, 1.7 being first.
        assertEquals(Arrays.asList(
                "1.0 RETAINED First version retained",
                "1.1 RETAINED Version has label",
                "1.2 RETAINED Version used in baseline",
                "1.3 RETAINED Version used in translation",
                "1.4 RETAINED Version used in review",
                "1.5 TO_PURGE Version Age: 0 days | 3rd last version",
                "1.6 RETAINED Version within the specified number of versions to retain",
                "1.7 RETAINED Version within the specified number of versions to retain"), decisions);
    }

    @Test
    void versionsWithinMaxAgeAreKept() throws Exception {
        // With maxAge 1 the just-made 1.5, index 5 in the list, is younger than a day and is kept.
        assertEquals("1.5 RETAINED Version within the specified timespan", decide(1, 2).get(5));
    }

    @Test
    void purgeMessageCountsFromTheNewestWithOrdinals() throws Exception {
        Version version = history.getVersion("1.0");
        // Positions and the ordinal each should give: 11, 12 and 13 take th, while 22 takes nd.
        Map<Integer, String> ordinals = Map.of(1, "1st", 2, "2nd", 3, "3rd", 4, "4th", 11, "11th", 12, "12th", 13, "13th", 22, "22nd");

        ordinals.forEach((position, ordinal) -> {
            try {
                assertEquals("Version Age: 0 days | " + ordinal + " last version", computeJob.getPurgeMessage(version, position));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private List<String> decide(long maxAge, long minVersions) throws Exception {
        // Argument order is baseline, translation, review maps, as the expected messages for 1.2,
        // 1.3 and 1.4 show.
        List<VersionPurgeInfo> infos = computeJob.computeVersionsForPath(PATH, fixture.session,
                usedVersion("1.2"), usedVersion("1.3"), usedVersion("1.4"), maxAge, minVersions);
        return infos.stream().map(info -> info.getVersionName() + " " + info.getStatus() + " " + info.getMessage())
                .collect(Collectors.toList());
    }

    private static Map<String, Set<String>> usedVersion(String version) {
        return Collections.singletonMap(PATH, new HashSet<>(Collections.singleton(version)));
    }
}
