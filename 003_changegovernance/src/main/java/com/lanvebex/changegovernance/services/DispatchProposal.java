/*
 * Builds a proposal that groups objects to dispatch under string keys, where each key maps to a
 * list of change containers. detailExistingContainers expands the governed change entity (change
 * request, change analysis or change order) to find its non-cancelled child containers. It records
 * those containers under their stored dispatch key, together with the physical ids of objects
 * their where-used paths already reference. proposeNewObjectToDispatch then computes a key for
 * each new object from its organization, collab space, both, or ECM group, and adds it to the
 * first container under that key, creating a virtual container when the key is new. Because
 * _objectAlreadyDispatched is filled only by detailExistingContainers, calling it first is what
 * lets later proposals skip objects that are already referenced.
 */
package com.lanvebex.changegovernance.services;

import com.lanvebex.changegovernance.interfaces.IChangeGovernanceEntity;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices;
import com.lanvebex.changegovernance.interfaces.IDispatchContainer;
import com.lanvebex.changegovernance.interfaces.IDispatchProposal;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.impl.ChangeActionUtil;
import com.lanvebex.enovia.changeaction.interfaces.IECMConfigurationDataSchema;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;
import com.lanvebex.enovia.changeorder.interfaces.IChangeOrder;
import com.lanvebex.enovia.changerequest.impl.ChangeAnalysis;
import com.lanvebex.enovia.changerequest.impl.ChangeRequest;
import com.lanvebex.enovia.changerequest.interfaces.IChangeAnalysis;
import com.lanvebex.enovia.changerequest.interfaces.IChangeRequest;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeConstants;
import com.lanvebex.enovia.unifiedchange.services.ChangeMaturityServices;
import com.lanvebex.enovia.unifiedchange.utils.PLMJUnifiedChangeUtils;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Helper class to generate a dispatch proposal from an {@link IChangeGovernanceEntity}
 * @see IDispatchProposal
 */
public class DispatchProposal implements IDispatchProposal {

	/**
	 * Logger for change governance
	 */
	protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeGovernance");

	/**
	 * Key name for existing containers without dispatch key
	 */
	public static final String NO_DISPATCH_KEY = "NO_DISPATCH_KEY";
	/**
	 * Key name for proposition without group (when dispatch method is {@link IChangeGovernanceServices.DispatchMethodKind#GROUPBY})
	 */
	public static final String NO_GROUP = "NO_GROUP";

	/**
	 * Entity whose containers are read. Its runtime type picks the expansion path and whether
	 * containers are change analyses (for a change request) or change actions (for anything else).
	 */
	private IChangeGovernanceEntity _changeEntity;

	/**
	 * Selects which key computation proposeNewObjectToDispatch uses.
	 */
	private IChangeGovernanceServices.DispatchMethodKind _dispatchKind;
	/**
	 * Dispatch key to containers. Existing containers are appended in query order, and new objects
	 * are only ever attached to the container at index 0 of a key's list.
	 */
	private Map<String, java.util.List<IDispatchContainer>> _keyToContainer = new HashMap<String, java.util.List<IDispatchContainer>>();
	/**
	 * Physical ids read from container where-used paths. addItemToDispatch checks this list and
	 * silently drops any id it contains; the list is searched linearly on each check.
	 */
	private java.util.List<String> _objectAlreadyDispatched = new ArrayList<String>();


	/**
	 * Stores both arguments as given; the proposal starts with no keys and no already-dispatched
	 * ids.
	 */
	public DispatchProposal(IChangeGovernanceEntity changeEntity, IChangeGovernanceServices.DispatchMethodKind dispatchKind) {
		this._changeEntity = changeEntity;
		this._dispatchKind = dispatchKind;
	}

	/**
	 * Returns the HashMap's own entry view, so removals through it change this proposal.
	 */
	public Set<Map.Entry<String, List<IDispatchContainer>>> entrySet() {
		return this._keyToContainer.entrySet();
	}

