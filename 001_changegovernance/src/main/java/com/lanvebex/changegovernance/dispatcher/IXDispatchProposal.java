/*
 * Declares a dispatch proposal for a change-governance entity. It groups containers into lists
 * under a String key, maps resource handlers and resource URIs to a String container value, and
 * records a chosen dispatch method. Two operations take a Context: one performs the visualization
 * and one returns an IECMReport.
 */
package com.lanvebex.changegovernance.dispatcher;

import com.lanvebex.changegovernance.interfaces.IXChangeGovernanceEntity;
import com.lanvebex.enovia.changecommon.interfaces.IECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IResourceFactoryConsumer;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IXDispatchProposal extends IResourceFactoryConsumer<Void> {

    /**
     * Each entry pairs a String key with a list of containers, the same shape that getDispatchList
     * and containsKey look up by key.
     */
    Set<Map.Entry<String, List<IXDispatchContainer>>> getDispatchEntrySet();

    List<IXDispatchContainer> getDispatchList(String keyVisualization);

    boolean containsKey(String keyVisualization);

    IXChangeGovernanceEntity getChangeEntity();

    void setDispatchMethod(XDispatchMethodKind dispatchMethod);

    void setItemDispatchKey(String key, IResourceHandler resourceHandler);

    Map<IResourceHandler, String> getResourceMappedToContainer();

    Map<String, String> getResourceURIMappedToContainer();

    void performDispatchVisualization(Context ctx) throws Exception;

    IECMReport orchestrateDispatch(Context ctx) throws Exception;
}
