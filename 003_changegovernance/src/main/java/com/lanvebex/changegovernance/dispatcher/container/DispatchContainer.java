/*
 * Groups resources (business objects or external links, each wrapped in a ResourceHandler) that
 * are to be dispatched into one change container, and keeps them apart from resources the
 * container already holds. A container is either virtual, meaning it exists only in memory under a
 * dispatch key until a subclass creates it, or loaded from the database through a select result.
 * The subclass hook getResourceAlreadyDispatched fills the already-dispatched set during loading.
 * The add, remove and transfer methods move handlers between containers. Subclasses empty the
 * to-dispatch set into the already-dispatched set after they push it to the database.
 */
package com.lanvebex.changegovernance.dispatcher.container;

import com.lanvebex.changegovernance.dispatcher.IXDispatchContainer;
import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.changegovernance.interfaces.IDispatchContainer;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class DispatchContainer implements IDispatchContainer, IXDispatchContainer {

	protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeGovernance");
	
	/**
	 * Fallback key for a loaded container whose stored dispatch key is missing or empty, so loaded
	 * containers never carry a null key.
	 */
	public static final String NO_DISPATCH_KEY = "NO_DISPATCH_KEY";
	
    protected DispatchProposal<?, ?> _dispatchProposal;

    protected String _dispatchKey;

    /**
     * True while the container has no database object, and setType, setPolicy, setName and
     * setTitle only take effect in that state.
     */
    protected boolean _isVirtual = false;
    protected String _physicalId = null;
    protected String _type = null;
    protected String _name = null;
    protected String _policy = null;
    protected String _title = null;
    
    /**
     * Pending resources; being a set, a handler that is equal to one already present is kept only
     * once.
     */
    protected Set<ResourceHandler> _resourceToDispatch = new HashSet<>();
    /**
     * Resources already attached to the container in the database; addInternalObjectToDispatch
     * refuses these.
     */
    protected Set<ResourceHandler> _resourceAlreadyDispatched = new HashSet<>();

    
    /**
     * Builds a virtual container with only a proposal and a key; type, policy, name, title and
     * physical id stay null until set or until a subclass creates the object.
     */
    public DispatchContainer(DispatchProposal<?, ?> dispatchProposal, String dispatchKey) {
    	super();
    	_dispatchProposal = dispatchProposal;
        _dispatchKey = dispatchKey;
        _isVirtual = true;
    }
    
    /**
     * Builds a loaded container from a select result, which must include every key read here; the
     * subclasses' getContainerSelectables lists supply them.
     */
    public DispatchContainer(DispatchProposal<?, ?> dispatchProposal, BusinessObjectWithSelect bows) throws Exception {
    	super();
    	
    	_dispatchProposal = dispatchProposal;
    	
        _physicalId = bows.getSelectData("physicalid");
        _name = bows.getSelectData("name");
        _type = bows.getSelectData("type");
        _policy = bows.getSelectData("policy");
        _title = bows.getSelectData("attribute[Title]");
        // A null or empty Title falls back to the Synopsis attribute.
        if(_title == null || _title.isEmpty()) {
        	_title = bows.getSelectData("attribute[Synopsis]");
        }
        _dispatchKey = bows.getSelectData("attribute[Change Dispatch Memory.Dispatch Key]");
        // For example, an empty stored key gives _dispatchKey = "NO_DISPATCH_KEY".
        if(_dispatchKey == null || _dispatchKey.isEmpty()) {
        	_dispatchKey = NO_DISPATCH_KEY;
        }
        
        // This runs inside the superclass constructor, before any subclass field initialiser or
        // constructor body, so overrides may rely only on the select result passed in.
        _resourceAlreadyDispatched = getResourceAlreadyDispatched(bows);
        
        _isVirtual = false;
    }
    
    protected abstract Set<ResourceHandler> getResourceAlreadyDispatched(BusinessObjectWithSelect bows) throws Exception;
    
	public String getDispatchKey() {
		return _dispatchKey;
	}
    
    @Override
    public String getPhysicalId() {
    	return _physicalId;
    }
    
    @Override
    public String getType() {
		return _type;
	}

	@Override
	public void setType(String type) {
		// After a subclass creates the database object and sets _isVirtual to false, this setter
		// silently does nothing.
		if (_isVirtual) {
			_type = type;
		}
	}

	@Override
	public String getPolicy() {
		return _policy;
	}

	@Override
	public void setPolicy(String policy) {
		if (_isVirtual) {
			_policy = policy;
		}
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		if (_isVirtual) {
			_name = name;
		}
	}
	
	@Override
	public String getTitle() {
		return _title;
	}


	@Override
	public void setTitle(String title) {
		if (_isVirtual) {
			_title = title;
		}
	}	
    
    @Override
    public boolean isVirtual() {
    	return _isVirtual;
    }

    @Override
    public List<IResourceHandler> getResourceToDispatch() {
        // Returns a new list in the set's iteration order, so callers can change it without
        // touching the container.
        return new ArrayList<IResourceHandler>(_resourceToDispatch);
    }
    
    public List<ResourceHandler> getInternalResourceToDispatch() {
        return new ArrayList<ResourceHandler>(_resourceToDispatch);
    }

    @Override
    public List<IResourceHandler> getResourceAlreadyDispatched() {
    	return new ArrayList<IResourceHandler>(_resourceAlreadyDispatched);
    }
    
    public List<ResourceHandler> getInternalResourceAlreadyDispatched() {
    	return new ArrayList<ResourceHandler>(_resourceAlreadyDispatched);
    }

    @Override
    public void addObjectToDispatch(IResourceHandler resource) {
        // The cast assumes every IResourceHandler passed in is a ResourceHandler, and a different
        // implementation throws ClassCastException.
        addInternalObjectToDispatch((ResourceHandler) resource);
    }

    public void addInternalObjectToDispatch(ResourceHandler resource) {
        _log.trace("addInternalObjectToDispatch : {}", resource);

        // Already-dispatched resources are dropped without error, so adding one changes nothing.
        if (_resourceAlreadyDispatched.contains(resource)) {
            return;
        }

        _resourceToDispatch.add(resource);
    }

    @Override
    public void removeObjectToDispatch(IResourceHandler resource) {
        removeInternalObjectToDispatch((ResourceHandler) resource);
    }

    public void removeInternalObjectToDispatch(ResourceHandler resource) {
        _log.trace("removeInternalObjectToDispatch : {}", resource);
        _resourceToDispatch.remove(resource);
    }

    @Override
    public void transferObjectToDispatch(IResourceHandler resource, IXDispatchContainer dispatchContainer) throws Exception {
        transferInternalObjectToDispatch((ResourceHandler) resource, (DispatchContainer) dispatchContainer);
    }

    /**
     * The resource must be pending here or an Exception is thrown and nothing moves. The target
     * may then drop it if it already dispatched that resource, and in that case the resource
     * leaves both containers.
     */
    public void transferInternalObjectToDispatch(ResourceHandler resource, DispatchContainer dispatchContainer) throws Exception {
        _log.trace("transferInternalObjectToDispatch : {}, to : {}", resource, dispatchContainer);
        
        if (!_resourceToDispatch.contains(resource)) {
            throw new Exception("Container does not contain resource : " + resource);
        }
        
        _resourceToDispatch.remove(resource);

        dispatchContainer.addInternalObjectToDispatch(resource);
    }
    
    
    
    @Override
	public String toString() {
		return "DispatchContainer [_dispatchKey=" + _dispatchKey + ", _isVirtual=" + _isVirtual + ", _physicalId="
				+ _physicalId + ", _type=" + _type + ", _name=" + _name + ", _policy=" + _policy + ", _title=" + _title
				+ "]";
	}

	// Deprecated
    // ----------

    @Override
    @Deprecated
    public StringList getObjectToDispatchPhysicalIds() {
        // Maps each pending handler to its URI, whatever kind of resource it wraps.
        return new StringList(_resourceToDispatch.stream()
       									 		 .map( resource -> resource.getURI() )
       									 		 .collect(Collectors.toList())
        );
    }
    
    @Override
    @Deprecated
    public StringList getObjectAlreadyDispatchedPhysicalIds() {
        return new StringList(_resourceAlreadyDispatched.stream()
       									 		.map( resource -> resource.getURI() )
       									 		.collect(Collectors.toList())
        );
    }

}