	public Set<String> keySet() {
		return this._keyToContainer.keySet();
	}

	/**
	 * Returns null for a key that was never added, as HashMap.get does.
	 */
	public List<IDispatchContainer> get(String key) {
		return  this._keyToContainer.get(key);
	}

	public boolean containsKey(String dispatchKey) {
		return  this._keyToContainer.containsKey(dispatchKey);
	}

	/**
	 * get Change Entity
	 */
	@Override
	public IChangeGovernanceEntity getChangeEntity() {
		return _changeEntity;
	}

	/**
	 * Routes on the entity's runtime type; an entity matching none of the three interfaces leaves
	 * the proposal unchanged.
	 */
	public void detailExistingContainers(matrix.db.Context context) throws Exception {
		if (_changeEntity instanceof IChangeRequest) {
			detailExistingChangeRequest(context);
		} else if (_changeEntity instanceof IChangeAnalysis) {
			detailExistingChangeAnalysis(context);
		} else if (_changeEntity instanceof IChangeOrder) {
			detailExistingChangeOrder(context);
		}
	}

	/**
	 * Shared select list for the three detail methods. The dispatch key and on-hold strings must
	 * match exactly the ones read back in addDispatchContainerFromBus, and the last entry is the
	 * caller-specific where-used path select, read there as a list.
	 */
	private StringList getContainerSelectables(matrix.db.Context context, String hackForWhereUsedSelect) {
		StringList containerSelectables = new StringList();
		containerSelectables.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
		containerSelectables.add((String) PLMJUnifiedChangeConstants.NAME_SELECTABLE);
		containerSelectables.add(PLMJUnifiedChangeConstants.TYPE_SELECTABLE);
		containerSelectables.add(PLMJUnifiedChangeConstants.POLICY_SELECTABLE);
		containerSelectables.add((String) PLMJUnifiedChangeConstants.CURRENT_SELECTABLE);
		containerSelectables.add((String) PLMJUnifiedChangeConstants.ATTRIBUTE_TITLE_SELECTABLE);
		// The interface name is resolved from a schema property, so the select matches the on-hold
		// string rebuilt in addDispatchContainerFromBus.
		containerSelectables.add(
				"interface[" + PropertyUtil.getSchemaProperty(context, PLMJUnifiedChangeConstants.INTERFACE_CHANGE_ON_HOLD)
						+ "]");

		containerSelectables.add("attribute[Change Dispatch Memory.Dispatch Key]");

		containerSelectables.add(hackForWhereUsedSelect);
		return containerSelectables;
	}

	/**
	 * Collects the physical ids of the change analyses directly under the change request, then
	 * queries them with the container selects and turns each row into a container.
	 */
	private void detailExistingChangeRequest(matrix.db.Context context) throws Exception {
		_log.trace("detailExistingChangeRequest start");
		ChangeRequest changeRequest = (ChangeRequest) _changeEntity;

		StringList objSelects = new StringList();
		objSelects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
		// Cancelled change analyses are excluded, so they never become containers.
		String objectWhere = "policy!=" + PLMJUnifiedChangeConstants.POLICY_CANCELLED;

		ExpandParams params = ExpandParams.getParams();
		params.setRelPattern(PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context));
		params.setTypePattern("*");
		params.setBusSelects(objSelects);

		params.setObjWhere(objectWhere);

		// Only outgoing relationships, one level deep, are followed.
		params.setGetTo(false);
		params.setGetFrom(true);
		params.setRecurse((short) 1);

		StringList chaIds = new StringList();
		try (ExpansionIterator expansionIterator = changeRequest.getBusinessObject().getExpansionIterator(context, params)) {
			while (expansionIterator.hasNext()) {
				RelationshipWithSelect relationship = expansionIterator.next();
				BusinessObjectWithSelect bows = relationship.getTarget();
				String chaId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
				_log.trace("chaId {}", chaId);
				chaIds.add(chaId);
			}
		}

