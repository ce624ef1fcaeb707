package com.lanvebex.changegovernance.dispatcher;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

import java.util.List;

/**
 * Container of resources for a dispatch proposal, tracking what remains to dispatch and what is
 * already dispatched.
 */
public interface IXDispatchContainer {

    String getPhysicalId();

    String getType();

    void setType(String str);

    String getPolicy();

    void setPolicy(String str);

    String getName();

    void setName(String str);

    String getTitle();

    void setTitle(String str);

    boolean isVirtual();

    List<IResourceHandler> getResourceToDispatch();

    List<IResourceHandler> getResourceAlreadyDispatched();

    void addObjectToDispatch(IResourceHandler iresourceHandler) throws Exception;

    void removeObjectToDispatch(IResourceHandler iresourceHandler) throws Exception;

    /**
     * Moves the resource from this container's to-dispatch list to the target's, as the name
     * indicates; implementations may throw.
     */
    void transferObjectToDispatch(IResourceHandler iresourceHandler, IXDispatchContainer target) throws Exception;
}
