/*
 * Dispatch container backed by a Change Analysis under a Change Request. Loaded containers take
 * their already-dispatched resources from the Impact Basis paths and links. performOrchestration
 * obtains the Change Analysis, creating it under the Change Request if the container is virtual.
 * It then adds one impact basis per pending resource and moves the pending resources into the
 * already-dispatched set. The ChangeAnalysis object is kept in a field so that later
 * orchestrations reuse it.
 */
package com.lanvebex.changegovernance.dispatcher.container;

import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.enovia.changerequest.CHAPointer.ImpactBasis.ImpactBasisBuilder;
import com.lanvebex.enovia.changerequest.impl.ChangeRequest;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.BusinessObjectHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ExternalLinkHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.changedata.ChangeMaturityServices;
import com.lanvebex.enovia.unifiedchange.ecmreport.ECMReport;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.StringList;

public class DispatchContainerCHA extends DispatchContainer {
	
	/**
	 * Keys read by the select constructor, by checkIsValidDispatchContainer and by
	 * getResourceAlreadyDispatched. The Impact Basis pair feeds the already-dispatched set.
	 */
	public static List<String> getContainerSelectables(Context context) {
		
		List<String> selectables = new ArrayList<>();
        
		selectables.add("physicalid");
		selectables.add("name");
        selectables.add("type");
        selectables.add("policy");
        selectables.add("current");
        selectables.add("attribute[Title]");
        selectables.add("interface[" + PropertyUtil.getSchemaProperty(context, "interface_ChangeOnHold")+"]");
        selectables.add("attribute[Change Dispatch Memory.Dispatch Key]");
        
        selectables.add("paths[Abstract Change Analysis.Impact Basis].path.element[0].physicalid");
        selectables.add("links[Abstract Change Analysis Impact Basis].link.uri");
        
		return selectables;
	}
	
	/**
	 * Same rule as for a Change Action: not on hold, and state not past In Approval.
	 */
	public static boolean checkIsValidDispatchContainer(Context context, BusinessObjectWithSelect bows) throws Exception {
		_log.trace("checkIsValidDispatchContainer [Change Analysis] start");
		
		String physicalId =  bows.getSelectData("physicalid");
		_log.trace("physicalId : {}", physicalId);
		
		String policy = bows.getSelectData("policy");
		_log.trace("policy : {}", policy);
		
		String current = bows.getSelectData("current");
		_log.trace("current : {}", current);
		
		String isOnHold = bows.getSelectData("interface[" + PropertyUtil.getSchemaProperty(context, "interface_ChangeOnHold")+"]");
		_log.trace("isOnHold : {}", isOnHold);
		
		if( isOnHold != null && isOnHold.equalsIgnoreCase("TRUE")) {
			return false;
        } 
        
        // state past "In Approval" ?
 		if( ChangeMaturityServices.compareState(context, policy, current, PropertyUtil.getSchemaProperty(context, "policy", policy, "state_InApproval")) > 0) {
		    return false;
		}
		
		_log.trace("checkIsValidDispatchContainer [Change Analysis] end");
		return true;
	}

	
	
	

	/**
	 * The Change Analysis this container stands for. It is given to the loading constructor, or
	 * set when a virtual container is created, and getChangeAnalysisContainer returns it.
	 */
	private ChangeAnalysis _cha;
	

	public DispatchContainerCHA(DispatchProposal<?, ?> dispatchProposal, String dispatchKey) {
		super(dispatchProposal, dispatchKey);
	}

