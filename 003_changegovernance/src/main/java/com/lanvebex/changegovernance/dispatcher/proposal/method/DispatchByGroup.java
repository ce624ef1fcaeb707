/*
 * Dispatch method that keys each internal resource by the ECM group configured for its type and
 * policy. One batched query fetches the type, policy and physical id for every resource, and the
 * group is then looked up for each resource from those two values.
 */
package com.lanvebex.changegovernance.dispatcher.proposal.method;

import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.enovia.changeaction.dictionaryservices.ECMConfigDataSchemaImpl;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesSelectParams;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesWithResults;

import java.util.Arrays;
import java.util.Collection;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

public class DispatchByGroup extends DispatchMethod
{
	/**
	 * Shared key for every resource whose type and policy map to no group, so all such resources
	 * get the same key.
	 */
	public static final String NO_GROUP = "NO_GROUP";

	public DispatchByGroup(DispatchProposal<?, ?> iDispatchProposal)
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

		queryParams.addAllSelectables(QueriesSelectParams.QueryType.OBJECT, Arrays.asList("type", "policy", "physicalid"));

		return queryParams.build(iContext);
	}

	@Override
	public String getResourceKey(Context iContext, ResourceHandler iResourceHandler, QueriesWithResults iQueryResults) throws Exception
	{
		BusinessObjectWithSelect lBusinessObjectWithSelect = iQueryResults.getBusinessObjectWithSelect(iResourceHandler.getURI());

		String lPIDValue = lBusinessObjectWithSelect.getSelectData("physicalid");
		_log.trace("physicalid : {}", lPIDValue);

		String lTypeValue = lBusinessObjectWithSelect.getSelectData("type");
		_log.trace("type : {}", lTypeValue);

		String lPolicyValue = lBusinessObjectWithSelect.getSelectData("policy");
		_log.trace("policy : {}", lPolicyValue);

		// A new configuration reader is created for each resource looked up.
		ECMConfigDataSchemaImpl ecmConfigData = new ECMConfigDataSchemaImpl();
		String ecmGroup = ecmConfigData.getECMGroupFromTypeAndPolicy(iContext, lTypeValue, lPolicyValue);

		// Both null and empty lookups collapse to NO_GROUP; for example, a type with no group
		// configured gets the key NO_GROUP rather than an empty key.
		if (ecmGroup == null || ecmGroup.isEmpty()) {
			ecmGroup = NO_GROUP;
		}

		_log.trace("key : {}", ecmGroup);

		return ecmGroup;
	}
}
