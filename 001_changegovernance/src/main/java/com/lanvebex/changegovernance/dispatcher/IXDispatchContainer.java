/*
 * Describes a container that groups resource handlers for dispatch, with editable type, policy,
 * name and title, a virtual flag, and two lists: resources still to dispatch and resources already
 * dispatched.
 */
package com.lanvebex.changegovernance.dispatcher;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

import java.util.List;

public interface IXDispatchContainer {

    String getPhysicalId();

    String getType();

    void setType(String type);

    String getPolicy();

    void setPolicy(String policy);

    String getName();

    void setName(String name);

    String getTitle();

    void setTitle(String title);

    boolean isVirtual();

    List<IResourceHandler> getResourceToDispatch();

    List<IResourceHandler> getResourceAlreadyDispatched();

    void addObjectToDispatch(IResourceHandler resource) throws Exception;

    void removeObjectToDispatch(IResourceHandler resource) throws Exception;

    /**
     * Takes a destination of the same interface, so a resource can be moved from one container
     * into another.
     */
    void transferObjectToDispatch(IResourceHandler resource, IXDispatchContainer target) throws Exception;
}
