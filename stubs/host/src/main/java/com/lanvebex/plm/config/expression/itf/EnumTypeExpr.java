/* Stand-in for the host's expression formats. */
package com.lanvebex.plm.config.expression.itf;

public enum EnumTypeExpr {
    TypeXML
}
