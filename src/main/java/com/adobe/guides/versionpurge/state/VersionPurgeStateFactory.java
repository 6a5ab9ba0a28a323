/*
 * Builds the state object for a version purge run from an enum value, handing each state the
 * shared context plus the services this component holds. The four services are injected as OSGi
 * references through the bind and unbind methods below. getState reads them at call time, so a
 * state created while a reference is unbound receives null for it. Each call returns a fresh
 * instance, and nothing here caches states or tracks which state is current.
 */
package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.framework.Constants;

@Component
@Service(value = VersionPurgeStateFactory.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Version Purge State Factory"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")
})
public class VersionPurgeStateFactory {
    @Reference
    private VersionPurgeDataManager versionPurgeDataManager;

    @Reference
    private JobManager jobManager;

    @Reference
    private VersionPurgeStatusRepository versionPurgeStatusRepository;

    @Reference
    private VersionPurgeReportingService versionPurgeReportingService;

    // Maps a state enum constant to a new state object wrapping the given context. A null state
    // makes the switch throw NullPointerException before any branch runs. For example,
    // getState(ctx, READY_FOR_PURGE) yields a new ReadyForPurgeState holding ctx and all four
    // services.
    public VersionPurgeState getState(VersionPurgeContext context, VersionPurgeStateEnum state) {
        switch (state) {
            case INIT:
                return new InitState(context, versionPurgeReportingService, versionPurgeDataManager, jobManager, versionPurgeStatusRepository);
            case COMPUTE_IN_PROGRESS:
                return new ComputeInProgressState(context, versionPurgeReportingService, versionPurgeDataManager, jobManager, versionPurgeStatusRepository);
            case READY_FOR_PURGE:
                return new ReadyForPurgeState(context, versionPurgeReportingService, versionPurgeDataManager, jobManager, versionPurgeStatusRepository);
            case PURGE_IN_PROGRESS:
                return new PurgeInProgressState(context, versionPurgeReportingService, versionPurgeDataManager, jobManager, versionPurgeStatusRepository);
            // The aborted and completed states get only the context, reporting service and data
            // manager, not the job manager or status repository.
            case PURGING_ABORTED:
                return new PurgingAbortedState(context, versionPurgeReportingService, versionPurgeDataManager);
            case PURGING_COMPLETED:
                return new PurgingCompletedState(context, versionPurgeReportingService, versionPurgeDataManager);
            // Reached by any enum constant not listed above, so adding a constant to the enum
            // without a case here makes getState fail at run time.
            default:
                throw new IllegalArgumentException("Purging state not implemented: " + state.name());
        }
    }

    protected void bindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        this.versionPurgeDataManager = versionPurgeDataManager;
    }

    // Clears the field only when the departing service is the one currently held, so an unbind
    // that arrives after a replacement has been bound leaves the newer reference in place. The
    // other three unbind methods follow the same rule.
    protected void unbindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        if (this.versionPurgeDataManager == versionPurgeDataManager) {
            this.versionPurgeDataManager = null;
        }
    }

    protected void bindJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    protected void unbindJobManager(JobManager jobManager) {
        if (this.jobManager == jobManager) {
            this.jobManager = null;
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
}
