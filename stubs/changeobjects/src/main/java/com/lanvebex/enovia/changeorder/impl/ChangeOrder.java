/* Stand-in for the host's Change Order. */
package com.lanvebex.enovia.changeorder.impl;

import com.lanvebex.enovia.changecommon.impl.ChangeObject;
import com.lanvebex.enovia.changeorder.interfaces.IChangeOrder;
import com.lanvebex.enovia.changeorder.modeler.IXChangeOrder;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;

import matrix.db.Context;

public class ChangeOrder extends ChangeObject implements IXChangeOrder, IChangeOrder {

    public ChangeOrder(Context context, String id) throws Exception {
        super(context, id, PLMJUnifiedChangeUtils.getType_ChangeOrder(context));
    }

    public void checkGovernedChangesManagementPrivileges(Context context) throws Exception {
        checkOwner(context, "manage the governed changes");
    }

    public void addChangeAction(Context context, String changeActionId) {
        connectTo(context, PLMJUnifiedChangeUtils.getRel_ChangeAction(context), changeActionId);
    }
}
