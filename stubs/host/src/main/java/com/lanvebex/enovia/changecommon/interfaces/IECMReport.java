/* Stand-in for the host's change report interface. */
package com.lanvebex.enovia.changecommon.interfaces;

public interface IECMReport {

    void addError(String error);

    /** Throws with the collected errors, when there are any, and forgets them. */
    void flushErrors() throws Exception;
}
