/* Stand-in for the host's affected item pointer of a Change Request. */
package com.lanvebex.enovia.changerequest.CRPointer.AffectedItem;

import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;

public class AffectedItem {

    private final ResourceHandler _resource;

    public AffectedItem(ResourceHandler resource) {
        _resource = resource;
    }

    public ResourceHandler getResourceHandler() {
        return _resource;
    }
}
