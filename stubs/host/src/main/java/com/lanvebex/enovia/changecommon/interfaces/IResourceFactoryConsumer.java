/* Stand-in for the host's resource consumer interface: takes each kind of resource pointer. */
package com.lanvebex.enovia.changecommon.interfaces;

import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ComposeeHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ExternalLinkHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.RelationshipHandler;

import matrix.db.Context;

public interface IResourceFactoryConsumer<T> {

    T consumeBusinessObject(BusinessObjectHandler resourceHandler) throws Exception;

    T consumeRelationship(RelationshipHandler resourceHandler) throws Exception;

    T consumeExternalLink(ExternalLinkHandler resourceHandler) throws Exception;

    T consumeComposee(ComposeeHandler<?> resourceHandler) throws Exception;

    /** Consumes the object of any id (M1 id or physicalid) as a pointer on its physicalid. */
    T addBusinessObject(Context context, String id) throws Exception;
}
