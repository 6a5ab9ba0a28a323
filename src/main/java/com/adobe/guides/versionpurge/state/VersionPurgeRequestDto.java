/*
 * Immutable purge request holding a path, a minimum version count and a maximum age, compared by
 * value.
 */
package com.adobe.guides.versionpurge.state;

import java.util.Objects;

public class VersionPurgeRequestDto {
    private final String path;
    private final long minVersions;
    private final long maxAge;

    public VersionPurgeRequestDto(String path, long minVersions, long maxAge) {
        this.path = path;
        this.minVersions = minVersions;
        this.maxAge = maxAge;
    }

    public String getPath() {
        return path;
    }

    public long getMinVersions() {
        return minVersions;
    }

    public long getMaxAge() {
        return maxAge;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionPurgeRequestDto)) return false;
        VersionPurgeRequestDto that = (VersionPurgeRequestDto) o;
        // The two longs are compared first, so the path is checked only when both numbers match. A
        // null path on this side throws NullPointerException, while hashCode accepts null.
        return getMinVersions() == that.getMinVersions() && getMaxAge() == that.getMaxAge() && getPath().equals(that.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPath(), getMinVersions(), getMaxAge());
    }
}