		// For each change analysis, this select returns the first path element's physical id for
		// each impact-basis path; these ids become the objects treated as already dispatched.
		String hackForWhereUsedSelect = "paths[" + PLMJUnifiedChangeUtils.getPath_AbstractChangeAnalysisImpactBasis(context)
				+ "].path." + PLMJUnifiedChangeConstants.PATH_ELEMENT_0_PHYSICALID_SELECTABLE;
		StringList containerSelectables = getContainerSelectables(context, hackForWhereUsedSelect);

		QueryParams qparams = QueryParams.getParams();
		qparams.setIds(chaIds);
		qparams.setSelectStatements(containerSelectables);
		qparams.setSubstitute(false);

		// try-with-resources closes the query iterator even when building containers throws.
		try (QueryIterator queryIterator = qparams.exec(context)) {
			this.addDispatchContainerFromBus(context, queryIterator, hackForWhereUsedSelect);
		}
		_log.trace("detailExistingChangeRequest end");
	}

	/**
	 * Goes up to the owning change request and expands two levels across analysis and
	 * implementation relationships. Level 1 rows are analyses and level 2 rows are change actions.
	 * Each action is attributed to the analysis id most recently read at level 1.
	 */
	private void detailExistingChangeAnalysis(matrix.db.Context context) throws Exception {
		_log.trace("detailExistingChangeAnalysis start");
		ChangeAnalysis changeAnalysis = (ChangeAnalysis) this._changeEntity;
		ChangeRequest changeRequest = (ChangeRequest) changeAnalysis.getOwningChangeRequest(context);

		StringList objSelects = new StringList();
		objSelects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);

		String relPattern = PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context) + ","
				+ PLMJUnifiedChangeUtils.getRel_ChangeImplementation(context);

		String whereChaType = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAnalysis(context) + "]==TRUE";
		String whereActionType = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(context) + "]==TRUE";

		// Keeps both analyses and actions in the expansion, but drops cancelled ones of either
		// kind.
		String objWhere = "(" + whereChaType + " AND policy!=" + PLMJUnifiedChangeConstants.POLICY_CANCELLED + ") OR ("
				+ whereActionType + " AND policy!=" + PLMJUnifiedChangeConstants.POLICY_CANCELLED + ")";

		ExpandParams params = ExpandParams.getParams();
		params.setRelPattern(relPattern);
		params.setTypePattern("*");
		params.setObjWhere(objWhere);
		params.setBusSelects(objSelects);
		params.setGetTo(false);
		params.setGetFrom(true);
		params.setRecurse((short) 2);

		StringList caMyImpacts = new StringList();

		try (ExpansionIterator expansionIterator = changeRequest.getBusinessObject().getExpansionIterator(context, params)) {
			// Starting from an empty string keeps the equals test below from failing on a level-2
			// row that arrives before any level-1 row.
			String chaId = "";
			String caId = "";
			StringList caOtherImpacts = new StringList();
			while (expansionIterator.hasNext()) {
				RelationshipWithSelect relationship = expansionIterator.next();
				BusinessObjectWithSelect bows = relationship.getTarget();

				if (relationship.getLevel() == 1) {
					chaId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
					_log.trace("chaId {}", chaId);
				} else {
					caId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
					_log.trace("caId {}", caId);
					// Example: for this analysis A and rows A, CA1, B, CA2, CA1 goes to
					// caMyImpacts and CA2 to caOtherImpacts, so only CA1 is queried unless full
					// orchestration is enabled.
					if (chaId.equals(changeAnalysis.getPhysicalId()))
						caMyImpacts.add(caId);
					else
						caOtherImpacts.add(caId);
				}
			}
			// With full impact analysis orchestration, the change actions of the other change analyses
			// are also taken into account, so that their already dispatched objects are known.
			if (PLMJUnifiedChangeUtils.getEnableFullImpactAnalysisOrchestration(context))
				caMyImpacts.addAll((matrix.util.List) caOtherImpacts);
		}

		// From each change action, follows proposed activities to their proposed where paths and
		// reads each path's first element physical id, giving the objects that action already
		// holds.
		String hackForWhereUsedSelect = "from[" + ChangeActionUtil.getRel_ProposedActivities(context) + "].to.paths["
				+ ChangeActionUtil.getProposedWherePathtype(context) + "].path." + "element[0].physicalid";
		StringList containerSelectables = getContainerSelectables(context, hackForWhereUsedSelect);

		// Only the ids in caMyImpacts are queried, so actions left in caOtherImpacts contribute
		// neither containers nor already-dispatched ids.
		QueryParams qparams = QueryParams.getParams();
		qparams.setIds(caMyImpacts);
		qparams.setSelectStatements(containerSelectables);
		qparams.setSubstitute(false);

		try (QueryIterator queryIterator = qparams.exec(context)) {
			this.addDispatchContainerFromBus(context, queryIterator, hackForWhereUsedSelect);
		}
		_log.trace("detailExistingChangeAnalysis end");
	}

	/**
	 * Collects the non-cancelled change actions directly under the change order, one level deep,
	 * and builds containers from them.
	 */
	private void detailExistingChangeOrder(matrix.db.Context context) throws Exception {
		_log.trace("detailExistingChangeOrder start");
		ChangeOrder changeOrder = (ChangeOrder) this._changeEntity;

		StringList objSelects = new StringList();
		objSelects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);

		String relPattern = PLMJUnifiedChangeUtils.getRel_ChangeAction(context);

		String whereCaType = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(context) + "]==TRUE";

		String objWhere = whereCaType + " AND policy!=" + PLMJUnifiedChangeConstants.POLICY_CANCELLED;

		ExpandParams params = ExpandParams.getParams();
		params.setRelPattern(relPattern);
		params.setTypePattern("*");
		params.setObjWhere(objWhere);
		params.setBusSelects(objSelects);
		params.setGetTo(false);
		params.setGetFrom(true);
		params.setRecurse((short) 1);

		StringList caIds = new StringList();

		try (ExpansionIterator expansionIterator = changeOrder.getBusinessObject().getExpansionIterator(context, params)) {
			while (expansionIterator.hasNext()) {
				RelationshipWithSelect relationship = expansionIterator.next();
				BusinessObjectWithSelect bows = relationship.getTarget();
				String caId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
				_log.trace("caId {}", caId);
				caIds.add(caId);
			}
		}

		// Same where-used select as for a change analysis, since here the containers are change
		// actions too.
		String hackForWhereUsedSelect = "from[" + ChangeActionUtil.getRel_ProposedActivities(context) + "].to.paths["
				+ ChangeActionUtil.getProposedWherePathtype(context) + "].path." + "element[0].physicalid";
		StringList containerSelectables = getContainerSelectables(context, hackForWhereUsedSelect);

		QueryParams qparams = QueryParams.getParams();
		qparams.setIds(caIds);
		qparams.setSelectStatements(containerSelectables);
		qparams.setSubstitute(false);

		try (QueryIterator queryIterator = qparams.exec(context)) {
			this.addDispatchContainerFromBus(context, queryIterator, hackForWhereUsedSelect);
		}
		_log.trace("detailExistingChangeOrder end");
	}

	/**
	 *  Propose new objects to Dispatch
	 */
	public void proposeNewObjectToDispatch(matrix.db.Context context, java.util.List<String> oids) throws Exception {
		// A null dispatch kind makes this switch throw a NullPointerException.
		switch (_dispatchKind) {
		case ORGANIZATION:
			dispatchFromOrganization(context, oids);
			break;
		case COLLABSPACE:
			dispatchFromCollabSpace(context, oids);
			break;
		case ORGANIZATIONANDCOLLABSPACE:
			dispatchFromOrganizationAndCollabSpace(context, oids);
			break;
		case GROUPBY:
			dispatchFromGroup(context, oids);
			break;
		}
	}

	/**
	 * Reads all objects in one query and keys each object by its organization value.
	 */
	private void dispatchFromOrganization(matrix.db.Context context, java.util.List<String> oids) throws Exception {
		_log.trace("dispatchFromOrganization starts : {}", oids);
		StringList selects = new StringList();
		selects.add(PLMJUnifiedChangeConstants.ORGANIZATION_SELECTABLE);
		selects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
		QueryParams params = QueryParams.getParams();
		params.setIds(new StringList(oids));
		params.setSelectStatements(selects);
		params.setSubstitute(false);

		QueryIterator qIt = null;
		try {
			qIt = params.exec(context);
			// Every row goes through addItemToDispatch, which drops already-dispatched ids.
			while (qIt != null && qIt.hasNext()) {
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qIt.next();
				String objPhysicalId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
				_log.trace("physicalid : {}", objPhysicalId);
				String organization = bows.getSelectData(PLMJUnifiedChangeConstants.ORGANIZATION_SELECTABLE);
				_log.trace("organization : {}", organization);
				this.addItemToDispatch(context, organization, objPhysicalId);
			}
		} finally {
			if (qIt != null)
				qIt.close();
		}

		_log.trace("dispatchFromOrganization end");
	}

	/**
	 * Same flow as dispatchFromOrganization, but the key is the object's project (collab space)
	 * value.
	 */
	private void dispatchFromCollabSpace(matrix.db.Context context, java.util.List<String> oids) throws Exception {
		_log.trace("dispatchFromCollabSpace starts : {}", oids);
		StringList selects = new StringList();
		selects.add(PLMJUnifiedChangeConstants.PROJECT_SELECTABLE);
		selects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
		QueryParams params = QueryParams.getParams();
		params.setIds(new StringList(oids));
		params.setSelectStatements(selects);
		params.setSubstitute(false);

		QueryIterator qIt = null;
		try {
			qIt = params.exec(context);
			while (qIt != null && qIt.hasNext()) {
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qIt.next();
				String objPhysicalId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
				_log.trace("physicalid : {}", objPhysicalId);
				String project = bows.getSelectData(PLMJUnifiedChangeConstants.PROJECT_SELECTABLE);
				_log.trace("project : {}", project);
				this.addItemToDispatch(context, project, objPhysicalId);
			}
		} finally {
			if (qIt != null)
				qIt.close();
		}

		_log.trace("dispatchFromCollabSpace end");

	}

	/**
	 * Keys each object by both organization and project, so objects share a container only when
	 * both values match.
	 */
	private void dispatchFromOrganizationAndCollabSpace(matrix.db.Context context, java.util.List<String> oids)
			throws Exception {
		_log.trace("dispatchFromOrganizationAndCollabSpace starts : {}", oids);
		StringList selects = new StringList();
		selects.add(PLMJUnifiedChangeConstants.ORGANIZATION_SELECTABLE);
		selects.add(PLMJUnifiedChangeConstants.PROJECT_SELECTABLE);
		selects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
		QueryParams params = QueryParams.getParams();
		params.setIds(new StringList(oids));
		params.setSelectStatements(selects);
		params.setSubstitute(false);

		QueryIterator qIt = null;
		try {
			qIt = params.exec(context);
			while (qIt != null && qIt.hasNext()) {
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qIt.next();
				String objPhysicalId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
				_log.trace("physicalid : {}", objPhysicalId);
				String organization = bows.getSelectData(PLMJUnifiedChangeConstants.ORGANIZATION_SELECTABLE);
				_log.trace("organization : {}", organization);
				String project = bows.getSelectData(PLMJUnifiedChangeConstants.PROJECT_SELECTABLE);
				_log.trace("project : {}", project);

				// Example: organization "OrgA" and project "P1" give key "OrgA|P1". The same
				// project under "OrgB" gives a separate key.
				String key = organization + "|" + project;
				_log.trace("key : {}", key);
				this.addItemToDispatch(context, key, objPhysicalId);
			}
		} finally {
			if (qIt != null)
				qIt.close();
		}

		_log.trace("dispatchFromOrganizationAndCollabSpace end");
	}

	/**
	 * Keys each object by the ECM group derived from its type and policy, read from the change
	 * action configuration data schema.
	 */
	private void dispatchFromGroup(matrix.db.Context context, java.util.List<String> oids) throws Exception {
		_log.trace("dispatchFromGroup starts : {}", oids);
		IECMConfigurationDataSchema dataSchema = ChangeActionFactory.CreateChangeActionFactory().getDataSchemaInterface();
		StringList selects = new StringList();
		selects.add(PLMJUnifiedChangeConstants.TYPE_SELECTABLE);
		selects.add(PLMJUnifiedChangeConstants.POLICY_SELECTABLE);
		selects.add(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
		QueryParams params = QueryParams.getParams();
		params.setIds(new StringList(oids));
		params.setSelectStatements(selects);
		params.setSubstitute(false);

		QueryIterator qIt = null;
		try {
			qIt = params.exec(context);
			while (qIt != null && qIt.hasNext()) {
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qIt.next();
				String objPhysicalId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
				_log.trace("physicalid : {}", objPhysicalId);
				String type = bows.getSelectData(PLMJUnifiedChangeConstants.TYPE_SELECTABLE);
				_log.trace("type : {}", type);
				String policy = bows.getSelectData(PLMJUnifiedChangeConstants.POLICY_SELECTABLE);
				_log.trace("policy : {}", policy);
				String ecmGroup = dataSchema.getECMGroupFromTypeAndPolicy(context, type, policy);
				// Objects with no configured group are gathered under NO_GROUP instead of a null
				// or empty key.
				if (ecmGroup == null || ecmGroup.isEmpty()) {
					ecmGroup = NO_GROUP;
				}
				_log.trace("key : {}", ecmGroup);
				this.addItemToDispatch(context, ecmGroup, objPhysicalId);
			}
		} finally {
			if (qIt != null)
				qIt.close();
		}

		_log.trace("dispatchFromGroup end");

	}

	/**
	 * Turns each queried container row into a DispatchContainer and files it under its stored
	 * dispatch key.
	 */
	private void addDispatchContainerFromBus(matrix.db.Context context, QueryIterator queryIterator,
			String hackForWhereUsedSelect) throws Exception {
		while (queryIterator.hasNext()) {
			BusinessObjectWithSelect bows = (BusinessObjectWithSelect) queryIterator.next();
			String physicalId = bows.getSelectData(PLMJUnifiedChangeConstants.PHYSICALID_SELECTABLE);
			_log.trace("physicalId : {}", physicalId);

			String dispatchKey = bows.getSelectData("attribute[Change Dispatch Memory.Dispatch Key]");
			_log.trace("dispatchKey : {}", dispatchKey);

			String name = bows.getSelectData((String) PLMJUnifiedChangeConstants.NAME_SELECTABLE);
			String type = bows.getSelectData(PLMJUnifiedChangeConstants.TYPE_SELECTABLE);
			String policy = bows.getSelectData(PLMJUnifiedChangeConstants.POLICY_SELECTABLE);
			String state = bows.getSelectData((String) PLMJUnifiedChangeConstants.CURRENT_SELECTABLE);
			String title = bows.getSelectData((String) PLMJUnifiedChangeConstants.ATTRIBUTE_TITLE_SELECTABLE);
			String onHold = bows.getSelectData("interface["
					+ PropertyUtil.getSchemaProperty(context, PLMJUnifiedChangeConstants.INTERFACE_CHANGE_ON_HOLD) + "]");

			// The where-used ids are added to the shared list before the on-hold and maturity
			// test, so objects held by skipped containers are still blocked from new proposals.
			StringList whereUsedList = bows.getSelectDataList(hackForWhereUsedSelect);
			if (whereUsedList != null && !whereUsedList.isEmpty()) {
				_objectAlreadyDispatched.addAll(whereUsedList);
			}
			// in case of missing dispatch key, put container under the default key
			if (dispatchKey == null || dispatchKey.isEmpty()){
				dispatchKey = NO_DISPATCH_KEY;
			}

			//If container is on hold
			if ((onHold != null && onHold.equalsIgnoreCase("TRUE")) ||
				//If container is beyond In Approval
			    ChangeMaturityServices.compareState(context, policy, state, PropertyUtil.getSchemaProperty(context, "policy", policy, PLMJUnifiedChangeConstants.STATE_IN_APPROVAL)) > 0)
				continue;

			// Containers that are on hold, or whose state compares after In Approval in their
			// policy, were skipped above. Only containers in earlier states reach this point.
			DispatchContainer container = new DispatchContainer();
			// Same rule as createVirtualContainer: analyses under a change request, change actions
			// otherwise.
			container._containerType = _changeEntity instanceof IChangeRequest ? DispatchContainer.DispatchContainerType.CHANGE_ANALYSIS
					: DispatchContainer.DispatchContainerType.CHANGE_ACTION;
			// Marks the container as existing in the database, unlike the ones
			// createVirtualContainer builds.
			container._isVirtual = false;
			container._physicalId = physicalId;
			container._name = name;
			container._type = type;
			container._policy = policy;
			container._title = title;
			if (whereUsedList != null && !whereUsedList.isEmpty()) {
				// Each container keeps its own copy of the ids it already holds, in addition to
				// the proposal-wide list.
				container._objectAlreadyDispatchedPhysicalIds.addAll((matrix.util.List) whereUsedList);
			}

			// The list is created on first use. Several existing containers can share one key and
			// keep their query order.
			if (!_keyToContainer.containsKey(dispatchKey)) {
				_keyToContainer.put(dispatchKey, new ArrayList<IDispatchContainer>());
			}
			_keyToContainer.get(dispatchKey).add(container);
		}
	}


	/**
	 * Add new objects to dispatch.
	 */
	public void addItemToDispatch(matrix.db.Context context, String key, String pid) {
		// Adds pid to the first container under key, creating a list with one virtual container
		// when the key is new. Example: "OrgA" absent, so a virtual container gets pid X; a later
		// Y under "OrgA" joins the same container. If existing containers were filed under "OrgA",
		// X goes to the first of them.
		_log.trace("new item to dispatch key : {}, pid : {}", key, pid);
		// Ids already referenced by an existing container are dropped here without error.
		if (_objectAlreadyDispatched.contains(pid)) {
			return;
		}

		if (!_keyToContainer.containsKey(key)) {
			_keyToContainer.put(key, new ArrayList<IDispatchContainer>());
			DispatchContainer container = createVirtualContainer(context);
			_keyToContainer.get(key).add(container);
		}

		((DispatchContainer) _keyToContainer.get(key).get(0))._objectToDispatchPhysicalIds.add(pid);
	}

	/**
	 * Builds an unsaved container whose type and policy come from the entity kind: change analysis
	 * for a change request, change action otherwise. It has no name, title or physical id.
	 */
	private DispatchContainer createVirtualContainer(matrix.db.Context context) {
		DispatchContainer container = new DispatchContainer();
		if (_changeEntity instanceof IChangeRequest) {
			container._containerType = DispatchContainer.DispatchContainerType.CHANGE_ANALYSIS;
			container._policy = PLMJUnifiedChangeUtils.getPolicy_ChangeAnalysis(context);
			container._type = PLMJUnifiedChangeUtils.getType_ChangeAnalysis(context);
		} else {
			container._containerType = DispatchContainer.DispatchContainerType.CHANGE_ACTION;
			container._policy = PLMJUnifiedChangeUtils.getPolicy_ChangeAction(context);
			container._type = PLMJUnifiedChangeUtils.getType_ChangeAction(context);
		}
		// Virtual containers exist only in this proposal until something creates them in the
		// database.
		container._isVirtual = true;

		return container;
	}
}
