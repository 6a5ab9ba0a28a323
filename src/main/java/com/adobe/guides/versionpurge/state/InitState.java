/*
 * Starting state of a purge run, where only startCompute is allowed and abort, accept and reset
 * throw UnsupportedOperationException. startCompute stores the request and moves the shared state
 * to COMPUTE_IN_PROGRESS. It then queues a compute job carrying the path, maximum age and minimum
 * version count, and stores the job's id so a later reset can stop it.
 */
package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;

public class InitState extends VersionPurgeState {
    /**
     * Keys under which the request values are placed in the compute job's properties.
     */
    private static final String PATH_PARAM = "path";
    private static final String MAX_AGE_PARAM = "maxAge";
    private static final String MIN_VERSIONS_PARAM = "minVersions";

    private final JobManager jobManager;
    private final VersionPurgeStatusRepository versionPurgeStatusRepository;

    public InitState(VersionPurgeContext context, VersionPurgeReportingService versionPurgeReportingService, VersionPurgeDataManager versionPurgeDataManager, JobManager jobManager, VersionPurgeStatusRepository versionPurgeStatusRepository) {
        super(context, versionPurgeReportingService, versionPurgeDataManager);
        this.jobManager = jobManager;
        this.versionPurgeStatusRepository = versionPurgeStatusRepository;
    }

    @Override
    public void abortTask(Session session) {
        throw new UnsupportedOperationException("Cannot abort from init state");
    }

    @Override
    public void acceptTask(Session session) {
        throw new UnsupportedOperationException("Cannot accept from init state");
    }

    @Override
    public void startCompute(Session session, VersionPurgeRequestDto requestDto) {
        String jobId = null;
        try {
            versionPurgeStatusRepository.setVersionPurgeRequestDto(session, requestDto);
            // Setting the state saves the session, which also persists the request stored on the
            // line before.
            context.setState(VersionPurgeStateEnum.COMPUTE_IN_PROGRESS, session);
            final Map<String, Object> props = new HashMap<>();
            props.put(PATH_PARAM, requestDto.getPath());
            props.put(MAX_AGE_PARAM, requestDto.getMaxAge());
            props.put(MIN_VERSIONS_PARAM, requestDto.getMinVersions());
            Job job = jobManager.addJob("guides/versionpurge/compute", props);
            // A null job means Sling did not queue it. That case becomes an
            // IllegalArgumentException, so it takes the same log-and-stop path as a repository
            // error.
            jobId = job != null ? job.getId() : null;
            if (jobId == null) {
                throw new IllegalArgumentException("Unable to start job for path: " + requestDto.getPath());
            }
            versionPurgeStatusRepository.setJobId(session, job.getId());
        } catch (RepositoryException | IllegalArgumentException e) {
            log.error("Unable to start compute job", e);
            // A job whose id cannot be stored could not be stopped by a reset, so it is stopped
            // here, and the state stays as when adding fails.
            if (jobId != null) {
                jobManager.stopJobById(jobId);
            }
        }
    }

    @Override
    public void reset(Session session) {
        throw new UnsupportedOperationException("Cannot reset from init state");
    }
}
