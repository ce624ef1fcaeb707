/* Stand-in for the host's Change Order interface; the change-object stand-ins implement it. */
package com.lanvebex.enovia.changeorder.modeler;

public interface IXChangeOrder {
}
