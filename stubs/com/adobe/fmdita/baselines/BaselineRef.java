// Stand-in for the outside library's baseline entry; not the real class.
package com.adobe.fmdita.baselines;

public class BaselineRef {
    public String coPath;
    public String selectedVersion;

    public BaselineRef(String coPath, String selectedVersion) {
        this.coPath = coPath;
        this.selectedVersion = selectedVersion;
    }
}
