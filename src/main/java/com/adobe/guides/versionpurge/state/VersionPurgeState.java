package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the state pattern. Each subclass throws UnsupportedOperationException for actions its
 * state does not allow.
 */
public abstract class VersionPurgeState {
    protected VersionPurgeContext context;
    protected final VersionPurgeReportingService versionPurgeReportingService;
    protected final VersionPurgeDataManager versionPurgeDataManager;
    protected final Logger log = LoggerFactory.getLogger(VersionPurgeState.class);

    public VersionPurgeState(
            VersionPurgeContext context,
            VersionPurgeReportingService versionPurgeReportingService,
            VersionPurgeDataManager versionPurgeDataManager
    ) {
        this.context = context;
        this.versionPurgeReportingService = versionPurgeReportingService;
        this.versionPurgeDataManager = versionPurgeDataManager;
    }

    /**
     * Action for ABORT
     *
     * @param session Logged-in session
     */
    public abstract void abortTask(Session session);

    /**
     * Action for ACCEPT
     *
     * @param session Logged-in session
     */
    public abstract void acceptTask(Session session);

    /**
     * Action for START
     *
     * @param session  Logged-in session
     * @param requestDto RequestDto for the Purging
     */
    public abstract void startCompute(Session session, VersionPurgeRequestDto requestDto);

    /**
     * Reset the status to INIT and clear the stored purge data
     *
     * @param session Logged-in session
     */
    public void reset(Session session) {
        // Status goes to INIT with counts 0 before the store is cleared. If clearing fails, the
        // state is still INIT and the error is only logged.
        VersionPurgeStatus versionPurgeStatus = new VersionPurgeStatus(VersionPurgeStateEnum.INIT, 0L, 0L);
        context.setStatus(versionPurgeStatus, session);
        try {
            versionPurgeDataManager.resetStore(session);
        } catch (RepositoryException e) {
            log.error("Error while resetting the state", e);
        }
    }
}
