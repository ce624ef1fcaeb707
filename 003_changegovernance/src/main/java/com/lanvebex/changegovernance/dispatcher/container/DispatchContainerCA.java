/*
 * Dispatch container backed by a Change Action. Static helpers list the selects needed to load one
 * and decide whether an existing one may take resources. performOrchestration gets the Change
 * Action, creating it and linking it to the parent Change Analysis or Change Order when the
 * container is virtual. It then adds the pending resources as proposed changes and marks them
 * dispatched. Creation stamps the Dispatch Key onto the new object, so that later loads through
 * the select constructor find the same key.
 */
package com.lanvebex.changegovernance.dispatcher.container;

import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.enovia.changeaction.factory.XChangeActionFactory;
import com.lanvebex.enovia.changeaction.modeler.IXChgAction;
import com.lanvebex.enovia.changeaction.servicesimpl.ChangeActionServices;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ExternalLinkHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.changedata.ChangeMaturityServices;
import com.lanvebex.enovia.unifiedchange.dictionary.PLMJUnifiedChangeUtils;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.StringList;

public class DispatchContainerCA extends DispatchContainer {
	
	/**
	 * Each key here is read by the select constructor, by checkIsValidDispatchContainer or by
	 * getResourceAlreadyDispatched. Removing a key leaves the matching read without data.
	 */
	public static List<String> getContainerSelectables(Context context) {
		
		List<String> selectables = new ArrayList<>();
        
		selectables.add("physicalid");
		selectables.add("name");
        selectables.add("type");
        selectables.add("policy");
        selectables.add("current");
        selectables.add("attribute[Title]");
        selectables.add("attribute[Synopsis]");
        selectables.add("interface[" + PropertyUtil.getSchemaProperty(context, "interface_ChangeOnHold")+"]");
        selectables.add("attribute[Change Dispatch Memory.Dispatch Key]");
        
        selectables.add("from[Proposed Activities].to.paths[Proposed Activity.Where].path.element[0].physicalid");
        selectables.add("from[Proposed Activities].to.links[Proposed Activity Where].link.uri");
        
		return selectables;
	}
	
	/**
	 * A Change Action can take dispatch only when it is not on hold and its state is not past
	 * In Approval in its own policy.
	 */
	public static boolean checkIsValidDispatchContainer(Context context, BusinessObjectWithSelect bows) throws Exception {
		_log.trace("checkIsValidDispatchContainer [Change Action] start");
		
		// The physical id is read only for the trace log and does not affect the result.
		String physicalId =  bows.getSelectData("physicalid");
		_log.trace("physicalId : {}", physicalId);
		
		String policy = bows.getSelectData("policy");
		_log.trace("policy : {}", policy);
		
		String current = bows.getSelectData("current");
		_log.trace("current : {}", current);
		
		String isOnHold = bows.getSelectData("interface[" + PropertyUtil.getSchemaProperty(context, "interface_ChangeOnHold")+"]");
		_log.trace("isOnHold : {}", isOnHold);
		
		// Any value other than a case-insensitive "TRUE", including null when the interface select
		// is absent, counts as not on hold.
		if( isOnHold != null && isOnHold.equalsIgnoreCase("TRUE")) {
			return false;
        } 
        
        // state past "In Approval" ?
 		if( ChangeMaturityServices.compareState(context, policy, current, PropertyUtil.getSchemaProperty(context, "policy", policy, "state_InApproval")) > 0) {
		    return false;
		}
		
		_log.trace("checkIsValidDispatchContainer [Change Action] end");
		return true;
	}

	
	
	
	public DispatchContainerCA(DispatchProposal<?, ?> dispatchProposal, String dispatchKey) {
		super(dispatchProposal, dispatchKey);
	}

