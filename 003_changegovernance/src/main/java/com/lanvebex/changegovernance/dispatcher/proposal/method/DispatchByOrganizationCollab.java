/*
 * Dispatch method that keys each internal resource by organization and project together, so two
 * resources share a key only when both values match. Both values come from one batched query over
 * all resources, together with the physical id for trace logging.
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

public class DispatchByOrganizationCollab extends DispatchMethod
{

	public DispatchByOrganizationCollab(DispatchProposal<?, ?> iDispatchProposal)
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

		queryParams.addAllSelectables(QueriesSelectParams.QueryType.OBJECT, Arrays.asList("organization", "project", "physicalid"));

		return queryParams.build(iContext);
	}

	@Override
	public String getResourceKey(Context iContext, ResourceHandler iResourceHandler, QueriesWithResults iQueryResults)
	{
		BusinessObjectWithSelect lBusinessObjectWithSelect = iQueryResults.getBusinessObjectWithSelect(iResourceHandler.getURI());

		String lPIDValue = lBusinessObjectWithSelect.getSelectData("physicalid");
		_log.trace("physicalid : {}", lPIDValue);

		String lOrganizationValue = lBusinessObjectWithSelect.getSelectData("organization");
		_log.trace("organization : {}", lOrganizationValue);

		String lProjectValue = lBusinessObjectWithSelect.getSelectData("project");
		_log.trace("project : {}", lProjectValue);

		// Example: organization OrgA and project ProjX give the key OrgA|ProjX; a null value is
		// concatenated as the text null, by Java string rules.
		return lOrganizationValue + "|" + lProjectValue;
	}
}