	public DispatchContainerCHA(DispatchProposal<?, ?> dispatchProposal, BusinessObjectWithSelect bows,
			ChangeAnalysis cha) throws Exception {
		super(dispatchProposal, bows);
		
		// This is assigned only after the superclass constructor has run
		// getResourceAlreadyDispatched, so that hook cannot use _cha.
		_cha = cha;
	}

	
	
	
	/**
	 * Physical ids of objects reached by Impact Basis paths become BusinessObjectHandler instances
	 * and link URIs become ExternalLinkHandler instances. Null or empty lists contribute nothing.
	 */
	@Override
    protected Set<ResourceHandler> getResourceAlreadyDispatched(BusinessObjectWithSelect bows) throws Exception {
		_log.trace("getResourceAlreadyDispatched [Change Analysis] start");
		
		StringList subElementList = bows.getSelectDataList("paths[Abstract Change Analysis.Impact Basis].path.element[0].physicalid");
		StringList subLinkUriList = bows.getSelectDataList("links[Abstract Change Analysis Impact Basis].link.uri");

		Set<ResourceHandler> resourceHandlerSet = new HashSet<>();
		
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

		_log.trace("getResourceAlreadyDispatched [Change Analysis] end");
		return resourceHandlerSet;
	}
	
	
	
	
	/**
	 * The container is resolved first, so a virtual one is created under the Change Request before
	 * impact bases are added to it.
	 */
	public ECMReport performOrchestration(Context context, ChangeRequest chrContainer) throws Exception {
		_log.trace("performOrchestration [Change Analysis] on [Change Request] start");
		
		ChangeAnalysis chaContainer = getChangeAnalysisContainer(context, chrContainer);
		
		
		//ImpactBasis
		List<ImpactBasisBuilder> impactBasisBuilderList = new ArrayList<>();
		
		// Each pending resource gets its own builder, so for example three pending resources
		// produce three impact bases.
		for (ResourceHandler resource: _resourceToDispatch) {

			//Impact Basis
			ImpactBasisBuilder impactBasisBuilder = new ImpactBasisBuilder();
			impactBasisBuilder.addResourceHandler(resource);
			
			impactBasisBuilderList.add(impactBasisBuilder);
		}
		
		
		// If this throws, the pending and dispatched sets below are left as they were.
		ECMReport ecmReport = chaContainer.addImpactBasisPointerInternal(context, impactBasisBuilderList);
		

		// Once moved, the same resources are refused by addInternalObjectToDispatch on this
		// container.
		_resourceAlreadyDispatched.addAll(_resourceToDispatch); // After orchestration, resources become already dispatched
        _resourceToDispatch.clear(); // After orchestration, resources become already dispatched
        
        _log.trace("performOrchestration [Change Analysis] on [Change Request] end");
		return ecmReport;
	}
	
	
	
	
	/**
	 * Only a virtual container triggers creation. Otherwise the Change Analysis given at
	 * construction is returned without a database lookup, and chrContainer is unused.
	 */
	public ChangeAnalysis getChangeAnalysisContainer(Context context, ChangeRequest chrContainer) throws Exception {
	
		if( _isVirtual ) {
			_cha = createChangeAnalysisContainer(context, chrContainer);
		}
		
		return _cha;
	}
	
	
	
	private ChangeAnalysis createChangeAnalysisContainer(Context context, ChangeRequest chrContainer) throws Exception {
		_log.trace("createChangeAnalysisContainer on [Change Request] start");

		
		// Only the type falls back to the proposal default. No policy, name or title is passed to
		// createChangeAnalysis.
		if(_type == null || _type.isEmpty() ) {
			_type = _dispatchProposal.getDefaultContainerType();
		}
		
		
		// Create CHA
        ChangeAnalysis chaContainer = chrContainer.createChangeAnalysis(context, _type);
		
        
        // Add Business Interface
        BusinessInterface businessInterface = new BusinessInterface("Change Dispatch Memory", new Vault("")); 
        // Adds the Change Dispatch Memory interface and sets its Dispatch Key, so a later load of
        // this Change Analysis through the select constructor reads the same key.
        chaContainer.getBusinessObject().addBusinessInterface(context, businessInterface);
        // Update attribute of Business Interface
        chaContainer.getBusinessObject().setAttributeValue(context, "Change Dispatch Memory.Dispatch Key", _dispatchKey);
        
        
        
        // Copies identity, policy, type, title and name from the created object. Clearing the
        // virtual flag makes later getChangeAnalysisContainer calls return the stored object and
        // makes the setters no-ops.
        _physicalId = chaContainer.getPhysicalId();
		_policy = chaContainer.getPolicy();
		_type = chaContainer.getType();
		_title = chaContainer.getTitle();
		_name = chaContainer.getName();
		_isVirtual = false;
        
		
		_log.trace("createChangeAnalysisContainer on [Change Request] end");
		return chaContainer;
	}
	

}