	public DispatchContainerCA(DispatchProposal<?, ?> dispatchProposal, BusinessObjectWithSelect bows) throws Exception {
		super(dispatchProposal, bows);
	}
	
	
	
	
	/**
	 * Rebuilds the already-dispatched set from the objects reached by the Proposed Activities
	 * paths, as physical ids, and from the linked URIs. An absent or empty list adds nothing.
	 */
	@Override
    protected Set<ResourceHandler> getResourceAlreadyDispatched(BusinessObjectWithSelect bows) throws Exception {
		_log.trace("getResourceAlreadyDispatched [Change Action] start");
		
		StringList subElementList = bows.getSelectDataList("from[Proposed Activities].to.paths[Proposed Activity.Where].path.element[0].physicalid");
		StringList subLinkUriList = bows.getSelectDataList("from[Proposed Activities].to.links[Proposed Activity Where].link.uri");
		
		Set<ResourceHandler> resourceHandlerSet = new HashSet<>();
		
		// Object ids become BusinessObjectHandler instances and URIs become ExternalLinkHandler
		// instances, so both kinds meet in one set and compare against pending handlers.
		if(subElementList != null && !subElementList.isEmpty()) {
			for(String physicalId : subElementList) {
				ResourceHandler resourceHandler = new BusinessObjectHandler.Builder().setPhysicalId(physicalId).build();
				resourceHandlerSet.add(resourceHandler);
			}
		}
		
		if(subLinkUriList != null && !subLinkUriList.isEmpty()) {
			for(String uri : subLinkUriList) {
				ResourceHandler resourceHandler = new ExternalLinkHandler.Builder().setURI(uri).build();
				resourceHandlerSet.add(resourceHandler);
			}
		}
		_log.trace("resourceHandlerSet : {}", resourceHandlerSet);
		
		
		_log.trace("getResourceAlreadyDispatched [Change Action] end");
		return resourceHandlerSet;
	}
	
	
	
	/**
	 * Orchestration against a Change Analysis parent. The container is resolved or created first,
	 * so a virtual container is linked to the parent before any proposed change is added. The
	 * default builder then turns a copy of the pending set into proposed changes.
	 */
	public ECMReport performOrchestration(Context context, ChangeAnalysis chaContainer) throws Exception {
		_log.trace("performOrchestration [Change Action] on [Change Analysis] start");
		
		IXChgAction caContainer = getChangeActionContainer(context, chaContainer);
		
		// ProposedChange
		Collection proposedChangeList = XChangeActionFactory.createChangeActionPointerFactory().createDefaultProposedChangeBuilder(context, new ArrayList<ResourceHandler>(_resourceToDispatch)).values();
		
		// The returned report is cast to ECMReport. If this call throws, the two sets below stay
		// unchanged.
		ECMReport ecmReport = (ECMReport) caContainer.addResourcePointer(context, new ArrayList<>(proposedChangeList));
				
		// For example, pending {A, B} and dispatched {C} become pending {} and dispatched {A, B,
		// C}, so a second call with nothing added sends an empty list.
		_resourceAlreadyDispatched.addAll(_resourceToDispatch); // After orchestration, resources become already dispatched
        _resourceToDispatch.clear(); // After orchestration, resources become already dispatched
        
        
        _log.trace("performOrchestration [Change Action] on [Change Analysis] end");
		return ecmReport;
	}
	
	/**
	 * Same sequence as the Change Analysis overload, except that a new Change Action is attached
	 * to the Change Order.
	 */
	public ECMReport performOrchestration(Context context, ChangeOrder coContainer) throws Exception {
		_log.trace("performOrchestration [Change Action] on [Change Order] start");
		
		IXChgAction caContainer = getChangeActionContainer(context, coContainer);
		
		// ProposedChange
		Collection proposedChangeList = XChangeActionFactory.createChangeActionPointerFactory().createDefaultProposedChangeBuilder(context, new ArrayList<ResourceHandler>(_resourceToDispatch)).values();
		
		ECMReport ecmReport = (ECMReport) caContainer.addResourcePointer(context, new ArrayList<>(proposedChangeList));
				
		_resourceAlreadyDispatched.addAll(_resourceToDispatch); // After orchestration, resources become already dispatched
        _resourceToDispatch.clear(); // After orchestration, resources become already dispatched
		
        _log.trace("performOrchestration [Change Action] on [Change Order] end");
		return ecmReport;
	}
	
	
	
