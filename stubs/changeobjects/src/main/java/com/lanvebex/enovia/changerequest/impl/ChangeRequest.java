/* Stand-in for the host's Change Request: its affected items are its "Change Request.Affected Item" paths. */
package com.lanvebex.enovia.changerequest.impl;

import com.lanvebex.enovia.changecommon.impl.ChangeObject;
import com.lanvebex.enovia.changerequest.CRPointer.AffectedItem.AffectedItem;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.changerequest.interfaces.IChangeRequest;
import com.lanvebex.enovia.changerequestitf.modeler.IXChangeRequest;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.StringList;

public class ChangeRequest extends ChangeObject implements IXChangeRequest, IChangeRequest {

    private ChangeRequest(Context context, String id) throws Exception {
        super(context, id, PLMJUnifiedChangeUtils.getType_ChangeRequest(context));
    }

    public static ChangeRequest loadExistingChangeRequestFromDatabase(Context context, String id) throws Exception {
        return new ChangeRequest(context, id);
    }

    public void checkChangeAnalysisManagementPrivileges(Context context) throws Exception {
        checkOwner(context, "manage the change analyses");
    }

    public List<AffectedItem> getInternalAffectedItems(Context context) {
        String selectable = "paths[Change Request.Affected Item].path.element[0].physicalid";
        List<AffectedItem> affectedItems = new ArrayList<>();
        for (String physicalId : _businessObject.select(context, new StringList(List.of(selectable))).getSelectDataList(selectable)) {
            affectedItems.add(new AffectedItem(new BusinessObjectHandler.Builder().setPhysicalId(physicalId).build()));
        }
        return affectedItems;
    }

    public ChangeAnalysis getConnectedChangeAnalysis(Context context, String changeAnalysisId) throws Exception {
        return new ChangeAnalysis(context, changeAnalysisId);
    }

    /** Created under the request, in the first state of the Change Analysis policy. */
    public ChangeAnalysis createChangeAnalysis(Context context, String type) throws Exception {
        String changeAnalysisId = context.getDatabase().create(type, PLMJUnifiedChangeUtils.getPolicy_ChangeAnalysis(context), null, context.getUser());
        connectTo(context, PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context), changeAnalysisId);
        return new ChangeAnalysis(context, changeAnalysisId);
    }
}
