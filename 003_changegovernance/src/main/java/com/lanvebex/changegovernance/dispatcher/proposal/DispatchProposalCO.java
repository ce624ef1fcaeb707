package com.lanvebex.changegovernance.dispatcher.proposal;

import com.lanvebex.changegovernance.dispatcher.container.DispatchContainerCA;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQuerySelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQueryWithResults;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * The Class DispatchProposalCO
 */
public class DispatchProposalCO extends DispatchProposal<ChangeOrder, DispatchContainerCA> {

	/**
	 * Instantiates a new dispatch proposal CO.
	 *
	 * @param context the context
	 * @param changeGovernanceEntity the change governance entity
	 * @throws Exception the exception
	 */
	public DispatchProposalCO(Context context, ChangeOrder changeGovernanceEntity) throws Exception {
		super(context, changeGovernanceEntity);
		// The defaults are assigned only after super returns, so they are still null while the
		// superclass constructor loads the existing containers.
		this._defaultContainerPolicy = PLMJUnifiedChangeUtils.getPolicy_ChangeAction(context);
		this._defaultContainerType = PLMJUnifiedChangeUtils.getType_ChangeAction(context);
	}

	/**
	 * Check orchestration privilege.
	 *
	 * @param context the context
	 * @param changeGovernanceEntity the change governance entity
	 * @throws Exception the exception
	 */
	@Override
	public void checkOrchestrationPrivilege(Context context, ChangeOrder changeGovernanceEntity) throws Exception {
		changeGovernanceEntity.checkGovernedChangesManagementPrivileges(context);
	}

	/**
	 * Retrieve default object to dispatch.
	 *
	 * @param context the context
	 * @return the set
	 * @throws Exception the exception
	 */
	@Override
	public Set<ResourceHandler> retrieveDefaultObjectToDispatch(Context context) throws Exception {
		// A Change Order has no default resources. When nothing was added explicitly,
		// visualization dispatches an empty set.
		return new HashSet<>();
	}

	/**
	 * Retrieve existing container ids.
	 *
	 * @param context the context
	 * @return the list
	 * @throws Exception the exception
	 */
	@Override
	public List<String> retrieveExistingContainerIds(Context context) throws Exception {
		_log.trace("retrieveExistingContainerIds [Change Order] start");
		StringList objectSelects = new StringList();
		objectSelects.add("physicalid");

		String relPattern = PLMJUnifiedChangeUtils.getRel_ChangeAction(context);
		String ciWhere = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(context)
				+ "]==TRUE AND policy!='" + PropertyUtil.getSchemaProperty(context, "policy_Cancelled") + "'";

		ExpandParams expandParams = ExpandParams.getParams();
		expandParams.setRelPattern(relPattern);
		expandParams.setTypePattern("*");
		expandParams.setObjWhere(ciWhere);
		expandParams.setBusSelects(objectSelects);
		expandParams.setGetTo(false);
		expandParams.setGetFrom(true);
		// The expansion goes one level deep, so it returns only the Change Actions directly under
		// the Change Order, excluding cancelled ones. No dispatch key is selected here, because
		// grouping by key comes from the loaded container data.
		expandParams.setRecurse((short) 1);
		expandParams.setDerivedTypes(true);

		StringList containerIdList = new StringList();

		BusinessObject coBO = this._changeEntity.getBusinessObject();
		try (ExpansionIterator expansionIt = coBO.getExpansionIterator(context, expandParams);) {
			while (expansionIt.hasNext()) {
				RelationshipWithSelect relWithSelect = expansionIt.next();
				BusinessObjectWithSelect targetBusObjWithSelect = relWithSelect.getTarget();

				String caId = targetBusObjWithSelect.getSelectData("physicalid");
				_log.trace("caId {}", caId);
				containerIdList.add(caId);
			}
		}
		
		_log.trace("containerPids : {}", containerIdList);
		_log.trace("retrieveExistingContainerIds [Change Order] end");
		return containerIdList;
	}

	/**
	 * Retrieve existing container data.
	 *
	 * @param context the context
	 * @param containerIds the container ids
	 * @return the list
	 * @throws Exception the exception
	 */
	@Override
	protected List<DispatchContainerCA> retrieveExistingContainerData(Context context, List<String> containerIds) throws Exception {
		_log.trace("retrieveExistingContainerData [Change Order] start");

		SingleObjectQuerySelectParams params = new SingleObjectQuerySelectParams();
		params.addPid(containerIds);
		params.addSelectable(DispatchContainerCA.getContainerSelectables(context));

		SingleObjectQueryWithResults queryRes = params.query(context);

		List<DispatchContainerCA> existingDispatchContainerList = new ArrayList<>();

		for (BusinessObjectWithSelect container : queryRes.getListElementWithSelect()) {
			// Containers that fail the validity check are skipped without an error.
			if (DispatchContainerCA.checkIsValidDispatchContainer(context, container)) {
				existingDispatchContainerList.add(new DispatchContainerCA(this, container));
			}
		}

		_log.trace("existingDispatchContainerList : {}", existingDispatchContainerList);
		_log.trace("retrieveExistingContainerData [Change Order] end");
		return existingDispatchContainerList;
	}
	
	/**
	 * Orchestrate internal dispatch.
	 *
	 * @param context the context
	 * @return the ecm report
	 * @throws Exception the exception
	 */
	@Override
	public ECMReport orchestrateInternalDispatch(Context context) throws Exception {
		_log.trace("orchestrateInternalDispatch [Change Order] start");
		List<DispatchContainerCA> allContainers = this._keyToContainer.values().stream().flatMap(List::stream)
				.collect(Collectors.toList());

		ECMReport report = new ECMReport();
		for (DispatchContainerCA dispatchContainer : allContainers) {
			// Each container's report is merged in turn. An exception from one container stops the
			// loop, and the containers after it are left unorchestrated.
			report.addReport(dispatchContainer.performOrchestration(context, this._changeEntity));
		}
		_log.trace("orchestrateInternalDispatch [Change Order] end");
		return report;
	}

	/**
	 * Creates the virtual container.
	 *
	 * @param containerKey the container key
	 * @return the dispatch container CA
	 */
	@Override
	protected DispatchContainerCA createVirtualContainer(String containerKey) {
		return new DispatchContainerCA(this, containerKey);
	}

}
