package com.adobe.guides.versionpurge.state;

import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.event.jobs.JobManager;

/**
 * Only abort is allowed while purging. Starting a compute or resetting requires aborting first.
 */
public class PurgeInProgressState extends VersionPurgeState {
    private final JobManager jobManager;
    private final VersionPurgeStatusRepository versionPurgeStatusRepository;

    public PurgeInProgressState(VersionPurgeContext context, VersionPurgeReportingService versionPurgeReportingService, VersionPurgeDataManager versionPurgeDataManager, JobManager jobManager, VersionPurgeStatusRepository versionPurgeStatusRepository) {
        super(context, versionPurgeReportingService, versionPurgeDataManager);
        this.jobManager = jobManager;
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    @Override
    public void abortTask(Session session) {
        try {
            // Stops the purge job by its stored id, then saves a report covering what was purged
            // up to that point. The state becomes PURGING_ABORTED once the job is stopped, even if
            // writing the report fails; if the job id cannot be read, it stays PURGE_IN_PROGRESS.
            String jobId = versionPurgeStatusRepository.getJobId(session);
            jobManager.stopJobById(jobId);
            context.setState(VersionPurgeStateEnum.PURGING_ABORTED, session);
            versionPurgeReportingService.generateAndSaveReport(session);
        } catch (RepositoryException | ApplicationException e) {
            log.error("Error while aborting task", e);
        }
    }

    @Override
    public void acceptTask(Session session) {
        throw new UnsupportedOperationException("Purging already in progress");
    }

    @Override
    public void startCompute(Session session, VersionPurgeRequestDto requestDto) {
        throw new UnsupportedOperationException("Cannot start compute from in progress state, abort first");
    }

    @Override
    public void reset(Session session) {
        throw new UnsupportedOperationException("Cannot reset from in progress state, abort first");
    }
}
