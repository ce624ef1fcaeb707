/*
 * Builds the dispatch proposal for a change analysis. The base constructor first checks
 * implementation-management privileges. It then expands from the owning change request to collect
 * existing change action containers. It loads and validates their data and groups them by dispatch
 * key, and only after that does this constructor set the default container type and policy. When
 * nothing has been added by hand, the default resources to dispatch are the analysis's impacted
 * items marked IMPACTED. Orchestration runs each container's own orchestration in turn and merges
 * the resulting reports into one.
 */
package com.lanvebex.changegovernance.dispatcher.proposal;

import com.lanvebex.changegovernance.dispatcher.container.DispatchContainer;
import com.lanvebex.changegovernance.dispatcher.container.DispatchContainerCA;
import com.lanvebex.enovia.changerequest.CHAPointer.ImpactedItem.ImpactedItem;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.changerequestitf.CHAPointer.XImpactedItemStatus;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQuerySelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQueryWithResults;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * The Class DispatchProposalCHA
 */
public class DispatchProposalCHA extends DispatchProposal<ChangeAnalysis, DispatchContainerCA> {

	/**
	 * Instantiates a new dispatch proposal CHA.
	 *
	 * @param context the context
	 * @param changeGovernanceEntity the change governance entity
	 * @throws Exception the exception
	 */
	public DispatchProposalCHA(Context context, ChangeAnalysis changeGovernanceEntity) throws Exception {
		// The base constructor does the privilege check and all container loading. The two
		// defaults below are assigned only after it returns, so they are still null while existing
		// containers are being built.
		super(context, changeGovernanceEntity);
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
	public void checkOrchestrationPrivilege(Context context, ChangeAnalysis changeGovernanceEntity) throws Exception {
		// This runs from the base constructor before any container is read. If it throws, the
		// proposal is never built.
		changeGovernanceEntity.checkImplementationManagementPrivileges(context);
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
		_log.trace("retrieveDefaultObjectToDispatch [Change Analysis] start");
		Set<ResourceHandler> resourceListToDispatch = new HashSet<>();

		// The base class calls this only when the proposal is still EMPTY at visualization. Any
		// item whose status is not IMPACTED is skipped, and the Set drops handlers that compare
		// equal.
		List<ImpactedItem> impactedItemList = this._changeEntity.getInternalImpactedItems(context);
		for (ImpactedItem impactedItem : impactedItemList) {
			if (impactedItem.getXImpactedItemStatus() == XImpactedItemStatus.IMPACTED) {
				resourceListToDispatch.add(impactedItem.getResourceHandler());
			}
		}
		_log.trace("resourcesToDispatch : {}", resourceListToDispatch);
		_log.trace("retrieveDefaultObjectToDispatch [Change Analysis] end");
		return resourceListToDispatch;
	}

	/**
	 * Retrieve existing container ids.
	 *
	 * @param context the context
	 * @return the list
	 * @throws Exception the exception
	 */
	@Override
	protected List<String> retrieveExistingContainerIds(Context context) throws Exception {
		_log.trace("retrieveExistingContainerIds [Change Analysis] start");
		// Only the first owning change request is used. An empty id list makes get(0) throw, so
		// the analysis must have at least one owning request.
		BusinessObject chaBusinessObject = new BusinessObject(
				this._changeEntity.getOwningChangeRequestIds(context).get(0));

		StringList objectSelects = new StringList();
		objectSelects.add("physicalid");
		objectSelects.add("attribute[Change Dispatch Memory.Dispatch Key]");
		// The expansion follows both relationships outward from the request. Level-1 rows are
		// change analyses and level-2 rows are change actions, and the where clause accepts either
		// kind unless its policy is the cancelled one.
		String relPattern = PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context) + ","
				+ PLMJUnifiedChangeUtils.getRel_ChangeImplementation(context);
		String chaWhere = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAnalysis(context)
				+ "]==TRUE AND policy!='" + PropertyUtil.getSchemaProperty(context, "policy_Cancelled") + "'";
		String ciWhere = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(context)
				+ "]==TRUE AND policy!='" + PropertyUtil.getSchemaProperty(context, "policy_Cancelled") + "'";
		String wherePattern = "(" + chaWhere + ") OR (" + ciWhere + ")";

		ExpandParams expandParams = ExpandParams.getParams();
		expandParams.setRelPattern(relPattern);
		expandParams.setTypePattern("*");
		expandParams.setObjWhere(wherePattern);
		expandParams.setBusSelects(objectSelects);
		expandParams.setGetTo(false);
		expandParams.setGetFrom(true);
		// A depth of 2 stops at the change actions and never goes below them.
		expandParams.setRecurse((short) 2);
		expandParams.setDerivedTypes(true);

		Map<String, StringList> containerIdsMap = new HashMap<>();

		boolean enableFullImpactAnalysisOrchestrationFlag = PLMJUnifiedChangeUtils
				.getEnableFullImpactAnalysisOrchestration(context);
		Set<String> dispatchKeyToRemoveSet = new HashSet<>();

		try (ExpansionIterator expansionIt = chaBusinessObject.getExpansionIterator(context, expandParams)) {
			// Each level-2 row is credited to the most recent level-1 row seen. This relies on the
			// iterator listing an analysis's children right after it.
			String chaId = "";
			String caId = "";
			while (expansionIt.hasNext()) {
				RelationshipWithSelect relWithSelect = expansionIt.next();
				BusinessObjectWithSelect targetBusObjWithSelect = relWithSelect.getTarget();

				if (relWithSelect.getLevel() == 1) {
					chaId = targetBusObjWithSelect.getSelectData("physicalid");
					_log.trace("chaId {}", chaId);
					continue;
				}

				caId = targetBusObjWithSelect.getSelectData("physicalid");
				_log.trace("caId {}", caId);
				String dispatchKey = targetBusObjWithSelect
						.getSelectData("attribute[Change Dispatch Memory.Dispatch Key]");
				// A missing or empty key becomes NO_DISPATCH_KEY, so containers without a key
				// still share one group.
				if (dispatchKey == null || dispatchKey.isEmpty()) {
					dispatchKey = DispatchContainer.NO_DISPATCH_KEY;
				}

				// Containers under the current analysis win over those from sibling analyses. For
				// example, a sibling gives CA1 with key K, so the map holds K=[CA1] and the remove
				// set holds {K}. The current analysis then gives CA2 with key K, so K leaves the
				// set, the list is reset, and the map holds K=[CA2]. A later sibling CA3 with key
				// K is then skipped at the check below.
				if (chaId.equals(this._changeEntity.getPhysicalId())) {
					// Container under the current Change Analysis
					if (dispatchKeyToRemoveSet.contains(dispatchKey)) {
						// Drop the containers collected from other Change Analyses for this key
						dispatchKeyToRemoveSet.remove(dispatchKey);
						containerIdsMap.put(dispatchKey, new StringList());
					}
					containerIdsMap.putIfAbsent(dispatchKey, new StringList());
					containerIdsMap.get(dispatchKey).add(caId);
				} else {
					// Container under another Change Analysis of the same Change Request
					if (enableFullImpactAnalysisOrchestrationFlag) {
						// A key that is in the map but not in the remove set belongs to the
						// current analysis, so sibling containers for it are skipped. Keys still
						// owned by siblings keep collecting their containers.
						if (!dispatchKeyToRemoveSet.contains(dispatchKey)
								&& containerIdsMap.containsKey(dispatchKey)) {
							continue;
						}
						dispatchKeyToRemoveSet.add(dispatchKey);
						containerIdsMap.putIfAbsent(dispatchKey, new StringList());
						containerIdsMap.get(dispatchKey).add(caId);
					}
				}
			}
		}

		// The keys are dropped here, since the base constructor rebuilds the grouping from each
		// container's own dispatch key. Order follows HashMap iteration.
		List<String> containerPids = containerIdsMap.values().stream().flatMap(StringList::stream)
				.collect(Collectors.toList());

		_log.trace("containerPids : {}", containerPids);
		_log.trace("retrieveExistingContainerIds [Change Analysis] end");
		return containerPids;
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
		_log.trace("retrieveExistingContainerData [Change Analysis] start");
		SingleObjectQuerySelectParams params = new SingleObjectQuerySelectParams();
		// All ids go into a single query rather than one query per container.
		params.addPid(containerIds);
		params.addSelectable(DispatchContainerCA.getContainerSelectables(context));

		SingleObjectQueryWithResults queryRes = params.query(context);

		List<DispatchContainerCA> existingDispatchContainerList = new ArrayList<>();

		for (BusinessObjectWithSelect container : queryRes.getListElementWithSelect()) {
			// Containers that fail validation are left out, so they never reach the base map and
			// their resources are not counted as already dispatched.
			if (DispatchContainerCA.checkIsValidDispatchContainer(context, container)) {
				existingDispatchContainerList.add(new DispatchContainerCA(this, container));
			}
		}
		
		_log.trace("existingDispatchContainerList : {}", existingDispatchContainerList);
		_log.trace("retrieveExistingContainerData [Change Analysis] end");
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
		_log.trace("orchestrateInternalDispatch [Change Analysis] start");
		// This covers containers loaded at construction plus any virtual ones that
		// getOrCreateContainer added for new keys.
		List<DispatchContainerCA> allContainers = this._keyToContainer.values().stream().flatMap(List::stream)
				.collect(Collectors.toList());

		ECMReport report = new ECMReport();
		for (DispatchContainerCA dispatchContainer : allContainers) {
			// An exception from any container stops the loop and propagates. Containers already
			// orchestrated are not undone, and the base class does not reach COMPLETE.
			report.addReport(dispatchContainer.performOrchestration(context, this._changeEntity));
		}
		_log.trace("orchestrateInternalDispatch [Change Analysis] end");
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
		// This is built from the key alone, unlike loaded containers, which are built from query
		// results. getOrCreateContainer stores it as the single entry for a key not yet in the
		// map.
		return new DispatchContainerCA(this, containerKey);
	}

}
