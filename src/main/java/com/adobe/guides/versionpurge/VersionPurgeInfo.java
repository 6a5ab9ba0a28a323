/*
 * Carries one version's purge decision; the name is fixed at construction while status and message
 * stay settable, so a planned decision can be overwritten with its outcome.
 */
package com.adobe.guides.versionpurge;

/**
 * The decision for one version of a path: its name, whether it is kept or purged, and why. Stored
 * per path as a JSON list by VersionPurgeDataManager.
 */
public class VersionPurgeInfo {
    private final String versionName;
    private Status status;
    private String message;

    public VersionPurgeInfo(String versionName, Status status, String message) {
        this.versionName = versionName;
        this.status = status;
        this.message = message;
    }

    public String getVersionName() {
        return versionName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Computing sets RETAINED or TO_PURGE; purging turns TO_PURGE into PURGED, or into
     * PURGE_FAILED when the file was removed meanwhile.
     */
    public enum Status {
        RETAINED,
        TO_PURGE,
        PURGED,
        PURGE_FAILED
    }
}
