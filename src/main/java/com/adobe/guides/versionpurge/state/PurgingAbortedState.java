/*
 * Final state after an abort. Abort, accept and a new compute are refused with
 * UnsupportedOperationException. Only the inherited reset leads onward: it sets INIT with zero
 * counts and clears the stored purge data.
 */
package com.adobe.guides.versionpurge.state;

import com.adobe.guides.versionpurge.VersionPurgeDataManager;
import com.adobe.guides.versionpurge.VersionPurgeReportingService;

import javax.jcr.Session;

public class PurgingAbortedState extends VersionPurgeState {
    public PurgingAbortedState(VersionPurgeContext context, VersionPurgeReportingService versionPurgeReportingService, VersionPurgeDataManager versionPurgeDataManager) {
        super(context, versionPurgeReportingService, versionPurgeDataManager);
    }

    @Override
    public void abortTask(Session session) {
        throw new UnsupportedOperationException("Task already aborted");
    }

    @Override
    public void acceptTask(Session session) {
        throw new UnsupportedOperationException("Cannot accept from aborted state");
    }

    @Override
    public void startCompute(Session session, VersionPurgeRequestDto requestDto) {
        throw new UnsupportedOperationException("Cannot start compute from aborted state");
    }
}
