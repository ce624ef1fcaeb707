/*
 * Serves applicability for Decision objects: the caller adds the selectables from
 * appendSelectables to its query, then asks isValidHandlerForObject, which accepts only rows with
 * a non-empty physicalid whose type is kind of Decision and caches an ECMDecision for that id.
 * setApplicability and getApplicabilityAsJson then act on that cached decision, so they need a
 * preceding true validation on the same instance.
 */
package com.lanvebex.changegovernance.impl;

import com.lanvebex.enovia.changecommon.interfaces.IApplicabilityCommonHandler;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DecisionApplicabilityHandler implements IApplicabilityCommonHandler {

	/**
	 * Set only by a successful validation; each later accepted object replaces it.
	 */
	private ECMDecision aDecision;
	protected static final XLogger _log = XLoggerFactory.getXLogger("ChangeCommon");
	
	@Override
	public void appendSelectables(Context context, StringList strList) throws Exception {
		// Both keys must match the ones read back in isValidHandlerForObject, or the checks there
		// see null and reject the object.
		strList.add("physicalid");
		strList.add("type.kindof[Decision]");
	}
	
	@Override
	public boolean isValidHandlerForObject(Context context, BusinessObjectWithSelect bws) throws Exception {
		
		if( bws == null || bws.getSelectData("physicalid") == null || bws.getSelectData("physicalid").isEmpty()) {
			_log.trace("DecisionApplicabilityHandler returns false");
			return false;
		}
		
		// The comparison is case-sensitive, so only the exact text TRUE accepts; FALSE, lowercase
		// true or any other value rejects.
		if(bws.getSelectData("type.kindof[Decision]") == null || !(bws.getSelectData("type.kindof[Decision]").equals("TRUE"))) {
			_log.trace("DecisionApplicabilityHandler returns false");
			return false;
		}
		
		//Set input data into cache. This will be reused for every method.
		aDecision = new ECMDecision(context, bws.getSelectData("physicalid"));
		
		_log.trace("DecisionApplicabilityHandler returns true");
		return true;
	}
	
	@Override
	public void setApplicability(Context context, String appString ) throws Exception {
		
		_log.trace("DecisionApplicabilityHandler setApplicability starts");
		aDecision.setApplicabilityExpression(context, appString);
		_log.trace("DecisionApplicabilityHandler setApplicability ends");
	}
	
	@Override
	public JsonObjectBuilder getApplicabilityAsJson(Context context) throws Exception {
		
		_log.trace("DecisionApplicabilityHandler getApplicabilityAsJson starts");
		IApplicabilityExpression applicabilityExpression = aDecision.getApplicabilityExpression(context);
		JsonObjectBuilder appJsonBuilder = Json.createObjectBuilder();
		// With no expression on the decision, the empty builder created above is returned, giving
		// an empty JSON object.
		if (null != applicabilityExpression) { 
			appJsonBuilder = applicabilityExpression.getExpressionAsJson(context, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
		}
		_log.trace("DecisionApplicabilityHandler getApplicabilityAsJson ends");
		return appJsonBuilder;
	}
}
