/*
 * Runs as a Sling job on the guides/versionpurge/compute topic and decides which versions to keep
 * or mark for purging for every versionable node under a root path. process logs in as the service
 * user, collects and records the versionable paths, and builds the baseline, translation and
 * review usage maps once for all of them. It then runs computeVersionsForPath on each path and
 * saves the per-version verdicts through the data manager. After all paths it generates the report
 * and sets READY_FOR_PURGE; repository, JSON or application errors set PURGING_ABORTED, and a stop
 * request cancels the run between paths.
 */
package com.adobe.guides.versionpurge.job;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.traversers.FolderTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.visitors.PathVisitor;
import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeInfo;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;
import com.adobe.guides.versionpurge.state.VersionPurgeContext;
import com.adobe.guides.versionpurge.state.VersionPurgeStateEnum;
import com.adobe.guides.versionpurge.state.VersionPurgeStatus;
import com.adobe.guides.versionpurge.state.VersionPurgeStatusRepository;
import com.google.common.annotations.VisibleForTesting;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(JobExecutor.class)
@Property(name = JobConsumer.PROPERTY_TOPICS, value = "guides/versionpurge/compute")
public class VersionPurgeComputeJob implements JobExecutor {
    private final Logger log = LoggerFactory.getLogger(VersionPurgeComputeJob.class);

    /**
     * Job property keys: path is the root to scan, maxAge a number of days, and minVersions a
     * count of newest versions to keep.
     */
    private static final String PATH_PARAM = "path";
    private static final String MAX_AGE_PARAM = "maxAge";
    private static final String MIN_VERSIONS_PARAM = "minVersions";

    @Reference
    private BaselineVersionUsageInfoService baselineVersionUsageInfoService;

    @Reference
    private TranslationVersionUsageInfoService translationVersionUsageInfoService;

    @Reference
    private ReviewVersionUsageInfoService reviewVersionUsageInfoService;

    @Reference
    private VersionPurgeDataManager versionPurgeDataManager;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private VersionPurgeStatusRepository versionPurgeStatusRepository;

    @Reference
    private VersionPurgeReportingService versionPurgeReportingService;

