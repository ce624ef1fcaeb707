/* Stand-in for the host's applicability expression of an object. */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public interface IApplicabilityExpression {

    String getExpression(Context context, EnumTypeExpr type) throws Exception;

    JsonObjectBuilder getExpressionAsJson(Context context, IConfigExpressionServices.CfgDomain domain) throws Exception;

    void setExpressions(Context context, IConfigExpressionServices.CfgExpressionDomain[] expressions) throws Exception;
}
