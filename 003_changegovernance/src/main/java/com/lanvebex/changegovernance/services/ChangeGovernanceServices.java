/*
 * Serves as the public facade for change governance and works in four ways. It reads change
 * details for a batch of objects in one query. It checks orchestration rights by casting the
 * change object to its concrete class. It builds and runs dispatch proposals. It finds the
 * reference objects that give applicability for a change action, change order or change request.
 * orchestrateIdsUnderChangeObject casts its argument to DispatchProposal, so it expects a proposal
 * such as the one buildDispatchProposal returns. The only shared state is the static logger.
 */
package com.lanvebex.changegovernance.services;

import com.lanvebex.changegovernance.dispatcher.XDispatchMethodKind;
import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposalCHA;
import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposalCO;
import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposalCR;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceEntity;
import com.lanvebex.changegovernance.interfaces.IChangeGovernanceServices;
import com.lanvebex.changegovernance.interfaces.IDispatchProposal;
import com.lanvebex.changegovernance.interfaces.IXChangeGovernanceServices;
import com.lanvebex.changegovernance.interfaces.XChangeIdCard;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;
import com.lanvebex.enovia.changeorder.interfaces.IChangeOrder;
import com.lanvebex.enovia.changerequest.impl.ChangeRequest;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.changerequest.interfaces.IChangeAnalysis;
import com.lanvebex.enovia.changerequest.interfaces.IChangeRequest;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQuerySelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQueryWithResults;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Facade to the CHANGE GOVERNANCE module.
 * <p>
 * All the methods of this class can be seen as a PUBLIC API
 * 
 */
public class ChangeGovernanceServices implements IChangeGovernanceServices,IXChangeGovernanceServices{

	/**
	 * Static logger named "ChangeGovernance", shared by every instance; the methods below only log
	 * at trace level.
	 */
	protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeGovernance") ;
	
	/* -------------------------------------------------------------------------- */
	/* TECHNICAL DATA 																*/ 
	/* -------------------------------------------------------------------------- */
	
	/**
	 * 
	 * Extract from a set of objects their Change Details.
	 * 
	 * 
	 * @param context
	 *            user context
	 * @param ids
	 *            List of IDs of object to process.
	 * @param cards
	 *            a collection of {@link XChangeIdCard}.
	 * @return A Map where key is the ID of object to process and value is a set of attributes requested.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, BusinessObjectWithSelect> getChangeIdCardSelect(Context context,
			List<String> ids, Collection<XChangeIdCard> cards) throws Exception {

		_log.trace("getChangeIdCard start");

		// The same empty map is returned, never null, when ids or cards is null or empty, so no
		// query runs in those cases.
		Map<String, BusinessObjectWithSelect> mpChangeDetails = new HashMap<>();
		
		if (ids == null || ids.isEmpty()) {
			return mpChangeDetails;
		}
		
		if (cards == null || cards.isEmpty()) {
			return mpChangeDetails;
		}
		
		// All ids go into one query object, so the database is read once for the whole batch
		// rather than once per object.
		SingleObjectQuerySelectParams	scsp	= new SingleObjectQuerySelectParams();
		scsp.addPid(ids);
		// These three selectables are always requested, so each result carries them next to
		// whatever the cards ask for.
		scsp.addSelectable(new String[] { "id", "physicalid", "exists" });
		// convert the cards into a list of selectables
		scsp.addSelectable(cards.stream().map(
				card -> card.toString()).collect(Collectors.toList()));
		
		// The single query runs here; results are then looked up by id.
		SingleObjectQueryWithResults	scr	= scsp.query(context);
		
		// The loop runs over the input ids, not over the query results, so every requested id gets
		// a key. A duplicate id in the list ends up as one key.
		for (String id : ids) {
			mpChangeDetails.put(id, scr.getElementWithSelect(id));
		}

		_log.trace("mpChangeDetails : {}", mpChangeDetails);
		return mpChangeDetails;
	}
	
	/**
	 * Check if the user informed in the context has the right to start the Change Orchestration process
	 * @param context userContext
	 * @param changeObject target
	 * @throws Exception when user is not granted
	 */
	public void checkOrchestrationPrivileges(Context context,final IChangeGovernanceEntity changeObject) throws Exception {
		// Each branch tests the interface and then casts to the concrete class, so the object must
		// be that class. A change request is checked for change analysis management rights, an
		// analysis for implementation rights and an order for governed changes rights.
		if (changeObject instanceof IChangeRequest)
			((ChangeRequest)changeObject).checkChangeAnalysisManagementPrivileges(context);
		else if (changeObject instanceof IChangeAnalysis)
			((ChangeAnalysis)changeObject).checkImplementationManagementPrivileges(context);
		else if (changeObject instanceof IChangeOrder)
			((ChangeOrder)changeObject).checkGovernedChangesManagementPrivileges(context);
	}
	
