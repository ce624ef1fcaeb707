/*
 * Dispatch method whose key is built from a configured list of selectables. Each internal
 * resource's values for those selectables are joined with a pipe, in list order. All resources are
 * queried at once, and the physical id is added to the query only for trace logging.
 */
package com.lanvebex.changegovernance.dispatcher.proposal.method;

import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesSelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesWithResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

public class DispatchByCustomSelectable extends DispatchMethod
{

	/**
	 * Copied from the given collection, so later changes to the caller's collection don't alter
	 * the keys; its order fixes the order of values in every key.
	 */
	private final List<String> _customSelectableList;

	public DispatchByCustomSelectable(DispatchProposal<?, ?> iDispatchProposal, Collection<String> iCustomSelectableCollection)
	{
		super(iDispatchProposal);

		_customSelectableList = new ArrayList<>(iCustomSelectableCollection);
	}

	@Override
	public QueriesWithResults queryDispatchKey(Context iContext, Collection<ResourceHandler> iResourceHandlerList) throws Exception
	{
		QueriesSelectParams queryParams = new QueriesSelectParams();

		for (ResourceHandler lResourceHandler : iResourceHandlerList) {
			lResourceHandler.populateQueryId(queryParams);
		}

		queryParams.addAllSelectables(QueriesSelectParams.QueryType.OBJECT, _customSelectableList);

		queryParams.addSelectable(QueriesSelectParams.QueryType.OBJECT, "physicalid");

		return queryParams.build(iContext);
	}


	@Override
	public String getResourceKey(Context iContext, ResourceHandler iResourceHandler, QueriesWithResults iQueryResults)
	{
		BusinessObjectWithSelect lBusinessObjectWithSelect = iQueryResults.getBusinessObjectWithSelect(iResourceHandler.getURI());

		String lPIDValue = lBusinessObjectWithSelect.getSelectData("physicalid");
		_log.trace("physicalid : {}", lPIDValue);

		List<String> lValueList = new ArrayList<>();

		// Example: selectables owner and current with values A and Released give the key
		// A|Released; two resources share a key only when every value matches.
		for (String customSelectable : _customSelectableList) {
			String lCustomValue = lBusinessObjectWithSelect.getSelectData(customSelectable);
			_log.trace("customSelectable : {}, customValue : {}", customSelectable, lCustomValue);

			lValueList.add(lCustomValue);
		}

		// A null value is joined as the text null, by the rules of String.join.
		String lKey = String.join("|", lValueList);
		_log.trace("key : {}", lKey);

		return lKey;
	}

}
