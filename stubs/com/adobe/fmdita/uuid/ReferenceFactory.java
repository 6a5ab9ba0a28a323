// Stand-in for the outside library's reference factory; not the real class.
package com.adobe.fmdita.uuid;

public final class ReferenceFactory {
    private static final ReferenceFactory INSTANCE = new ReferenceFactory();

    private ReferenceFactory() {
    }

    public static ReferenceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The reference to value; the base it is read against is not used here.
     */
    public Reference getReference(String base, String value) {
        return new Reference(value);
    }
}
