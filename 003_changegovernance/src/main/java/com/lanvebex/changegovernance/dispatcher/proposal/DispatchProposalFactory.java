/*
 * Creates the dispatch proposal that matches a change object, with change orders, change requests
 * and change analyses each getting their own proposal class. The generic builder reads the
 * object's type kind by physical id and picks the proposal from the first kind that answers true.
 * The typed overloads skip that query, either loading the object by id or casting an already
 * loaded interface to its implementation class.
 */
package com.lanvebex.changegovernance.dispatcher.proposal;

import com.lanvebex.changegovernance.dispatcher.IXDispatchProposal;
import com.lanvebex.changegovernance.dispatcher.IXDispatchProposalFactory;
import com.lanvebex.enovia.changeorder.impl.ChangeOrder;
import com.lanvebex.enovia.changeorder.modeler.IXChangeOrder;
import com.lanvebex.enovia.changerequest.impl.ChangeRequest;
import com.lanvebex.enovia.changerequest.impl.changeanalysis.ChangeAnalysis;
import com.lanvebex.enovia.changerequestitf.modeler.IXChangeAnalysis;
import com.lanvebex.enovia.changerequestitf.modeler.IXChangeRequest;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQuerySelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.SingleObjectQueryWithResults;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

public class DispatchProposalFactory implements IXDispatchProposalFactory
{

	@Override
	public IXDispatchProposal buildDispatchProposalChangeGovernance(Context iContext, String pid) throws Exception
	{
		SingleObjectQuerySelectParams singleQry = new SingleObjectQuerySelectParams();
		singleQry.addPid(pid);
		// All three kind checks go into one query, so the type is resolved with a single database
		// call.
		singleQry.addSelectable("type.kindof[Change Order]");
		singleQry.addSelectable("type.kindof[Change Request]");
		singleQry.addSelectable("type.kindof[Change Analysis]");

		SingleObjectQueryWithResults results = singleQry.query(iContext);

		BusinessObjectWithSelect changeObjectWithSelect = results.getElementWithSelect(pid);
		String isChangeOrderSelectValue = changeObjectWithSelect.getSelectData("type.kindof[Change Order]");
		String isChangeRequestSelectValue = changeObjectWithSelect.getSelectData("type.kindof[Change Request]");
		String isChangeAnalysisSelectValue = changeObjectWithSelect.getSelectData("type.kindof[Change Analysis]");

		// Tested in the order order, request, analysis, so a type answering true to several kinds
		// gets the first match. Values are compared ignoring case, and a null value counts as no
		// match.
		if (isChangeOrderSelectValue != null && isChangeOrderSelectValue.equalsIgnoreCase("TRUE")) {
			return new DispatchProposalCO(iContext, new ChangeOrder(iContext, pid));
		} else if (isChangeRequestSelectValue != null && isChangeRequestSelectValue.equalsIgnoreCase("TRUE")) {
			// Change requests go through the database loader, while the other two kinds are built
			// with a constructor.
			return new DispatchProposalCR(iContext, ChangeRequest.loadExistingChangeRequestFromDatabase(iContext, pid));
		} else if (isChangeAnalysisSelectValue != null && isChangeAnalysisSelectValue.equalsIgnoreCase("TRUE")) {
			return new DispatchProposalCHA(iContext, new ChangeAnalysis(iContext, pid));
		}
		// Reached when no kind answers true, for example an id whose type is none of the three.
		throw new Exception("Provided change governance is invalid");
	}

	@Override
	public IXDispatchProposal buildDispatchProposalChangeOrder(Context iContext, String changeOrderPid) throws Exception
	{
		return new DispatchProposalCO(iContext, new ChangeOrder(iContext, changeOrderPid));
	}

	@Override
	public IXDispatchProposal buildDispatchProposalChangeOrder(Context iContext, IXChangeOrder iChangeOrder) throws Exception
	{
		// The cast throws ClassCastException when the given order is not a ChangeOrder instance;
		// the same holds for the request and analysis overloads below.
		return new DispatchProposalCO(iContext, (ChangeOrder) iChangeOrder);
	}

	@Override
	public IXDispatchProposal buildDispatchProposalChangeRequest(Context iContext, String changeRequestPid) throws Exception
	{
		return new DispatchProposalCR(iContext, ChangeRequest.loadExistingChangeRequestFromDatabase(iContext, changeRequestPid));
	}

	@Override
	public IXDispatchProposal buildDispatchProposalChangeRequest(Context iContext, IXChangeRequest iChangeRequest) throws Exception
	{
		return new DispatchProposalCR(iContext, (ChangeRequest) iChangeRequest);
	}

	@Override
	public IXDispatchProposal buildDispatchProposalChangeAnalysis(Context iContext, String changeAnalysisPid) throws Exception
	{
		return new DispatchProposalCHA(iContext, new ChangeAnalysis(iContext, changeAnalysisPid));
	}

	@Override
	public IXDispatchProposal buildDispatchProposalChangeAnalysis(Context iContext, IXChangeAnalysis iChangeAnalysis) throws Exception
	{
		return new DispatchProposalCHA(iContext, (ChangeAnalysis) iChangeAnalysis);
	}
}
