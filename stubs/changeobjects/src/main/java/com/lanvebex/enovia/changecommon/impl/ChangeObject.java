/* Stand-in for the host's change objects: what Change Order, Change Request and Change Analysis share. */
package com.lanvebex.enovia.changecommon.impl;

import com.lanvebex.changegovernance.interfaces.IChangeGovernanceEntity;
import com.lanvebex.changegovernance.interfaces.IXChangeGovernanceEntity;

import matrix.db.BusinessObject;
import matrix.db.Context;

public abstract class ChangeObject implements IXChangeGovernanceEntity, IChangeGovernanceEntity {

    protected final String _physicalId;
    protected final BusinessObject _businessObject;

    /** Loads the object of any id (M1 id or physicalid), which must be a kind of the type. */
    protected ChangeObject(Context context, String id, String type) throws Exception {
        BusinessObject object = new BusinessObject(id);
        if (!object.exists(context)) {
            throw new Exception("Change object " + id + " does not exist");
        }
        if (!"TRUE".equals(object.select(context, "type.kindof[" + type + "]"))) {
            throw new Exception("Change object " + id + " is not a " + type);
        }
        _physicalId = object.select(context, "physicalid");
        _businessObject = new BusinessObject(_physicalId);
    }

    public BusinessObject getBusinessObject() {
        return _businessObject;
    }

    /** Only the owner of the change object may manage what it governs. */
    protected void checkOwner(Context context, String action) throws Exception {
        String owner = _businessObject.select(context, "owner");
        if (!context.getUser().equals(owner)) {
            throw new Exception(context.getUser() + " may not " + action + " of " + _businessObject.select(context, "name") + ": its owner is " + owner);
        }
    }

    protected void connectTo(Context context, String relationship, String id) {
        context.getDatabase().connect(relationship, _physicalId, id);
    }
}