    /**
     * Holds the shared purge status that this job moves to READY_FOR_PURGE or PURGING_ABORTED.
     */
    @Reference
    private VersionPurgeContext context;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext jobExecutionContext) {

        // The resolver is closed when the block exits on every return path; a session that cannot
        // be adapted throws NullPointerException, which no catch here handles.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            Session session = Objects.requireNonNull(resolver.adaptTo(Session.class));

            try {
                String parentPath = job.getProperty(PATH_PARAM, String.class);
                // Both numeric properties are unboxed, so a job missing either one throws
                // NullPointerException before any status is set.
                long maxAge = job.getProperty(MAX_AGE_PARAM, Long.class);
                long minVersions = job.getProperty(MIN_VERSIONS_PARAM, Long.class);

                // Clamping to 1 guarantees the count rule always keeps the newest version; 0 and
                // -5 both become 1.
                if (minVersions < 1) {
                    minVersions = 1;
                }

                List<String> paths = getPurgePaths(parentPath, session);
                // getPurgePaths keeps only versionable descendants, so the root itself is added
                // here when it is versionable too.
                if (isVersionable(parentPath, session)) {
                    paths.add(parentPath);
                }
                // The full path list is recorded before the per-path work begins.
                versionPurgeStatusRepository.setPurgePathsProperty(paths, session);

                // Each usage map is built once for all paths, so the per-version checks become map
                // lookups instead of repeated repository reads.
                Map<String, Set<String>> baselineVersionUsageMap = baselineVersionUsageInfoService.getVersionsUsedInBaselines(paths, session);
                Map<String, Set<String>> translationVersionUsageMap = translationVersionUsageInfoService.getVersionsUsedInTranslation(paths, session);
                Map<String, Set<String>> reviewVersionUsageMap = reviewVersionUsageInfoService.getVersionsUsedInReview(paths, session);

                for (String path : paths) {
                    // A reset stops the job and has already set INIT; nothing has been saved yet, so
                    // the job ends without its results and without setting a state.
                    if (jobExecutionContext.isStopped()) {
                        return jobExecutionContext.result().cancelled();
                    }
                    List<VersionPurgeInfo> versionPurgeInfoList = computeVersionsForPath(path, session, baselineVersionUsageMap, translationVersionUsageMap, reviewVersionUsageMap, maxAge, minVersions);
                    // Each path's verdicts are saved as soon as they are computed, one path at a
                    // time.
                    versionPurgeDataManager.setVersionPurgeInfo(path, versionPurgeInfoList, session);
                }
                versionPurgeReportingService.generateAndSaveReport(session);
                // The status carries 0 and the number of paths; an empty path list still reaches
                // READY_FOR_PURGE.
                context.setStatus(new VersionPurgeStatus(VersionPurgeStateEnum.READY_FOR_PURGE, 0L, paths.size()), session);

                return jobExecutionContext.result().succeeded();
            } catch (RepositoryException | JSONException | ApplicationException e) {
                // Any failure after login marks the run PURGING_ABORTED with zero counts.
                context.setStatus(new VersionPurgeStatus(VersionPurgeStateEnum.PURGING_ABORTED, 0L, 0L), session);
                log.error("Purge compute job failed", e);
                return jobExecutionContext.result().failed();
            }
        } catch (LoginException e) {
            log.error("Purge compute job failed", e);
            return jobExecutionContext.result().failed();
        }
    }

    /**
     * Builds one verdict per version of the path, excluding jcr:rootVersion. Versions are sorted
     * oldest first by creation date, and a date that cannot be read counts as equal. The checks
     * run in order and the first match wins, so the message names only the first reason a version
     * is kept; a version matching none is TO_PURGE. Example with 10 versions and minVersions 3:
     * index 0 is kept as the first version, indexes 7 to 9 by the count rule (i >= 10 - 3), and
     * indexes 1 to 6 fall through to the age, label and usage checks.
     */
    @VisibleForTesting
    List<VersionPurgeInfo> computeVersionsForPath(String path, Session session,
                                                  Map<String, Set<String>> baselineVersionUsageMap,
                                                  Map<String, Set<String>> translationVersionUsageMap,
                                                  Map<String, Set<String>> reviewVersionUsageMap, long maxAge,
                                                  long minVersions) throws RepositoryException {
        List<VersionPurgeInfo> result = new ArrayList<>();
        VersionManager versionManager = session.getWorkspace().getVersionManager();
        VersionHistory history = versionManager.getVersionHistory(path);

        VersionIterator versionIterator = history.getAllVersions();
        List<Version> versions = new ArrayList<>();
        while (versionIterator.hasNext()) {
            Version version = versionIterator.nextVersion();
            if (!version.getName().equals("jcr:rootVersion")) {
                versions.add(version);
            }
        }
        versions.sort((o1, o2) -> {
            try {
                return o1.getCreated().compareTo(o2.getCreated());
            } catch (RepositoryException e) {
                return 0;
            }
        });

        for (int i = 0; i < versions.size(); i++) {
            Version version = versions.get(i);
            VersionPurgeInfo.Status status;
            String message;
            if (i == 0) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "First version retained";
            } else if (i >= versions.size() - minVersions) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "Version within the specified number of versions to retain";
            } else if (version.getCreated().after(getMaxAgeLimit((int) maxAge))) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "Version within the specified timespan";
            } else if (version.getContainingHistory().getVersionLabels(version).length > 0) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "Version has label";
            } else if ((baselineVersionUsageMap.containsKey(path) && baselineVersionUsageMap.get(path).contains(version.getName()))) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "Version used in baseline";
            } else if ((translationVersionUsageMap.containsKey(path) && translationVersionUsageMap.get(path).contains(version.getName()))) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "Version used in translation";
            } else if (reviewVersionUsageMap.containsKey(path) && reviewVersionUsageMap.get(path).contains(version.getName())) {
                status = VersionPurgeInfo.Status.RETAINED;
                message = "Version used in review";
            } else {
                status = VersionPurgeInfo.Status.TO_PURGE;
                // versions.size() - i counts from the newest: in a list of 10, index 2 is the 8th
                // last version and index 9 the 1st.
                message = getPurgeMessage(version, versions.size() - i);
            }

            VersionPurgeInfo versionPurgeInfo = new VersionPurgeInfo(version.getName(), status, message);
            result.add(versionPurgeInfo);
        }

        return result;
    }

    /**
     * Age is whole days between creation and now, truncated; a version created 45.5 days ago gives
     * "Version Age: 45 days | 8th last version" when passed 8.
     */
    @VisibleForTesting
    String getPurgeMessage(Version version, int i) throws RepositoryException {
        Calendar currentDate = Calendar.getInstance();
        long days = ChronoUnit.DAYS.between(version.getCreated().toInstant(), currentDate.toInstant());
        return String.format("Version Age: %d days | %s last version", days, getOrdinal(i));
    }

    /**
     * The suffix comes from the last digit unless the last two digits are 11 to 13: 1 gives 1st,
     * 22 gives 22nd, 13 gives 13th and 112 gives 112th. Callers pass values of 1 or more, so the
     * index is never negative.
     */
    private String getOrdinal(int i) {
        String[] suffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + suffixes[i % 10];
        }
    }

    /**
     * A non-positive maxAge leaves the limit at the current moment.
     */
    private Calendar getMaxAgeLimit(int maxAge) {
        Calendar limit = Calendar.getInstance();
        if (maxAge > 0) {
            limit.add(Calendar.DAY_OF_YEAR, -maxAge);
        }
        return limit;
    }

    /**
     * The FolderTraverser feeds the paths under the root to a PathVisitor, whose result object
     * holds them under the key paths; only versionable ones are kept. Any exception, including a
     * missing or wrongly typed paths entry, is logged and yields an empty list, so the job
     * continues with at most the root.
     */
    private List<String> getPurgePaths(String parentPath, Session session) {
        Traverser traverser = new FolderTraverser(Collections.singletonList(parentPath), session);
        PathVisitor pathVisitor = new PathVisitor();
        try {
            traverser.traverse(pathVisitor);
            List<String> paths = (List<String>) pathVisitor.getObj().get("paths");
            return paths.stream().filter(path -> isVersionable(path, session)).collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Error while traversing folder", e);
            return new ArrayList<>();
        }
    }

    /**
     * A path that does not exist makes getNode throw, which is logged and treated as not
     * versionable.
     */
    private boolean isVersionable(String path, Session session) {
        try {
            Node node = session.getNode(path);
            return (node != null && node.isNodeType(NodeType.MIX_VERSIONABLE));
        } catch (RepositoryException e) {
            log.error("Exception while getting version info", e);
        }
        return false;
    }

    protected void bindBaselineVersionUsageInfoService(BaselineVersionUsageInfoService baselineVersionUsageInfoService) {
        this.baselineVersionUsageInfoService = baselineVersionUsageInfoService;
    }

    /**
     * Each unbind clears its field only when the departing service is the one held, so a late
     * unbind cannot null a replacement bound earlier.
     */
    protected void unbindBaselineVersionUsageInfoService(BaselineVersionUsageInfoService service) {
        if (baselineVersionUsageInfoService == service) {
            baselineVersionUsageInfoService = null;
        }
    }

    protected void bindTranslationVersionUsageInfoService(TranslationVersionUsageInfoService translationVersionUsageInfoService) {
        this.translationVersionUsageInfoService = translationVersionUsageInfoService;
    }

    protected void unbindTranslationVersionUsageInfoService(TranslationVersionUsageInfoService service) {
        if (translationVersionUsageInfoService == service) {
            translationVersionUsageInfoService = null;
        }
    }

    protected void bindReviewVersionUsageInfoService(ReviewVersionUsageInfoService reviewVersionUsageInfoService) {
        this.reviewVersionUsageInfoService = reviewVersionUsageInfoService;
    }

    protected void unbindReviewVersionUsageInfoService(ReviewVersionUsageInfoService service) {
        if (reviewVersionUsageInfoService == service) {
            reviewVersionUsageInfoService = null;
        }
    }

    protected void bindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        this.versionPurgeDataManager = versionPurgeDataManager;
    }

    protected void unbindVersionPurgeDataManager(VersionPurgeDataManager manager) {
        if (versionPurgeDataManager == manager) {
            versionPurgeDataManager = null;
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
        if (closableResourceFactory == factory) {
            closableResourceFactory = null;
        }
    }

    protected void bindVersionPurgeStatusRepository(VersionPurgeStatusRepository versionPurgeStatusRepository) {
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    protected void unbindVersionPurgeStatusRepository(VersionPurgeStatusRepository repository) {
        if (versionPurgeStatusRepository == repository) {
            versionPurgeStatusRepository = null;
        }
    }

    protected void bindVersionPurgeReportingService(VersionPurgeReportingService versionPurgeReportingService) {
        this.versionPurgeReportingService = versionPurgeReportingService;
    }

    protected void unbindVersionPurgeReportingService(VersionPurgeReportingService service) {
        if (versionPurgeReportingService == service) {
            versionPurgeReportingService = null;
        }
    }

    protected void bindContext(VersionPurgeContext context) {
        this.context = context;
    }

    protected void unbindContext(VersionPurgeContext context) {
        if (this.context == context) {
            this.context = null;
        }
    }

}