	/**
	 * A virtual container is created here and registered as an implementing change of the Change
	 * Analysis. A loaded one is fetched by its physical id. Because creation clears the virtual
	 * flag, a later call fetches the same object instead of creating another.
	 */
	public IXChgAction getChangeActionContainer(Context context, ChangeAnalysis chaContainer) throws Exception {
		_log.trace("getChangeActionContainer [Change Analysis] start");
		
		IXChgAction caContainer = null;
	
		if( _isVirtual ) {
			
			caContainer = createChangeActionContainer(context);
			
			// Links by the new physical id, which only exists after createChangeActionContainer
			// returns.
			chaContainer.addImplementingChangeFromIdentifier(context, caContainer.getChangeActionPhysicalId());
		}
		else {
			ChangeActionServices caServices = new ChangeActionServices();
			caContainer = caServices.retrieveChangeActionFromDb(context, _physicalId);
		}
		
		
		_log.trace("getChangeActionContainer [Change Analysis] end");
		return caContainer;
	}
	
	
	public IXChgAction getChangeActionContainer(Context context, ChangeOrder coContainer) throws Exception {
		_log.trace("getChangeActionContainer [Change Order] start");
		
		IXChgAction caContainer = null;
	
		if( _isVirtual ) {
			
			caContainer = createChangeActionContainer(context);
			
			coContainer.addChangeAction(context, caContainer.getChangeActionPhysicalId());
		}
		else {
			ChangeActionServices caServices = new ChangeActionServices();
			caContainer = caServices.retrieveChangeActionFromDb(context, _physicalId);
		}
		
		
		_log.trace("getChangeActionContainer [Change Order] end");
		return caContainer;
	}
	
	
	/**
	 * Type and policy fall back to the proposal's defaults when unset, and the title is passed as
	 * the Synopsis attribute only when non-empty. The name is passed as it stands.
	 */
	private IXChgAction createChangeActionContainer(Context context) throws Exception {
		_log.trace("createChangeActionContainer start");
		
		Map<String, String> caCreationAttributes = new HashMap<>();

		if(_type == null || _type.isEmpty() ) {
			_type = _dispatchProposal.getDefaultContainerType();
		}
		if(_policy == null || _policy.isEmpty()) {
			_policy = _dispatchProposal.getDefaultContainerPolicy();
		}
		
		if(_title != null && !_title.isEmpty()) {
			caCreationAttributes.put(PLMJUnifiedChangeUtils.getAttribute_Synopsis(context), _title);
		}
		
		//Create CA
        ChangeActionServices caServices = new ChangeActionServices(); 
        // Created first, because the interface and attribute below need an existing business
        // object.
        IXChgAction caContainer = caServices.createChangeAction(context, _type, _policy, _name, caCreationAttributes);
        
        
        // Add Business Interface
        BusinessInterface businessInterface = new BusinessInterface("Change Dispatch Memory", new Vault("")); 
        // Adding the Change Dispatch Memory interface before setting its Dispatch Key attribute
        // gives the object the attribute that the select constructor later reads.
        caContainer.getCaBusinessObject().addBusinessInterface(context, businessInterface);
        // Update attribute of Business Interface
        caContainer.getCaBusinessObject().setAttributeValue(context, "Change Dispatch Memory.Dispatch Key", _dispatchKey);
        
        // The database's physical id, policy and name replace the in-memory values. The flag flip
        // turns later calls into fetches and makes the setters no-ops.
        _physicalId = caContainer.getChangeActionPhysicalId();
		_policy = caContainer.getPolicy();
		_name = caContainer.getName();
		_isVirtual = false;
        

		_log.trace("createChangeActionContainer end");
		return caContainer;
	}
	
	
	
	
}
