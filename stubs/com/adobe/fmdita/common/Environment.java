// Stand-in for the outside library's environment settings; not the real class.
package com.adobe.fmdita.common;

public final class Environment {
    private Environment() {
    }

    /**
     * Whether references are node identifiers instead of paths. Paths unless the system property
     * fmdita.uuid is true.
     */
    public static boolean isUUID() {
        return Boolean.getBoolean("fmdita.uuid");
    }
}
