/* Stand-in for the host's Change Action modeler interface. */
package com.lanvebex.enovia.changeaction.modeler;

import com.lanvebex.enovia.changeaction.factory.XChangeActionFactory.ProposedChangeBuilder;
import com.lanvebex.enovia.changecommon.interfaces.IECMReport;

import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;

public interface IXChgAction {

    String getChangeActionPhysicalId();

    String getPolicy();

    String getName();

    BusinessObject getCaBusinessObject();

    /** One proposed activity per resource, connected to the Change Action. */
    IECMReport addResourcePointer(Context context, List<ProposedChangeBuilder> proposedChanges) throws Exception;
}
