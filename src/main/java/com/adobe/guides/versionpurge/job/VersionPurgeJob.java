/*
 * Runs the purge job queued on the guides/versionpurge/purge topic. It reads the paths recorded
 * for purging and removes each version marked TO_PURGE from that path's version history, then
 * writes each entry's outcome back through the data manager. Progress is published through the
 * shared VersionPurgeContext every hundred paths. At the end a report is generated and the state
 * is set to PURGING_COMPLETED. A stop request seen between paths ends the run as cancelled, and
 * login, repository or application errors fail the job.
 */
package com.adobe.guides.versionpurge.job;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeInfo;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;
import com.adobe.guides.versionpurge.state.VersionPurgeContext;
import com.adobe.guides.versionpurge.state.VersionPurgeStateEnum;
import com.adobe.guides.versionpurge.state.VersionPurgeStatus;
import com.adobe.guides.versionpurge.state.VersionPurgeStatusRepository;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = JobExecutor.class)
@Property(name = "job.topics", value = "guides/versionpurge/purge")
public class VersionPurgeJob implements JobExecutor {
    private final Logger log = LoggerFactory.getLogger(VersionPurgeJob.class);

    /**
     * Number of processed paths between progress updates. With 250 paths, updates go out at 100
     * and 200, and the final count of 250 arrives with the completed status.
     */
    private static final Long BATCH_SIZE = 100L;

    /**
     * These service references are set and cleared by the component runtime through the bind and
     * unbind methods at the end of the class.
     */
    @Reference
    private ClosableResourceFactory closableResourceFactory;
    @Reference
    private VersionPurgeDataManager versionPurgeDataManager;
    @Reference
    private VersionPurgeStatusRepository versionPurgeStatusRepository;
    @Reference
    private VersionPurgeReportingService versionPurgeReportingService;
    /**
     * Setting a status here also saves the session, which commits the version removals and entry
     * updates made so far.
     */
    @Reference
    private VersionPurgeContext context;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext jobExecutionContext) {
        // Try-with-resources closes the service-user resolver on every exit, including cancel and
        // failure.
        try (final ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            // Every read, removal and write below goes through this one session. Changes stay
            // pending until session.save runs, either directly on cancel or inside
            // context.setStatus.
            Session session = resolver.adaptTo(Session.class);
            List<String> paths;
            // Counts paths processed, whether their versions were removed, failed or untouched. It
            // is the numerator reported against paths.size().
            int purgedCount = 0;
            // An empty list skips the loop and goes straight to the report and PURGING_COMPLETED,
            // with counts of 0 of 0.
            paths = versionPurgeStatusRepository.getPurgePaths(session);
            for (String path : paths) {
                // An abort stops the job; it has already saved the report and the aborted state, so
                // only the results written since the last status update are saved here.
                if (jobExecutionContext.isStopped()) {
                    session.save();
                    return jobExecutionContext.result().cancelled();
                }
                // Entries not marked TO_PURGE are written back unchanged with the rest of the
                // list.
                List<VersionPurgeInfo> versionPurgeInfoList = versionPurgeDataManager.getVersionPurgeInfo(path, session);
                for (VersionPurgeInfo versionPurgeInfo : versionPurgeInfoList) {
                    if (versionPurgeInfo.getStatus() == VersionPurgeInfo.Status.TO_PURGE) {
                        // A failed removal, also of a path deleted or made non-versionable since the
                        // compute, is recorded on its entry as PURGE_FAILED with the exception
                        // message. The loop then goes on, and the job is not failed.
                        try {
                            // The history is fetched inside the per-entry try, so a failure to
                            // obtain it is recorded on that entry like a failed removal.
                            VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(path);
                            // Remove version using string name
                            history.removeVersion(versionPurgeInfo.getVersionName());
                            versionPurgeInfo.setStatus(VersionPurgeInfo.Status.PURGED);
                        } catch (Exception e) {
                            versionPurgeInfo.setStatus(VersionPurgeInfo.Status.PURGE_FAILED);
                            versionPurgeInfo.setMessage(e.getMessage());
                        }
                    }
                }
                // The list is stored even when every removal on the path failed, so each entry
                // keeps its PURGED or PURGE_FAILED outcome and message.
                versionPurgeDataManager.setVersionPurgeInfo(path, versionPurgeInfoList, session);
                purgedCount++;
                if (purgedCount % BATCH_SIZE == 0) {
                    // Besides publishing progress, this save persists the pending removals and
                    // entry updates for the batch just finished.
                    context.setStatus(new VersionPurgeStatus(VersionPurgeStateEnum.PURGE_IN_PROGRESS, purgedCount, paths.size()), session);
                }
            }
            // The report is generated before the state moves to PURGING_COMPLETED. An
            // ApplicationException here skips the completed status and fails the job.
            versionPurgeReportingService.generateAndSaveReport(session);
            context.setStatus(new VersionPurgeStatus(VersionPurgeStateEnum.PURGING_COMPLETED, purgedCount, paths.size()), session);
            return jobExecutionContext.result().succeeded();
        } catch (LoginException | RepositoryException | ApplicationException e) {
            log.error("Purge job failed", e);
            return jobExecutionContext.result().failed();
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    /**
     * The field is cleared only when it holds the instance being unbound, so a replacement bound
     * earlier is kept.
     */
    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        this.versionPurgeDataManager = versionPurgeDataManager;
    }

    protected void unbindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        if (this.versionPurgeDataManager == versionPurgeDataManager) {
            this.versionPurgeDataManager = null;
        }
    }

    protected void bindVersionPurgeStatusRepository(VersionPurgeStatusRepository versionPurgeStatusRepository) {
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    protected void unbindVersionPurgeStatusRepository(VersionPurgeStatusRepository versionPurgeStatusRepository) {
        if (this.versionPurgeStatusRepository == versionPurgeStatusRepository) {
            this.versionPurgeStatusRepository = null;
        }
    }

    protected void bindVersionPurgeReportingService(VersionPurgeReportingService versionPurgeReportingService) {
        this.versionPurgeReportingService = versionPurgeReportingService;
    }

    protected void unbindVersionPurgeReportingService(VersionPurgeReportingService versionPurgeReportingService) {
        if (this.versionPurgeReportingService == versionPurgeReportingService) {
            this.versionPurgeReportingService = null;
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
