/*
 * Declares builders of dispatch proposals, one family per change kind: governance entity, change
 * order, change request and change analysis. Order, request and analysis each have two overloads,
 * one taking a physical id string and one taking the modeler object. Every builder needs a Context
 * and may throw any Exception. XChangeGovernanceFactory.createDispatchProposalFactory obtains an
 * implementation by loading a class by name.
 */
package com.lanvebex.changegovernance.dispatcher;

import com.lanvebex.enovia.changeorder.modeler.IXChangeOrder;
import com.lanvebex.enovia.changerequestitf.modeler.IXChangeAnalysis;
import com.lanvebex.enovia.changerequestitf.modeler.IXChangeRequest;

import matrix.db.Context;

public interface IXDispatchProposalFactory {

    IXDispatchProposal buildDispatchProposalChangeGovernance(Context ctx, String changeEntityPhysicalId) throws Exception;

    IXDispatchProposal buildDispatchProposalChangeOrder(Context ctx, String changeOrderPhysicalId) throws Exception;

    IXDispatchProposal buildDispatchProposalChangeOrder(Context ctx, IXChangeOrder changeOrder) throws Exception;

    IXDispatchProposal buildDispatchProposalChangeRequest(Context ctx, String changeRequestPhysicalId) throws Exception;

    IXDispatchProposal buildDispatchProposalChangeRequest(Context ctx, IXChangeRequest changeRequest) throws Exception;

    IXDispatchProposal buildDispatchProposalChangeAnalysis(Context ctx, String changeAnalysisPhysicalId) throws Exception;

    IXDispatchProposal buildDispatchProposalChangeAnalysis(Context ctx, IXChangeAnalysis changeAnalysis) throws Exception;
}
