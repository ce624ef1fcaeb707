/* Stand-in for the host's impacted item pointer of a Change Analysis. */
package com.lanvebex.enovia.changerequest.CHAPointer.ImpactedItem;

import com.lanvebex.enovia.changerequestitf.CHAPointer.XImpactedItemStatus;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;

public class ImpactedItem {

    private final ResourceHandler _resource;
    private final XImpactedItemStatus _status;

    public ImpactedItem(ResourceHandler resource, XImpactedItemStatus status) {
        _resource = resource;
        _status = status;
    }

    public XImpactedItemStatus getXImpactedItemStatus() {
        return _status;
    }

    public ResourceHandler getResourceHandler() {
        return _resource;
    }
}
