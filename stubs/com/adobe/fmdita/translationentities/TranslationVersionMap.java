// Stand-in for the outside library's translation entry; not the real class. It names the version
// of the translated copy that a source version was translated into.
package com.adobe.fmdita.translationentities;

public class TranslationVersionMap {
    private final String translatedVersion;

    public TranslationVersionMap(String translatedVersion) {
        this.translatedVersion = translatedVersion;
    }
}
