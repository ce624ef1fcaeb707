/* Stand-in for the host's configuration expression services: the domains an expression is set in. */
package com.lanvebex.vplm.config.appservices.interfaces;

public interface IConfigExpressionServices {

    enum CfgDomain {
        CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION
    }

    /** An expression with the domain it is set in. */
    class CfgExpressionDomain {

        private final String _expression;
        private final CfgDomain _domain;

        private CfgExpressionDomain(String expression, CfgDomain domain) {
            _expression = expression;
            _domain = domain;
        }

        public static CfgExpressionDomain set(String expression, CfgDomain domain) {
            return new CfgExpressionDomain(expression, domain);
        }

        public String getExpression() {
            return _expression;
        }

        public CfgDomain getDomain() {
            return _domain;
        }
    }
}
