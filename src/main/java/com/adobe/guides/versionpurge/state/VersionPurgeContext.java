/*
 * Shared holder of the purge run's current state object and status, with the status stored in the
 * repository as the source of truth. getState and getStatus reload the status from the repository
 * and rebuild the state object through the factory. setStatus and setState update the in-memory
 * copy, store it and save the session. State objects call back into this context to move the run
 * onward, so each transition is persisted at once, and repository errors surface as
 * IllegalStateException.
 */
package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = VersionPurgeContext.class)
@Properties(value = {
        @Property(name = "service.description", value = "Version Purge Context"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class VersionPurgeContext {
    private final Logger log = LoggerFactory.getLogger(VersionPurgeContext.class);
    // Cached copies that each read replaces from the repository. Both are null until the first
    // read or setStatus.
    private VersionPurgeState state;
    private VersionPurgeStatus purgeStatus;
    @Reference
    private VersionPurgeStateFactory versionPurgeStateFactory;
    @Reference
    private VersionPurgeStatusRepository versionPurgeStatusRepository;
    @Reference
    private VersionPurgeDataManager versionPurgeDataManager;

    public VersionPurgeState getState(Session session) {
        refreshStatus(session);
        return state;
    }

    public void setStatus(VersionPurgeStatus purgeStatus, Session session) {
        this.purgeStatus = purgeStatus;
        // The state object is rebuilt from the new status, so the two always describe the same
        // state after this call.
        state = versionPurgeStateFactory.getState(this, purgeStatus.getState());
        updateStatusInRepository(session);
    }

    public VersionPurgeStatus getStatus(Session session) {
        refreshStatus(session);
        return purgeStatus;
    }

    public void setState(VersionPurgeStateEnum state, Session session) {
        this.state = versionPurgeStateFactory.getState(this, state);
        // purgeStatus must already be loaded by a read or by setStatus. Only its state changes,
        // and the counts from the last status are kept.
        purgeStatus.setState(state);
        updateStatusInRepository(session);
    }

    // session.save() also persists any other pending changes made in this session. A failure is
    // thrown to the caller, so the transition is not taken as persisted.
    private void updateStatusInRepository(Session session) {
        try {
            versionPurgeStatusRepository.setVersionPurgeStatus(session, purgeStatus);
            session.save();
        } catch (RepositoryException e) {
            throw new IllegalStateException("Error while setting status", e);
        }
    }

    // On a repository error nothing is returned: the failure is thrown to the caller.
    private void refreshStatus(Session session) {
        try {
            VersionPurgeStatus status = versionPurgeStatusRepository.getVersionPurgeStatus(session);
            this.purgeStatus = status;
            state = versionPurgeStateFactory.getState(this, status.getState());
        } catch (RepositoryException e) {
            throw new IllegalStateException("Error while getting status", e);
        }
    }

    protected void bindVersionPurgeStateFactory(VersionPurgeStateFactory versionPurgeStateFactory) {
        this.versionPurgeStateFactory = versionPurgeStateFactory;
    }

    protected void unbindVersionPurgeStateFactory(VersionPurgeStateFactory versionPurgeStateFactory) {
        if (this.versionPurgeStateFactory == versionPurgeStateFactory) {
            this.versionPurgeStateFactory = null;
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

    protected void bindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        this.versionPurgeDataManager = versionPurgeDataManager;
    }

    protected void unbindVersionPurgeDataManager(VersionPurgeDataManager versionPurgeDataManager) {
        if (this.versionPurgeDataManager == versionPurgeDataManager) {
            this.versionPurgeDataManager = null;
        }
    }
}