	/**
	 * Picks the proposal subclass by kind of change object, sets the dispatch method, adds each
	 * object id and runs the visualization before returning. The first branch tests the concrete
	 * ChangeRequest class, while the other two test interfaces. changeObject must be one of these
	 * three kinds, since the proposal is used right after the selection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	@Deprecated
	public DispatchProposal<?,?> buildDispatchProposal(Context context,IChangeGovernanceEntity changeObject,
			DispatchMethodKind dispatchMethod,List<String> businessObjectIds) throws Exception {
		
		DispatchProposal dispatchProposalForChange = null;

		if (changeObject instanceof ChangeRequest)
			dispatchProposalForChange = new DispatchProposalCR(context, (ChangeRequest)changeObject);
		else if (changeObject instanceof IChangeAnalysis)
			dispatchProposalForChange = new DispatchProposalCHA(context, (ChangeAnalysis)changeObject);
		else if (changeObject instanceof IChangeOrder)
			dispatchProposalForChange = new DispatchProposalCO(context, (ChangeOrder)changeObject);
			
		// The old DispatchMethodKind is translated to XDispatchMethodKind before any object is
		// added, so the method is set when additions happen.
		dispatchProposalForChange.setDispatchMethod(XDispatchMethodKind.translateFromOldEnum(dispatchMethod));
		// A null list adds nothing. The visualization below still runs, with or without objects.
		if (businessObjectIds != null)
			for (String boid : businessObjectIds)
				dispatchProposalForChange.addBusinessObject(context, boid);
		// Runs last so that it covers every object added above.
		dispatchProposalForChange.performDispatchVisualization(context);
		return dispatchProposalForChange;
	}
	
	/**
	 * Runs the orchestration on the proposal and calls flushErrors on its result, then reads the
	 * resource-to-container map that the proposal holds. That map is re-keyed by each resource
	 * URI. Collectors.toMap throws IllegalStateException if two handlers share a URI and
	 * NullPointerException on a null container value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String,String> orchestrateIdsUnderChangeObject(Context context, IDispatchProposal dispatchProposalForChange)
			throws Exception {
		
		((DispatchProposal)dispatchProposalForChange).orchestrateDispatch(context).flushErrors();
		// Read only after orchestrateDispatch, because this mapping is what the dispatch produces.
		Map<IResourceHandler,String> mpResolverContainer= ((DispatchProposal)dispatchProposalForChange).getResourceMappedToContainer();
		return mpResolverContainer.entrySet().stream()
			      .collect(Collectors.toMap(e -> e.getKey().getURI(), e -> e.getValue()));
	}
	
	/**
	 * Returns physical ids of the objects that give applicability to the given change. A directly
	 * connected parent wins. For a change action or change order with no such parent, change
	 * requests are found by walking up implementation and analysis links. The list is empty when
	 * nothing matches.
	 */
	public List<String> getIdsOfReferenceObjectsForApplicability(Context context, String sObjectId) throws Exception {
	
		_log.trace("getIdsOfReferenceObjectsForApplicability starts : {}", sObjectId);

		// Fails early with a localized message when the object does not exist, before any select
		// is tried.
		BusinessObject boLaunchedObject = new BusinessObject(sObjectId);
		if (!boLaunchedObject.exists(context))
			throw new Exception(EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(),
		"UnifiedChangeMgt.Notice.ChangeConstructor.NotAccessible"));
		// Each kindof selectable reads as TRUE when the object's type is, or derives from, that
		// change type; the schema type names are looked up at runtime.
		final String ROOT_OBJECT_KIND_OF_CA = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeAction(context) + "]";
		final String ROOT_OBJECT_KIND_OF_CO = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeOrder(context) + "]";
		final String ROOT_OBJECT_KIND_OF_CR = "type.kindof[" + PLMJUnifiedChangeUtils.getType_ChangeRequest(context) + "]";
		StringList busSelect = new StringList();
		busSelect.add("owner");
		busSelect.add(ROOT_OBJECT_KIND_OF_CA);
		busSelect.add(ROOT_OBJECT_KIND_OF_CO);
		busSelect.add(ROOT_OBJECT_KIND_OF_CR);
		// One select reads all three type flags at once. Exactly one branch below is taken, tested
		// in the order action, order, request.
		BusinessObjectWithSelect boRootObjectWithSelect = boLaunchedObject.select(context, busSelect);
		String iskindOfCA = boRootObjectWithSelect.getSelectData(ROOT_OBJECT_KIND_OF_CA);
		_log.trace("iskindOfCA : {}", iskindOfCA);
		String iskindOfCO = boRootObjectWithSelect.getSelectData(ROOT_OBJECT_KIND_OF_CO);
		_log.trace("iskindOfCO : {}", iskindOfCO);
		String iskindOfCR = boRootObjectWithSelect.getSelectData(ROOT_OBJECT_KIND_OF_CR);
		_log.trace("iskindOfCR : {}", iskindOfCR);
		// Stays empty when the object is none of the three kinds, or when a change request has no
		// decomposition parent.
		List<String> listToReturn = new ArrayList<String>();

