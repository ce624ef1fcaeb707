package com.lanvebex.changegovernance.dispatcher.proposal.method;

import com.lanvebex.changegovernance.dispatcher.XDispatchMethodKind;
import com.lanvebex.changegovernance.dispatcher.proposal.DispatchProposal;
import com.lanvebex.enovia.unifiedchange.IOPointerTemplates.ResourceHandler;
import com.lanvebex.enovia.unifiedchange.queryutils.QueriesWithResults;

import java.util.Collection;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Base class for dispatch strategies: one bulk query for all resources, then a key per resource is
 * handed back to the owning proposal.
 */
public abstract class DispatchMethod
{
	protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeGovernance");

	private DispatchProposal<?, ?> _dispatchProposal;

	public DispatchMethod(DispatchProposal<?, ?> iDispatchProposal)
	{
		this._dispatchProposal = iDispatchProposal;
	}

	/**
	 * Maps a method kind to its strategy. Any other kind gives null, which callers must handle. A
	 * null kind makes the switch throw NullPointerException.
	 */
	public static DispatchMethod buildDispatchMethod(XDispatchMethodKind iXDispatchMethodKind, DispatchProposal<?, ?> iDispatchProposal)
	{
		switch (iXDispatchMethodKind)
		{
			case COLLABSPACE:
				return new DispatchByCollab(iDispatchProposal);

			case ORGANIZATION:
				return new DispatchByOrganization(iDispatchProposal);

			case ORGANIZATION_AND_COLLABSPACE:
				return new DispatchByOrganizationCollab(iDispatchProposal);

			case GROUP_BY:
				return new DispatchByGroup(iDispatchProposal);

			default:
				return null;
		}
	}

	/**
	 * Main method that will perform the dispatch.
	 *
	 * @param iContext            The current context.
	 * @param iResourceHandlerSet The set of resource to dispatch.
	 * @throws Exception If the dispatch failed.
	 */
	public void performDispatch(Context iContext, Collection<ResourceHandler> iResourceHandlerSet) throws Exception
	{
		_log.trace("performDispatch start");

		//Query the dispatch data on all resources
		QueriesWithResults queryResults = queryDispatchKey(iContext, iResourceHandlerSet);

		//Perform the dispatch on all resources
		for (ResourceHandler lResourceHandler : iResourceHandlerSet) {
			// External resources are keyed by their service and need no query result; only
			// internal ones are read from the query results.
			String dispatchKey;
			if (!lResourceHandler.isExternalResource()) {
				dispatchKey = getResourceKey(iContext, lResourceHandler, queryResults);
			} else {
				dispatchKey = lResourceHandler.getService();
			}

			// Resources that get the same key are grouped together by the proposal.
			_dispatchProposal.setInternalItemDispatchKey(dispatchKey, lResourceHandler);
		}

		_log.trace("performDispatch end");
	}


	/**
	 * Perform the query to get the metadata on the resource needed to perform the dispatch.
	 *
	 * @param iContext            The current context.
	 * @param iResourceHandlerSet The set of resource to query.
	 * @return The result of the query on all provided resource.
	 */
	public abstract QueriesWithResults queryDispatchKey(Context iContext, Collection<ResourceHandler> iResourceHandlerSet) throws Exception;

	/**
	 * Get the key used to dispatch the provided resource
	 *
	 * @param iContext            The current context.
	 * @param iResourceHandler   The  resource to dispatch.
	 * @param iQueryResult The metadata on the provided resource.
	 * @return The key of the provided resource used to dispatch.
	 */
	public abstract String getResourceKey(Context iContext, ResourceHandler iResourceHandler, QueriesWithResults iQueryResult) throws Exception;


}
