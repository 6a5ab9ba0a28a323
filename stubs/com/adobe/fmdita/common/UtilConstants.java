// Stand-in for the outside library's constants; not the real class.
package com.adobe.fmdita.common;

public final class UtilConstants {
    /** Review metadata key whose value is a JSON array of {"path": uuid, "version": name}. */
    public static final String VERSION_JSON = "versionJSON";

    private UtilConstants() {
    }
}