		// Case of Change Action
		if (iskindOfCA != null && iskindOfCA.equalsIgnoreCase("TRUE")) {
			// A change action first looks for a parent on the change action relationship; if one
			// exists, only that id is returned.
			StringList slCAApplicabilitySelectables = new StringList();
			slCAApplicabilitySelectables.add("to[" + PLMJUnifiedChangeUtils.getRel_ChangeAction(context) + "].from.physicalid");
			BusinessObjectWithSelect caApplicabilityWithSelect = boLaunchedObject.select(context, slCAApplicabilitySelectables, false);
			String governingCOPhysicalId = caApplicabilityWithSelect.getSelectData("to[" + PLMJUnifiedChangeUtils.getRel_ChangeAction(context) + "].from.physicalid");
			_log.trace("governingCOPhysicalId: {}", governingCOPhysicalId);
			if (governingCOPhysicalId != null && !governingCOPhysicalId.isEmpty()) {
				listToReturn.add(governingCOPhysicalId);
				return listToReturn;

			} else {
				StringList slSelect = new StringList();
				slSelect.add("physicalid");
				slSelect.add(ROOT_OBJECT_KIND_OF_CR);

				// skip objects governed by the Cancelled policy
				String strObjectWhere = "policy!='"+PropertyUtil.getSchemaProperty(context, "policy_Cancelled")+"'";
				// Both relationship names go into one pattern, so the expansion follows either
				// kind of link.
				final String implReltypes = PLMJUnifiedChangeUtils.getRel_ChangeImplementation(context) +","+PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context);
				
				ExpandParams expandParams = ExpandParams.getParams();
				expandParams.setRelPattern(implReltypes);
				expandParams.setTypePattern("*");
				expandParams.setBusSelects(slSelect);
				expandParams.setRelSelects(new StringList());
				// Goes up to two levels. Only incoming links are followed (getTo true, getFrom
				// false), so the walk moves toward the objects that point at this one. Limit 0,
				// duplicate prevention and 1024-row pages apply to that walk.
				expandParams.setRecurse((short) 2);
				expandParams.setObjWhere(strObjectWhere);
				expandParams.setRelWhere("");
				expandParams.setLimit((short) 0);
				expandParams.setCheckHidden(false);
				expandParams.setPreventDuplicates(true);
				expandParams.setPageSize((short) 1024);
				expandParams.setSubstitute(false); 
				expandParams.setGetTo(true);
				expandParams.setGetFrom(false);
				expandParams.setDerivedTypes(true);
				// Stays null if getExpansionIterator throws, which is why the finally block checks
				// it before closing.
				ExpansionIterator expItr = null;
				try {
					expItr = boLaunchedObject.getExpansionIterator(context, expandParams);
					// Starts true so that level-2 rows seen before any level-1 row are skipped.
					// Each level-1 row resets it, and a match sets it again, which skips later
					// rows until the next level-1 row. With rows L1 X (not a request), L2 Y
					// (request), L2 Z (request), L1 W (request), the result is Y then W.
					boolean recursionStarted = true;
					while ((expItr != null && expItr.hasNext())) {
						RelationshipWithSelect structureExpansionRelObj = expItr.next();
						BusinessObjectWithSelect connectedObject = structureExpansionRelObj.getTarget();
						if (structureExpansionRelObj.getLevel() == 1) {
							recursionStarted = false;
						}
						
						if (recursionStarted) {
							continue;
						}
						String implementedChangePhysicalId = connectedObject.getSelectData("physicalid");
						_log.trace("implementedChangePhysicalId: {}", implementedChangePhysicalId);
						final String implementedChangeKindOfChangeRequest = connectedObject.getSelectData(ROOT_OBJECT_KIND_OF_CR);
						_log.trace("implementedChangeKindOfChangeRequest: {}", implementedChangeKindOfChangeRequest);
						// This check is case-sensitive, while the root type flags above are
						// compared ignoring case.
						if (implementedChangeKindOfChangeRequest != null && implementedChangeKindOfChangeRequest.equals("TRUE")) {
							listToReturn.add(implementedChangePhysicalId);
							recursionStarted = true;
						}
					}
				}
				finally {
					// Closing in finally releases the iterator even when a row read throws.
					if (expItr != null)
						expItr.close();
				}
			}

		} else if (iskindOfCO != null && iskindOfCO.equalsIgnoreCase("TRUE")) {

			// A change order takes the same two steps as a change action, but its direct parent is
			// looked up on the change order relationship.
			StringList slCoApplicabilitySelectables = new StringList();
			slCoApplicabilitySelectables.add("to[" + PLMJUnifiedChangeUtils.getRel_ChangeOrder(context) + "].from.physicalid");
			BusinessObjectWithSelect coApplicabilityWithSelect = boLaunchedObject.select(context, slCoApplicabilitySelectables, false);
			String governingCOPhysicalId = coApplicabilityWithSelect.getSelectData("to[" + PLMJUnifiedChangeUtils.getRel_ChangeOrder(context) + "].from.physicalid");
			_log.trace("governingCOPhysicalId: {}", governingCOPhysicalId);
			if (governingCOPhysicalId != null && !governingCOPhysicalId.isEmpty()) {
				listToReturn.add(governingCOPhysicalId);
				return listToReturn;

			} else {
				// The expansion and row filtering below match the change action branch, so a
				// change to one likely belongs in both.
				StringList slSelect = new StringList();
				slSelect.add("physicalid");
				slSelect.add(ROOT_OBJECT_KIND_OF_CR);

				// skip objects governed by the Cancelled policy
				String strObjectWhere = "policy!='"+PropertyUtil.getSchemaProperty(context, "policy_Cancelled")+"'";
				final String implReltypes = PLMJUnifiedChangeUtils.getRel_ChangeImplementation(context) +","+PLMJUnifiedChangeUtils.getRel_ChangeAnalysis(context);
				
				ExpandParams expandParams = ExpandParams.getParams();
				expandParams.setRelPattern(implReltypes);
				expandParams.setTypePattern("*");
				expandParams.setBusSelects(slSelect);
				expandParams.setRelSelects(new StringList());
				expandParams.setRecurse((short) 2);
				expandParams.setObjWhere(strObjectWhere);
				expandParams.setRelWhere("");
				expandParams.setLimit((short) 0);
				expandParams.setCheckHidden(false);
				expandParams.setPreventDuplicates(true);
				expandParams.setPageSize((short) 1024);
				expandParams.setSubstitute(false);
				expandParams.setGetTo(true);
				expandParams.setGetFrom(false);
				expandParams.setDerivedTypes(true);
				ExpansionIterator expItr = null;
				try {
					expItr = boLaunchedObject.getExpansionIterator(context, expandParams);
					// Same rule as the change action loop: only the first change request found
					// under each level-1 row is kept.
					boolean recursionStarted = true;
					while ((expItr != null) && expItr.hasNext()) {
						RelationshipWithSelect structureExpansionRelObj = expItr.next();
						BusinessObjectWithSelect connectedObject = structureExpansionRelObj.getTarget();
						if (structureExpansionRelObj.getLevel() == 1) {
							recursionStarted = false;
						}
						
						if (recursionStarted) {
							continue;
						}
						String implementedChangePhysicalId = connectedObject.getSelectData("physicalid");
						_log.trace("implementedChangePhysicalId: {}", implementedChangePhysicalId);
						String implementedChangeKindOfChangeRequest = connectedObject.getSelectData(ROOT_OBJECT_KIND_OF_CR);
						_log.trace("implementedChangeKindOfChangeRequest: {}", implementedChangeKindOfChangeRequest);
						if (implementedChangeKindOfChangeRequest != null && implementedChangeKindOfChangeRequest.equals("TRUE")) {
							listToReturn.add(implementedChangePhysicalId);
							recursionStarted = true;
						}
					}
				}
				finally {
				// Closes the iterator whatever happens in the loop.
				if (expItr != null)
					expItr.close();
				}
			}
		} else if (iskindOfCR != null && iskindOfCR.equalsIgnoreCase("TRUE")) {

			// A change request looks only for a direct parent on a relationship whose name is
			// written literally rather than looked up. It does no expansion, so without that
			// parent the list stays empty.
			StringList slCrApplicabilitySelectables = new StringList();
			slCrApplicabilitySelectables.add("to[Change Request Decomposition].from.physicalid");
			BusinessObjectWithSelect crApplicabilityWithSelect = boLaunchedObject.select(context, slCrApplicabilitySelectables, false);
			String governingCRPhysicalId = crApplicabilityWithSelect.getSelectData("to[Change Request Decomposition].from.physicalid");
			_log.trace("governingCRPhysicalId: {}", governingCRPhysicalId);
			if (governingCRPhysicalId != null && !governingCRPhysicalId.isEmpty()) {
				listToReturn.add(governingCRPhysicalId);
				return listToReturn;

			}
		}

		// Reached after an expansion, or when no branch matched or no change request parent was
		// found.
		return listToReturn;
	}
	
	/* -------------------------------------------------------------------------- */
	/* DEPRECATED Methods                                                          */
	/* -------------------------------------------------------------------------- */

	@Deprecated
	public Map<String, BusinessObjectWithSelect> getChangeIdCard(Context context, List<String> ids,
			List<ChangeIdCardENUM> idCardEnums) throws Exception {
		// Converts each old ChangeIdCardENUM to its XChangeIdCard and delegates. Calling stream()
		// means idCardEnums must not be null here, unlike the null check the delegate makes.
		return getChangeIdCardSelect(context,ids,idCardEnums.stream().map(cicenum -> XChangeIdCard.translateFromOldEnum(cicenum)).collect(Collectors.toList()));
	}
}
