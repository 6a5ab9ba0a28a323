// Stand-in for the outside library's service resolver factory; not the real class.
package com.adobe.fmdita.common;

import java.util.Collections;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;

@Component
@Service(ClosableResourceFactory.class)
public class ClosableResourceFactory {
    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    /**
     * A service resource resolver for the given subservice, closed with the returned wrapper.
     */
    public ClosableResolver getResolver(String subservice) throws LoginException {
        return new ClosableResolver(resourceResolverFactory.getServiceResourceResolver(
                Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, subservice)));
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
