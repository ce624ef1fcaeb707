package com.lanvebex.changegovernance.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

/**
 * This module contains the core services to be achieved on specific usages related to both Change Order & Change Request.
 */
public interface IXChangeGovernanceServices {


    /**
     * Retrieve the Id Card of some (input) ChangeRequest/ChangeOrder instances (defined through their physical ID)
     *
     * @param ctx A Context instance (Security Context)
     * @param changeObjectsPhysicalIds List of physical IDs designing the change objects (ChangeOrder/ChangeRequest) for
     *                            which the IDCard must be retrieved
     * @param selectables Set of selectables to be selected through the BusinessObjectWithSelectList objects provided in
     *                    the result Map
     *
     * @return A Map providing the BusinessObjectWithSelect objects corresponding to the selectable requests.
     */
    Map<String, BusinessObjectWithSelect> getChangeIdCardSelect(Context ctx, List<String> changeObjectsPhysicalIds,
            Collection<XChangeIdCard> selectables) throws Exception;


    /**
     * Retrieve the list of Physical IDs related with a given ChangeRequest or ChangeOrder to compute applicability
     * - Specifically, the list of objects to evaluate using an applicability contract are: the Change Request and/or
     * Change Order itself, the impacted objects, the target object, the members and owner project(s)/Organization(s)
     *
     * @param ctx A Context instance (Security Context)
     * @param changeObjectPhysicalId Physical id of the change object (either ChangeRequest or ChangeOrder)
     *
     * @return The list of items to evaluate the applicability of a contract for the given change object. The first
     * object shall always be the change object itself and owner project/organization, then we get the members in no
     * specific order.
     */
    List<String> getIdsOfReferenceObjectsForApplicability(Context ctx, String changeObjectPhysicalId) throws Exception;

}
