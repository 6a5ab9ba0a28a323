/*
 * Mutable snapshot of a purge run: its state, how many items have been purged out of a total, and
 * optionally the request that started it.
 */
package com.adobe.guides.versionpurge.state;

import java.util.Objects;

public class VersionPurgeStatus {
    private VersionPurgeStateEnum state;
    private long purgedCount;
    private long totalCount;
    private VersionPurgeRequestDto request;

    /**
     * The request is left null here and set separately, since the repository attaches it only when
     * all its stored fields can be read.
     */
    public VersionPurgeStatus(VersionPurgeStateEnum state, long purgedCount, long totalCount) {
        this.state = state;
        this.purgedCount = purgedCount;
        this.totalCount = totalCount;
    }

    public VersionPurgeStateEnum getState() {
        return state;
    }

    public void setState(VersionPurgeStateEnum state) {
        this.state = state;
    }

    public long getPurgedCount() {
        return purgedCount;
    }

    public void setPurgedCount(long purgedCount) {
        this.purgedCount = purgedCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public VersionPurgeRequestDto getRequest() {
        return request;
    }

    public void setRequest(VersionPurgeRequestDto request) {
        this.request = request;
    }

    /**
     * Equality covers all four fields, comparing the enum by identity and the possibly null
     * request through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionPurgeStatus)) return false;
        VersionPurgeStatus that = (VersionPurgeStatus) o;
        return getPurgedCount() == that.getPurgedCount() && getTotalCount() == that.getTotalCount() && getState() == that.getState() && Objects.equals(getRequest(), that.getRequest());
    }

    /**
     * Hashes the same four fields as equals. Because every field has a setter, changing one after
     * the object is placed in a hash-based collection moves it to a different bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getState(), getPurgedCount(), getTotalCount(), getRequest());
    }
}
