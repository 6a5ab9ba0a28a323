/*
 * Names the four operations that a POST to the purge servlet can request.
 */
package com.adobe.guides.versionpurge;

public enum VersionPurgeOperation {
    ACCEPT,
    ABORT,
    RESET,
    START
}
