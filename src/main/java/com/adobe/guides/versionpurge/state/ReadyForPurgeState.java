package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import java.util.HashMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;

/**
 * Accept starts the purge job, and the inherited reset goes back to INIT.
 */
public class ReadyForPurgeState extends VersionPurgeState {
    private final JobManager jobManager;
    private final VersionPurgeStatusRepository versionPurgeStatusRepository;

    public ReadyForPurgeState(VersionPurgeContext context, VersionPurgeReportingService versionPurgeReportingService, VersionPurgeDataManager versionPurgeDataManager, JobManager jobManager, VersionPurgeStatusRepository versionPurgeStatusRepository) {
        super(context, versionPurgeReportingService, versionPurgeDataManager);
        this.jobManager = jobManager;
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    @Override
    public void abortTask(Session session) {
        throw new UnsupportedOperationException("Cannot abort from ready to purge state");
    }

    @Override
    public void acceptTask(Session session) {
        // The state becomes PURGE_IN_PROGRESS before the job is added, as InitState does for the
        // compute job, so a job that finishes at once is not overwritten.
        context.setState(VersionPurgeStateEnum.PURGE_IN_PROGRESS, session);
        String jobId = null;
        try {
            // No job properties are passed. The purge job reads its paths from the status
            // repository.
            Job job = jobManager.addJob("guides/versionpurge/purge", new HashMap<>());
            jobId = job.getId();
            versionPurgeStatusRepository.setJobId(session, jobId);
        } catch (RepositoryException e) {
            log.error("Error while creating purging job", e);
            // Without its stored id an abort could not stop the job, so it is stopped here and the
            // run goes back to READY_FOR_PURGE.
            jobManager.stopJobById(jobId);
            context.setState(VersionPurgeStateEnum.READY_FOR_PURGE, session);
        }
    }

    @Override
    public void startCompute(Session session, VersionPurgeRequestDto requestDto) {
        throw new UnsupportedOperationException("Cannot start compute from ready to purge state, reset first");
    }
}
