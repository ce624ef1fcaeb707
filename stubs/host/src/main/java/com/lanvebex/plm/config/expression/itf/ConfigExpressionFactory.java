/*
 * Stand-in for the host's configuration expression engine: the expression is stored as given
 * (XML text), one per domain, in an attribute "Applicability <domain>" of the object.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ConfigExpressionFactory {

    public static IApplicabilityExpression initApplicabilityExpression(Context context, BusinessObject object) {
        return new IApplicabilityExpression() {

            /** The change evolution domain's expression; null when none is set. */
            @Override
            public String getExpression(Context context, EnumTypeExpr type) {
                return object.select(context, attribute(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION));
            }

            /** An empty object when the domain has no expression. */
            @Override
            public JsonObjectBuilder getExpressionAsJson(Context context, CfgDomain domain) {
                String expression = object.select(context, attribute(domain));
                JsonObjectBuilder json = Json.createObjectBuilder();
                return expression == null ? json : json.add("domain", domain.name()).add("expression", expression);
            }

            @Override
            public void setExpressions(Context context, CfgExpressionDomain[] expressions) {
                for (CfgExpressionDomain expression : expressions) {
                    object.setAttributeValue(context, "Applicability " + expression.getDomain().name(), expression.getExpression());
                }
            }
        };
    }

    private static String attribute(CfgDomain domain) {
        return "attribute[Applicability " + domain.name() + "]";
    }
}
