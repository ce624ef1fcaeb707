package com.lanvebex.changegovernance.interfaces;

import matrix.util.StringList;

/**
 * This interface represents a set of information about a change entity and the scope 
 * of objects to dispatch and objects already dispatched.
 *
 */
@Deprecated
public interface IDispatchContainer {
    public String getPhysicalId();
    public String getType();
    public void setType(String type);
    public String getPolicy();
    public void setPolicy(String policy);
    public String getName();
    public void setName(String name);
    public String getTitle();
    public void setTitle(String title);
    /**
     * A virtual container does not correspond to an existing object, so its physical id may not
     * resolve in the database.
     */
    public boolean isVirtual();
    /**
     * Objects still to dispatch and objects already dispatched are kept as separate physical id
     * lists.
     */
    public StringList getObjectToDispatchPhysicalIds();
    public StringList getObjectAlreadyDispatchedPhysicalIds();
}
