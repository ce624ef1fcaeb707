/*
 * Dispatch method that keys each internal resource by its project value, so resources in the same
 * project share a key. One batched query fetches the project and physical id for all resources,
 * and the key is then read for each resource from those results.
 */
package com.lanvebex.changegovernance.dispatcher.proposal.method;

import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesSelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesWithResults;

import java.util.Arrays;
import java.util.Collection;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

public class DispatchByCollab extends DispatchMethod
{

	public DispatchByCollab(DispatchProposal<?, ?> iDispatchProposal)
	{
		super(iDispatchProposal);
	}

	@Override
	public QueriesWithResults queryDispatchKey(Context iContext, Collection<ResourceHandler> iResourceHandlerList) throws Exception
	{
		QueriesSelectParams queryParams = new QueriesSelectParams();

		for (ResourceHandler lResourceHandler : iResourceHandlerList) {
			lResourceHandler.populateQueryId(queryParams);
		}

		// The physical id is fetched only for trace logging; the key comes from the project alone.
		queryParams.addAllSelectables(QueriesSelectParams.QueryType.OBJECT, Arrays.asList("project", "physicalid"));

		return queryParams.build(iContext);
	}

	@Override
	public String getResourceKey(Context iContext, ResourceHandler iResourceHandler, QueriesWithResults iQueryResults)
	{
		BusinessObjectWithSelect lBusinessObjectWithSelect = iQueryResults.getBusinessObjectWithSelect(iResourceHandler.getURI());

		String lPIDValue = lBusinessObjectWithSelect.getSelectData("physicalid");
		_log.trace("physicalid : {}", lPIDValue);

		String lKey = lBusinessObjectWithSelect.getSelectData("project");
		_log.trace("project : {}", lKey);

		return lKey;
	}
}
