// Stand-in for the outside library's file reference; not the real class. It holds one path or
// node identifier.
package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathConverter;

public class Reference {
    private final String value;

    public Reference(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }

    public Object accept(PathConverter converter) {
        return converter.convert(this);
    }
}
