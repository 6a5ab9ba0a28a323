// Stand-in for the outside library's closable resolver; not the real class.
package com.adobe.fmdita.common;

import org.apache.sling.api.resource.ResourceResolver;

public class ClosableResolver implements AutoCloseable {
    private final ResourceResolver resolver;

    public ClosableResolver(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    @Override
    public void close() {
        resolver.close();
    }
}
