/* Stand-in for the host's scripting type of the same name: a plain class. */
package com.lanvebex.enovia.changerequest.ekl;

public class ChangeAnalysisEKLExposition {
}
