package com.lanvebex.changegovernance.services;

import com.lanvebex.changegovernance.interfaces.IDispatchContainer;
import com.lanvebex.enovia.unifiedchange.utils.PLMJUnifiedChangeUtils;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Contains objects to be dispatched and already dispatched
 */
public class DispatchContainer implements IDispatchContainer {

    /**
     * Container supported type
     */
    public enum DispatchContainerType {
        CHANGE_ACTION,
        CHANGE_ANALYSIS
    }

    // PHYSICALID
    // Can be null if virtual container
    protected String _physicalId = null;
    // TYPE
    // Can be null if physical container
    protected String _type = null;
    // POLICY
    // Can be null if physical container
    protected String _policy = null;
    // NAME
    // Can be null if physical container
    protected String _name = null;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String _title) {
        // The title only changes on a virtual container; on a physical one the call does nothing
        // and raises no error.
        if(this._isVirtual) {
            this._title = _title;
        }
    }

    // _title can be null
    protected String _title = null;
    // Indicate if container is virtual or created
    protected boolean _isVirtual = false;
    // Indicate type of container
    protected DispatchContainerType _containerType;

    // Cumulative list of changed objects to dispatch to the container
    protected StringList _objectToDispatchPhysicalIds = new StringList();
    // Cumulative list of already dispatched changed objects
    protected StringList _objectAlreadyDispatchedPhysicalIds = new StringList();

    /**
     * Constructor
     */
    protected DispatchContainer() {}

    /**
     * Get container physicalid
     */
    @Override
    public String getPhysicalId() {
        return _physicalId;
    }

    /**
     * Get container type
     */
    @Override
    public String getType() {
        return _type;
    }

    /**
     * Set virtual container type
     * @param p_type
     */
    public void setType(String p_type) {
        // Type, policy and name also only change while virtual. For a physical container these
        // fields keep whatever was set at build time.
        if(this._isVirtual) {
            this._type = p_type;
        }
    }

    /**
     * Get container policy
     */
    @Override
    public String getPolicy() {
        return _policy;
    }

    /**
     * Set virtual container policy
     * @param p_policy
     */
    public void setPolicy(String p_policy) {
        if(this._isVirtual) {
            this._policy = p_policy;
        }
    }

    /**
     * Get container name
     */
    @Override
    public String getName() {
        return _name;
    }

    /**
     * Set virtual container name
     * @param p_name
     */
    public void setName(String p_name) {
        if(this._isVirtual) {
            this._name = p_name;
        }
    }

    /**
     * Check if container is virtual
     */
    @Override
    public boolean isVirtual() {
        return _isVirtual;
    }

    /**
     * Get objects to be dispatched to the container
     */
    @Override
    public StringList getObjectToDispatchPhysicalIds() {
        // The caller gets a new list, so changes to it leave the container untouched. Use remove
        // or transfer to change the contents.
        return new StringList(_objectToDispatchPhysicalIds);
    }

    /**
     * Get already dispatched objects to the container
     */
    public StringList getObjectAlreadyDispatchedPhysicalIds() {
        // Also a copy. Nothing shown here adds to the already-dispatched list; it only changes
        // through subclasses or this package.
        return new StringList(_objectAlreadyDispatchedPhysicalIds);
    }

    /**
     * Build the attributes to set on the container
     * @param p_context
     */
    @Override
    public Map<String, String> buildAttributes(Context p_context) {
        Map<String, String> attributesToSet = new HashMap<>();

        // If the container type is null, no branch matches and the map comes back empty.
        if(_containerType == DispatchContainerType.CHANGE_ACTION) {
            // On change action it is Change Form Attribute_Synopsis attribute
            if(this._title!=null && !this._title.isEmpty()) {
                attributesToSet.put(PLMJUnifiedChangeUtils.getAttribute_Synopsis(p_context), this._title);
            }
        }
        else if(_containerType == DispatchContainerType.CHANGE_ANALYSIS) {
            // On change analysis it is Change Project Attribute_Title attribute
            if(this._title!=null && !this._title.isEmpty()) {
                attributesToSet.put(PLMJUnifiedChangeUtils.getAttribute_Title(p_context), this._title);
            }
        }

        return attributesToSet;
    }

    /**
     * Remove an object to dispatch from the container
     * @param p_pid
     */
    public void removeObjectToDispatch(String p_pid) {
        // Removes one matching entry. An unknown pid does nothing.
        this._objectToDispatchPhysicalIds.remove(p_pid);
    }

    /**
     * Transfert changed object to another container
     * @param p_pid : Changed object physical id to transfer. Should be contains in current container
     * @param p_targetContainer : Target container
     * @throws Exception
     */
    public void transferObjectToDispatch(String p_pid, IDispatchContainer p_targetContainer) throws Exception {
        // Both lists are changed directly, so the object leaves this container and lands in the
        // target with no copy. The cast needs a DispatchContainer or subclass; any other
        // IDispatchContainer fails with ClassCastException after the pid has already been removed
        // here.
        if(this._objectToDispatchPhysicalIds.contains(p_pid)) {
            this._objectToDispatchPhysicalIds.remove(p_pid);
            DispatchContainer targetContainer = (DispatchContainer) p_targetContainer;
            targetContainer._objectToDispatchPhysicalIds.add(p_pid);
        }
        else {
            // A pid that is not in the to-dispatch list is an error here, unlike
            // removeObjectToDispatch, which ignores it silently.
            throw new Exception("Container does not contain pid : "+p_pid);
        }
    }
}
