/* Stand-in for the host's Change Request interface; the change-object stand-ins implement it. */
package com.lanvebex.enovia.changerequestitf.modeler;

public interface IXChangeRequest {
}
