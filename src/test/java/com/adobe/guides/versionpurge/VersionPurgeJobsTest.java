/*
 * Drives each operation of the purge servlet as an HTTP client would and checks both the answers
 * and what ends up in the repository. Most tests let jobs run on a thread pool and poll for the
 * target state. The ones that need an exact interleaving of requests and job runs use a queue
 * executor and run each queued job by hand. Job state is also forced by writing the state or jobId
 * property of /var/dxml/versionpurge directly, which the servlet reads back.
 */
package com.adobe.guides.versionpurge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import host.VersionPurgeHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each job as an admin runs it: through the servlets, with the jobs on background threads.
 */
class VersionPurgeJobsTest {
    /**
     * maxAge 0 keeps no version for its age, so only the other rules protect versions.
     */
    private static final String START = "operation=start&path=/content/docs&minVersions=0&maxAge=0";

    private HostFixture fixture;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new HostFixture(Executors.newCachedThreadPool());
        fixture.file("/content/docs/a.dita", 3);
        fixture.file("/content/docs/sub/b.dita", 2);
        // A folder with no versionable file, which the count of computed paths leaves out.
        fixture.session.getNode("/content/docs").addNode("images", "nt:folder");
        fixture.session.save();
    }

    @Test
    void statusIsForAdminsOnly() throws Exception {
        assertEquals("INIT", fixture.status().get("state").getAsString());

        UserManager userManager = ((JackrabbitSession) fixture.session).getUserManager();
        userManager.createUser("bob", "bob");
        ((Group) userManager.getAuthorizable("administrators")).addMember(userManager.createUser("eve", "eve"));
        fixture.session.save();
        MockSlingHttpServletResponse response = fixture.call("bob", "GET", VersionPurgeHost.PURGE_PATH, "");
        assertEquals(403, response.getStatus());
        // A well-formed start is still refused with 403 for a non-admin.
        assertEquals(403, fixture.call("bob", "POST", VersionPurgeHost.PURGE_PATH, START).getStatus());
        assertEquals(200, fixture.call("eve", "GET", VersionPurgeHost.PURGE_PATH, "").getStatus());
        assertEquals(200, fixture.call("eve", "POST", VersionPurgeHost.PURGE_PATH, START).getStatus());
    }

    @Test
    void startComputesEveryVersionableFile() throws Exception {
        fixture.post(START);

        JsonObject status = fixture.awaitState("READY_FOR_PURGE");
        // Only the two versionable files are counted.
        assertEquals(2, status.get("totalCount").getAsLong());
        // minVersions 0 is taken as 1, so the newest version is kept.
        assertEquals("1.0 RETAINED, 1.1 TO_PURGE, 1.2 RETAINED", stored("/content/docs/a.dita"));
        // With two versions, the first and the newest are both kept, leaving nothing to purge.
        assertEquals("1.0 RETAINED, 1.1 RETAINED", stored("/content/docs/sub/b.dita"));
    }

    @Test
    void acceptPurgesTheMarkedVersions() throws Exception {
        fixture.post(START);
        fixture.awaitState("READY_FOR_PURGE");
        fixture.post("operation=accept");

        // purgedCount counts paths gone through, not versions removed: only a.dita loses a version
        // here, yet the count is 2.
        assertEquals(2, fixture.awaitState("PURGING_COMPLETED").get("purgedCount").getAsLong());
        VersionHistory history = fixture.session.getWorkspace().getVersionManager().getVersionHistory("/content/docs/a.dita");
        // The root version stays, and 1.1 is the one removed.
        assertEquals(Arrays.asList("jcr:rootVersion", "1.0", "1.2"), versionNames(history));
        assertEquals("1.0 RETAINED, 1.1 PURGED, 1.2 RETAINED", stored("/content/docs/a.dita"));
    }

    @Test
    void acceptGoesOnPastAFileDeletedSinceTheCompute() throws Exception {
        // A third file, so the purge has other paths to handle besides the removed one.
        fixture.file("/content/docs/c.dita", 3);
        fixture.post(START);
        fixture.awaitState("READY_FOR_PURGE");
        // The stored plan for a.dita outlives the file.
        fixture.session.getNode("/content/docs/a.dita").remove();
        fixture.session.save();

        fixture.post("operation=accept");

        // The failed path still counts: a, b and c make 3.
        assertEquals(3, fixture.awaitState("PURGING_COMPLETED").get("purgedCount").getAsLong());
        // The failure is recorded on the version that was to go, while the other files are still
        // purged.
        assertEquals("1.0 RETAINED, 1.1 PURGE_FAILED, 1.2 RETAINED", stored("/content/docs/a.dita"));
        assertEquals("1.0 RETAINED, 1.1 PURGED, 1.2 RETAINED", stored("/content/docs/c.dita"));
    }

    @Test
    void abortWhilePurgingWritesTheReport() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Queued jobs run only when the test runs them, so the order of requests and job runs is
        // fixed.
        fixture = new HostFixture(queued::add);
        fixture.file("/content/docs/a.dita", 3);
        fixture.post(START);
        // Runs the compute job, which brings the state to READY_FOR_PURGE so accept is allowed.
        queued.remove(0).run();
        fixture.post("operation=accept");
        // accept moves the state itself, before the purge job has run.
        assertEquals("PURGE_IN_PROGRESS", fixture.status().get("state").getAsString());
        // Location of the report written by the compute job.
        String computeReport = fixture.call("admin", "GET", VersionPurgeHost.REPORT_PATH, "").getHeader("Location");

        fixture.post("operation=abort");

        assertEquals("PURGING_ABORTED", fixture.status().get("state").getAsString());
        String abortReport = fixture.call("admin", "GET", VersionPurgeHost.REPORT_PATH, "").getHeader("Location");
        assertTrue(abortReport.startsWith("/var/dxml/versionpurge/VersionPurgeReport_"));
        // Abort writes its own report rather than pointing at the compute one.
        assertNotEquals(computeReport, abortReport);
        // The purge job, started only now, finds itself stopped.
        queued.remove(0).run();
        assertEquals("PURGING_ABORTED", fixture.status().get("state").getAsString());
        // Nothing was purged and the plan is left as computed.
        assertEquals("1.0 RETAINED, 1.1 TO_PURGE, 1.2 RETAINED", stored("/content/docs/a.dita"));
    }

    @Test
    void resetDropsTheStoredPurgeData() throws Exception {
        fixture.post(START);
        fixture.awaitState("READY_FOR_PURGE");

        // Each path is a property of purgeinfo whose name is the path with slashes turned into
        // underscores.
        assertTrue(fixture.session.getNode("/var/dxml/versionpurge/purgeinfo").hasProperty("_content_docs_a.dita"));

        fixture.post("operation=reset");

        JsonObject status = fixture.status();
        assertEquals("INIT", status.get("state").getAsString());
        assertEquals(0, status.get("totalCount").getAsLong());
        // Drops the session's cached view so it sees what the servlet's resolver saved.
        fixture.session.refresh(false);
        assertFalse(fixture.session.getNode("/var/dxml/versionpurge/purgeinfo").hasProperty("_content_docs_a.dita"));
    }

    @Test
    void reportRedirectsToTheNewestCsv() throws Exception {
        assertEquals(404, fixture.call("admin", "GET", VersionPurgeHost.REPORT_PATH, "").getStatus());
        fixture.post(START);
        fixture.awaitState("READY_FOR_PURGE");

        MockSlingHttpServletResponse response = fixture.call("admin", "GET", VersionPurgeHost.REPORT_PATH, "");

        assertEquals(302, response.getStatus());
        fixture.session.refresh(false);
        Node report = fixture.session.getNode(response.getHeader("Location"));
        String csv = IOUtils.toString(report.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
        // Rows end with CRLF; split drops the trailing empty string, so lines holds only real
        // rows.
        List<String> lines = Arrays.asList(csv.split("\r\n"));
        assertEquals("Selected path,/content/docs", lines.get(0));
        // Six summary lines precede the column header.
        assertEquals("Path,Version,Status,Message", lines.get(6));
        // Five rows after the header: three versions of a.dita and two of b.dita.
        assertEquals(5, lines.size() - 7);
        // 1.1 is the second newest of a.dita's three versions; its age is 0 days as it was made
        // moments ago.
        assertTrue(lines.contains("/content/docs/a.dita,1.1,TO_PURGE,Version Age: 0 days | 2nd last version"));
    }

    @ParameterizedTest
    @CsvSource({
            "INIT, abort, Cannot abort from init state",
            "INIT, accept, Cannot accept from init state",
            "INIT, reset, Cannot reset from init state",
            "COMPUTE_IN_PROGRESS, abort, Cannot abort from compute in progress state",
            "COMPUTE_IN_PROGRESS, accept, Cannot accept task from compute in progress state",
            "COMPUTE_IN_PROGRESS, start, Cannot start from compute in progress state",
            "READY_FOR_PURGE, abort, Cannot abort from ready to purge state",
            "READY_FOR_PURGE, start, 'Cannot start compute from ready to purge state, reset first'",
            "PURGE_IN_PROGRESS, accept, Purging already in progress",
            "PURGE_IN_PROGRESS, start, 'Cannot start compute from in progress state, abort first'",
            "PURGE_IN_PROGRESS, reset, 'Cannot reset from in progress state, abort first'",
            "PURGING_COMPLETED, abort, Task already completed",
            "PURGING_COMPLETED, accept, Cannot accept from completed state",
            "PURGING_COMPLETED, start, 'Cannot start compute from completed state, reset first'",
            "PURGING_ABORTED, abort, Task already aborted",
            "PURGING_ABORTED, accept, Cannot accept from aborted state",
            "PURGING_ABORTED, start, Cannot start compute from aborted state",
            "INIT, bogus, 'Invalid operation: bogus'"
    })
    void refusedOperationsAnswer400(String state, String operation, String message) throws Exception {
        // Forces the state the servlet reads, without running any job.
        fixture.session.getNode("/var/dxml/versionpurge").setProperty("state", state);
        fixture.session.save();

        // All operations get the same valid parameters, so each refusal comes from the state
        // alone, or from the operation name in the last row.
        MockSlingHttpServletResponse response = fixture.post("operation=" + operation + "&path=/content/docs&minVersions=1&maxAge=0");

        assertEquals(400, response.getStatus());
        // Checks the exact message in the JSON body and prints the body on failure.
        assertTrue(response.getOutputAsString().contains("\"message\":\"" + message + "\""), response.getOutputAsString());
    }

    @Test
    void startWithoutMaxAgeAnswers400() throws Exception {
        MockSlingHttpServletResponse response = fixture.post("operation=start&path=/content/docs&minVersions=1");

        assertEquals(400, response.getStatus());
        // The refused start left the state unchanged.
        assertEquals("INIT", fixture.status().get("state").getAsString());
    }

    @Test
    void abortKeepsPurgingWhenTheJobCannotBeStopped() throws Exception {
        // No job id is stored, so looking the job up to stop it fails.
        fixture.session.getNode("/var/dxml/versionpurge").setProperty("state", "PURGE_IN_PROGRESS");
        fixture.session.save();

        // abort still answers 200 even though the job could not be stopped.
        assertEquals(200, fixture.post("operation=abort").getStatus());

        // The state stays as it was rather than moving to PURGING_ABORTED.
        assertEquals("PURGE_IN_PROGRESS", fixture.status().get("state").getAsString());
    }

    @Test
    void resetWhileComputingStopsTheComputeJob() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        fixture = new HostFixture(queued::add);
        fixture.file("/content/docs/a.dita", 3);
        fixture.post(START);
        // reset is allowed while computing and arrives before the compute job starts.
        fixture.post("operation=reset");

        // Running the compute job after the reset must change nothing.
        queued.remove(0).run();

        assertEquals("INIT", fixture.status().get("state").getAsString());
        assertFalse(fixture.session.getNode("/var/dxml/versionpurge/purgeinfo").hasProperty("_content_docs_a.dita"));
    }

    @Test
    void aJobWhoseIdCannotBeStoredIsStopped() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        fixture = new HostFixture(queued::add);
        fixture.file("/content/docs/a.dita", 3);
        Node store = fixture.session.getNode("/var/dxml/versionpurge");
        // A single id cannot be written over a multi-valued property.
        store.setProperty("jobId", new String[] {"none"});
        fixture.session.save();
        fixture.post(START);
        // The compute job, whose id could not be stored, does nothing, so the state stays
        // COMPUTE_IN_PROGRESS.
        queued.remove(0).run();
        assertEquals("COMPUTE_IN_PROGRESS", fixture.status().get("state").getAsString());

        // Reset from COMPUTE_IN_PROGRESS, then remove the multi-valued jobId so the next start can
        // store its id.
        fixture.post("operation=reset");
        store.getProperty("jobId").remove();
        fixture.session.save();
        fixture.post(START);
        // This compute runs with its id stored, so the plan for a.dita is written.
        queued.remove(0).run();
        // A single-valued property cannot be set to multiple values in place, so it is removed
        // first.
        store.getProperty("jobId").remove();
        store.setProperty("jobId", new String[] {"none"});
        fixture.session.save();
        fixture.post("operation=accept");
        queued.remove(0).run();
        // The purge job, unable to store its id, is stopped; the state ends READY_FOR_PURGE and no
        // version is purged.
        assertEquals("READY_FOR_PURGE", fixture.status().get("state").getAsString());
        assertEquals("1.0 RETAINED, 1.1 TO_PURGE, 1.2 RETAINED", stored("/content/docs/a.dita"));
    }

    private String stored(String path) throws Exception {
        // Refreshes so the admin session sees what the jobs saved.
        fixture.session.refresh(false);
        // Reads through the data manager, the same store the jobs write, and renders each version
        // as name and status.
        return new VersionPurgeDataManager().getVersionPurgeInfo(path, fixture.session).stream()
                .map(info -> info.getVersionName() + " " + info.getStatus()).collect(Collectors.joining(", "));
    }

    private static List<String> versionNames(VersionHistory history) throws Exception {
        List<String> names = new ArrayList<>();
        // getAllVersions includes jcr:rootVersion, which the accept test expects at the head of
        // the list.
        for (VersionIterator it = history.getAllVersions(); it.hasNext(); ) {
            names.add(it.nextVersion().getName());
        }
        return names;
    }
}
