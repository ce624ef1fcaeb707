/*
 * Builds the dispatch proposal for a change request. Its default items to dispatch are the
 * request's internal affected items, and its containers are change analysis objects. The
 * constructor sets the default container policy and type from configuration. When dispatch-key
 * selectables are configured, it installs a custom-selectable dispatch method that later calls to
 * setDispatchMethod cannot replace. Existing containers are found in two steps: first the physical
 * ids of the connected, non-cancelled analyses, then one query that loads and filters them.
 * Orchestration runs each grouped container against the same change request and merges their
 * reports.
 */
package com.lanvebex.changegovernance.dispatcher.proposal;

import com.lanvebex.changegovernance.dispatcher.XDispatchMethodKind;
import com.lanvebex.changegovernance.dispatcher.container.DispatchContainerCHA;
import com.lanvebex.changegovernance.dispatcher.proposal.method.DispatchByCustomSelectable;
import com.lanvebex.changegovernance.dispatcher.proposal.method.DispatchMethod;
import com.lanvebex.enovia.changerequest.CRPointer.AffectedItem.AffectedItem;
import com.lanvebex.enovia.changerequest.impl.ChangeRequest;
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

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class DispatchProposalCR extends DispatchProposal<ChangeRequest, DispatchContainerCHA>
{
	/**
	 * True when configured key selectables were found; once true, the custom dispatch method stays
	 * in place for the life of this proposal.
	 */
	private final boolean _customSelectableEnabled;

	public DispatchProposalCR(Context iContext, ChangeRequest iChangeEntity) throws Exception
	{
		super(iContext, iChangeEntity);

		_defaultContainerPolicy = PLMJUnifiedChangeUtils.getPolicy_ChangeAnalysis(iContext);
		_defaultContainerType = PLMJUnifiedChangeUtils.getCRIATypeToCreateInDispatch(iContext);
		// An empty configured type falls back to the change analysis type from the dictionary, so
		// the default type comes from the dictionary rather than being left empty.
		if (_defaultContainerType.isEmpty()) {
			_defaultContainerType = PLMJUnifiedChangeUtils.getType_ChangeAnalysis(iContext);
		}

		StringList lCHADispatchKeySelectables = PLMJUnifiedChangeUtils.getCRIADispatchKeySelectables(iContext);
		// A non-empty selectable list switches the proposal to custom-selectable dispatch; the
		// final flag has to be assigned in both branches.
		if (!lCHADispatchKeySelectables.isEmpty()) {
			_dispatchMethod = new DispatchByCustomSelectable(this, lCHADispatchKeySelectables);
			_customSelectableEnabled = true;
		} else {
			_customSelectableEnabled = false;
		}
	}

	@Override
	public void checkOrchestrationPrivilege(Context iContext, ChangeRequest iChangeEntity) throws Exception
	{
		iChangeEntity.checkChangeAnalysisManagementPrivileges(iContext);
	}


	@Override
	public void setDispatchMethod(XDispatchMethodKind iDispatchMethodKind)
	{
		// Custom selectables take precedence: when they are configured, the requested kind is
		// ignored. Otherwise DispatchMethod.buildDispatchMethod maps the kind to one of four
		// methods, and stores null for any kind outside those four cases.
		if (!_customSelectableEnabled) {
			_dispatchMethod = DispatchMethod.buildDispatchMethod(iDispatchMethodKind, this);
		}
	}


	@Override
	public Set<ResourceHandler> retrieveDefaultObjectToDispatch(Context iContext) throws Exception
	{
		_log.trace("retrieveDefaultObjectToDispatch [Change Request] start");

		// A set, so handlers that compare equal are dispatched once even if several affected items
		// yield them.
		Set<ResourceHandler> resourcesToDispatch = new HashSet<>();
		for (AffectedItem lAffectedItem : _changeEntity.getInternalAffectedItems(iContext)) {
			resourcesToDispatch.add(lAffectedItem.getResourceHandler());
		}
		_log.trace("resourcesToDispatch : {}", resourcesToDispatch);

		_log.trace("retrieveDefaultObjectToDispatch [Change Request] end");

		return resourcesToDispatch;
	}

	@Override
	protected List<String> retrieveExistingContainerIds(Context iContext) throws Exception
	{
		_log.trace("retrieveExistingContainerIds [Change Request] start");

		StringList busSelectList = new StringList();
		busSelectList.add("physicalid");

		// Analyses under the cancelled policy are filtered out of the expansion, so they never
		// count as existing containers.
		String objectWhere = "policy!='" + PropertyUtil.getSchemaProperty(iContext, "policy_Cancelled") + "'";
		ExpandParams params = ExpandParams.getParams();
		params.setRelPattern(PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(iContext));
		params.setTypePattern("*");
		params.setBusSelects(busSelectList);
		params.setObjWhere(objectWhere);
		// Only the from side, one level deep: the analyses this request points to directly, and
		// nothing beyond them.
		params.setGetTo(false);
		params.setGetFrom(true);
		params.setRecurse((short) 1);
		params.setDerivedTypes(true);

		StringList lContainerPIDList = new StringList();
		// try-with-resources closes the iterator even when reading a target throws.
		try (ExpansionIterator expansionIterator = _changeEntity.getBusinessObject().getExpansionIterator(iContext, params)) {
			while (expansionIterator.hasNext()) {
				RelationshipWithSelect relItem = expansionIterator.next();
				String chaId = relItem.getTarget().getSelectData("physicalid");
				_log.trace("chaId {}", chaId);
				lContainerPIDList.add(chaId);
			}
		}
		_log.trace("containerPids : {}", lContainerPIDList);

		_log.trace("retrieveExistingContainerIds [Change Request] end");

		return lContainerPIDList;
	}

	@Override
	protected List<DispatchContainerCHA> retrieveExistingContainerData(Context iContext, List<String> iContainerPIDList) throws Exception
	{
		_log.trace("retrieveExistingContainerData [Change Request] start");

		SingleObjectQuerySelectParams queryCHA = new SingleObjectQuerySelectParams();
		// All container ids go into a single query rather than one query per container.
		queryCHA.addPid(iContainerPIDList);
		queryCHA.addSelectable(DispatchContainerCHA.getContainerSelectables(iContext));

		SingleObjectQueryWithResults results = queryCHA.query(iContext);

		List<DispatchContainerCHA> existingDispatchContainerList = new ArrayList<>();
		for (BusinessObjectWithSelect bows : results.getListElementWithSelect()) {
			String chaPid = bows.getSelectData("physicalid");
			// Analyses that fail the validity check are dropped without error; each kept one is
			// wrapped together with its change analysis, loaded from the request by physical id.
			if (DispatchContainerCHA.checkIsValidDispatchContainer(iContext, bows)) {
				//The CHA is in a valid state, we list it
				existingDispatchContainerList.add(new DispatchContainerCHA(this, bows, _changeEntity.getConnectedChangeAnalysis(iContext, chaPid)));
			}
		}
		_log.trace("existingDispatchContainerList : {}", existingDispatchContainerList);

		_log.trace("retrieveExistingContainerData [Change Request] end");

		return existingDispatchContainerList;
	}


	/**
	 * Orchestrate the internal dispatch on the ECM
	 *
	 * @param iContext
	 * @throws Exception
	 */
	@Override
	public ECMReport orchestrateInternalDispatch(Context iContext) throws Exception
	{
		_log.trace("orchestrateInternalDispatch [Change Request] start");

		// Containers are held in lists per dispatch key; flattening yields each list entry once,
		// in the map's iteration order, and every one is orchestrated against this same change
		// request.
		List<DispatchContainerCHA> lContainerList = _keyToContainer.values().stream().flatMap(List::stream).collect(Collectors.toList());
		ECMReport lECMReport = new ECMReport();
		for (DispatchContainerCHA lDispatchContainerCHA : lContainerList) {
			// Each container's report is merged into the one ECM report; an exception from any
			// container ends the loop, and no report is returned.
			lECMReport.addReport(lDispatchContainerCHA.performOrchestration(iContext, _changeEntity));
		}

		_log.trace("orchestrateInternalDispatch [Change Request] end");

		return lECMReport;
	}

	@Override
	protected DispatchContainerCHA createVirtualContainer(String iContainerKey)
	{
		// Built from its key alone, with no query data or change analysis attached, unlike the
		// containers made in retrieveExistingContainerData.
		return new DispatchContainerCHA(this, iContainerKey);
	}

}
