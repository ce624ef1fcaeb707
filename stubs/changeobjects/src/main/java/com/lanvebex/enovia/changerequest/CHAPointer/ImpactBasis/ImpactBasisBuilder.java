/* Stand-in for the host's impact basis pointer builder of a Change Analysis. */
package com.lanvebex.enovia.changerequest.CHAPointer.ImpactBasis;

import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;

import java.util.ArrayList;
import java.util.List;

public class ImpactBasisBuilder {

    private final List<ResourceHandler> _resources = new ArrayList<>();

    public void addResourceHandler(ResourceHandler resource) {
        _resources.add(resource);
    }

    public List<ResourceHandler> getResourceHandlers() {
        return _resources;
    }
}
