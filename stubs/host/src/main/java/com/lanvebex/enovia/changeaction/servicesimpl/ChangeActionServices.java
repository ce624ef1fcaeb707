/*
 * Stand-in for the host's Change Action services: creates Change Actions in the loaded Database
 * and adds their proposed activities.
 */
package com.lanvebex.enovia.changeaction.servicesimpl;

import com.lanvebex.enovia.changeaction.factory.XChangeActionFactory.ProposedChangeBuilder;
import com.lanvebex.enovia.changeaction.modeler.IXChgAction;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Database;
import matrix.util.StringList;

public class ChangeActionServices {

    /** In the first state of the policy, owned by the user; a name is made when none is given. */
    public IXChgAction createChangeAction(Context context, String type, String policy, String name, Map<String, String> attributes) throws Exception {
        BusinessObject object = new BusinessObject(context.getDatabase().create(type, policy, name, context.getUser()));
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            object.setAttributeValue(context, attribute.getKey(), attribute.getValue());
        }
        return retrieveChangeActionFromDb(context, object.select(context, "physicalid"));
    }

    public IXChgAction retrieveChangeActionFromDb(Context context, String id) throws Exception {
        BusinessObjectWithSelect values = new BusinessObject(id).select(context, new StringList(List.of("physicalid", "policy", "name", "exists")));
        if (!"TRUE".equals(values.getSelectData("exists"))) {
            throw new Exception("Change Action " + id + " does not exist");
        }
        return new ChangeAction(values.getSelectData("physicalid"), values.getSelectData("policy"), values.getSelectData("name"));
    }

    private static class ChangeAction implements IXChgAction {

        private final String _physicalId;
        private final String _policy;
        private final String _name;

        ChangeAction(String physicalId, String policy, String name) {
            _physicalId = physicalId;
            _policy = policy;
            _name = name;
        }

        @Override
        public String getChangeActionPhysicalId() {
            return _physicalId;
        }

        @Override
        public String getPolicy() {
            return _policy;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public BusinessObject getCaBusinessObject() {
            return new BusinessObject(_physicalId);
        }

        /** The activity's "Proposed Activity.Where" path leads to an object; its "Proposed Activity Where" link holds a URI. */
        @Override
        public ECMReport addResourcePointer(Context context, List<ProposedChangeBuilder> proposedChanges) {
            Database database = context.getDatabase();
            for (ProposedChangeBuilder proposedChange : proposedChanges) {
                ResourceHandler resource = proposedChange.getResourceHandler();
                String activity = database.create(PropertyUtil.getSchemaProperty(context, "type_ProposedActivity"),
                        PropertyUtil.getSchemaProperty(context, "policy_ProposedActivity"), null, context.getUser());
                if (resource.isExternalResource()) {
                    database.addLink(activity, "Proposed Activity Where", resource.getURI());
                } else {
                    database.addPath(activity, "Proposed Activity.Where", resource.getURI());
                }
                database.connect(PropertyUtil.getSchemaProperty(context, "relationship_ProposedActivities"), _physicalId, activity);
            }
            return new ECMReport();
        }
    }
}
