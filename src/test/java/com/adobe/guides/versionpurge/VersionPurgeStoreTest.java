/*
 * Checks two pieces outside the jobs: how the reporting service turns per-path decisions into CSV
 * rows, and how the data manager names, writes and reads back the JSON property for a path.
 */
package com.adobe.guides.versionpurge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.guides.versionpurge.state.VersionPurgeRequestDto;
import com.adobe.guides.versionpurge.state.VersionPurgeStateEnum;
import com.adobe.guides.versionpurge.state.VersionPurgeStatus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The report's rows and the data manager's keys.
 */
class VersionPurgeStoreTest {
    @Test
    void reportMarksEmptyPathsAndMissingMessages() {
        VersionPurgeStatus status = new VersionPurgeStatus(VersionPurgeStateEnum.READY_FOR_PURGE, 0, 2);
        status.setRequest(new VersionPurgeRequestDto("/content", 1, 0));
        Map<String, List<VersionPurgeInfo>> reportMap = new LinkedHashMap<>();
        // A path with no versions still gets one row, with placeholders for version and message.
        reportMap.put("/content/a.dita", Collections.emptyList());
        // A null message is written as N/A.
        reportMap.put("/content/b.dita", List.of(new VersionPurgeInfo("1.0", VersionPurgeInfo.Status.RETAINED, null)));

        String csv = new VersionPurgeReportingService().getCsvString(reportMap, status);

        // The CRLFs on both sides make each check match a whole row.
        assertTrue(csv.contains("\r\n/content/a.dita,No Versions,RETAINED,No Versions Found\r\n"), csv);
        assertTrue(csv.contains("\r\n/content/b.dita,1.0,RETAINED,N/A\r\n"), csv);
    }

    @Test
    void pathKeyIsEscapedAndReadsBack() throws Exception {
        // Jobs run inline; only the repository is needed here.
        HostFixture fixture = new HostFixture(Runnable::run);
        VersionPurgeDataManager dataManager = new VersionPurgeDataManager();
        List<VersionPurgeInfo> infos = List.of(new VersionPurgeInfo("1.1", VersionPurgeInfo.Status.TO_PURGE, "old"));

        // The colon shows the escaping of characters other than slashes.
        dataManager.setVersionPurgeInfo("/a/b:c", infos, fixture.session);

        // Slashes become underscores and the colon is percent-encoded.
        assertTrue(fixture.session.getNode("/var/dxml/versionpurge/purgeinfo").hasProperty("_a_b%3Ac"));
        VersionPurgeInfo read = dataManager.getVersionPurgeInfo("/a/b:c", fixture.session).get(0);
        // Name, status and message all survive the write and read.
        assertEquals("1.1 TO_PURGE old", read.getVersionName() + " " + read.getStatus() + " " + read.getMessage());
    }
}
