/*
 * Stand-in for the host's Change Analysis: its impacted items are its "Abstract Change
 * Analysis.Impacted Item" paths, each with a Status attribute; its impact basis is held in
 * "Abstract Change Analysis.Impact Basis" paths and "Abstract Change Analysis Impact Basis" links.
 */
package com.lanvebex.enovia.changerequest.impl.changeanalysis;

import com.lanvebex.enovia.changecommon.impl.ChangeObject;
import com.lanvebex.enovia.changerequest.CHAPointer.ImpactBasis.ImpactBasisBuilder;
import com.lanvebex.enovia.changerequest.CHAPointer.ImpactedItem.ImpactedItem;
import com.lanvebex.enovia.changerequest.interfaces.IChangeAnalysis;
import com.lanvebex.enovia.changerequestitf.CHAPointer.XImpactedItemStatus;
import com.lanvebex.enovia.changerequestitf.modeler.IXChangeAnalysis;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ChangeAnalysis extends ChangeObject implements IXChangeAnalysis, IChangeAnalysis {

    private static final String IMPACTED_ITEM = "paths[Abstract Change Analysis.Impacted Item].path.";

    private final String _policy;
    private final String _type;
    private final String _title;
    private final String _name;

    public ChangeAnalysis(Context context, String id) throws Exception {
        super(context, id, PLMJUnifiedChangeUtils.getType_ChangeAnalysis(context));
        BusinessObjectWithSelect values = _businessObject.select(context, new StringList(List.of("policy", "type", "attribute[Title]", "name")));
        _policy = values.getSelectData("policy");
        _type = values.getSelectData("type");
        _title = values.getSelectData("attribute[Title]");
        _name = values.getSelectData("name");
    }

    public void checkImplementationManagementPrivileges(Context context) throws Exception {
        checkOwner(context, "manage the implementing changes");
    }

    public List<ImpactedItem> getInternalImpactedItems(Context context) {
        BusinessObjectWithSelect values = _businessObject.select(context,
                new StringList(List.of(IMPACTED_ITEM + "element[0].physicalid", IMPACTED_ITEM + "attribute[Status]")));
        StringList physicalIds = values.getSelectDataList(IMPACTED_ITEM + "element[0].physicalid");
        StringList statuses = values.getSelectDataList(IMPACTED_ITEM + "attribute[Status]");
        List<ImpactedItem> impactedItems = new ArrayList<>();
        for (int i = 0; i < physicalIds.size(); i++) {
            impactedItems.add(new ImpactedItem(new BusinessObjectHandler.Builder().setPhysicalId(physicalIds.get(i)).build(),
                    XImpactedItemStatus.valueOf(statuses.get(i))));
        }
        return impactedItems;
    }

    public List<String> getOwningChangeRequestIds(Context context) {
        String selectable = "to[" + PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context) + "].from.physicalid";
        return _businessObject.select(context, new StringList(List.of(selectable))).getSelectDataList(selectable);
    }

    public String getPhysicalId() {
        return _physicalId;
    }

    public String getPolicy() {
        return _policy;
    }

    public String getType() {
        return _type;
    }

    public String getTitle() {
        return _title;
    }

    public String getName() {
        return _name;
    }

    public void addImplementingChangeFromIdentifier(Context context, String changeActionId) {
        connectTo(context, PLMJUnifiedChangeUtils.getRel_ChangeImplementation(context), changeActionId);
    }

    public ECMReport addImpactBasisPointerInternal(Context context, List<ImpactBasisBuilder> impactBasisBuilders) {
        for (ImpactBasisBuilder impactBasisBuilder : impactBasisBuilders) {
            for (ResourceHandler resource : impactBasisBuilder.getResourceHandlers()) {
                if (resource.isExternalResource()) {
                    context.getDatabase().addLink(_physicalId, "Abstract Change Analysis Impact Basis", resource.getURI());
                } else {
                    context.getDatabase().addPath(_physicalId, "Abstract Change Analysis.Impact Basis", resource.getURI());
                }
            }
        }
        return new ECMReport();
    }
}
