/*
 * States a purge run moves through, from INIT to completion or abort.
 */
package com.adobe.guides.versionpurge.state;

public enum VersionPurgeStateEnum {
    INIT,
    COMPUTE_IN_PROGRESS,
    READY_FOR_PURGE,
    PURGE_IN_PROGRESS,
    PURGING_COMPLETED,
    PURGING_ABORTED
}
