/*
 * Handles requests while the compute job runs. Abort, accept and a new start are refused with
 * UnsupportedOperationException. Reset stops the running compute job by its stored id, then the
 * inherited reset returns the run to INIT and clears the stored purge data.
 */
package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.event.jobs.JobManager;

public class ComputeInProgressState extends VersionPurgeState {
    private final JobManager jobManager;
    private final VersionPurgeStatusRepository versionPurgeStatusRepository;

    public ComputeInProgressState(
        VersionPurgeContext context,
        VersionPurgeReportingService versionPurgeReportingService,
        VersionPurgeDataManager versionPurgeDataManager,
        JobManager jobManager,
        VersionPurgeStatusRepository versionPurgeStatusRepository
    ) {
        super(context, versionPurgeReportingService, versionPurgeDataManager);
        this.jobManager = jobManager;
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    @Override
    public void abortTask(Session session) {
        throw new UnsupportedOperationException("Cannot abort from compute in progress state");
    }

    @Override
    public void acceptTask(Session session) {
        throw new UnsupportedOperationException("Cannot accept task from compute in progress state");
    }

    @Override
    public void startCompute(Session session, VersionPurgeRequestDto requestDto) {
        throw new UnsupportedOperationException("Cannot start from compute in progress state");
    }

    @Override
    public void reset(Session session) {
        // If the job id cannot be read, the error is logged and the reset to INIT still goes ahead
        // without stopping any job.
        try {
            String jobId = versionPurgeStatusRepository.getJobId(session);
            jobManager.stopJobById(jobId);
        } catch (RepositoryException e) {
            log.error("Error while resetting the state", e);
        }
        super.reset(session);
    }
}
