/* Stand-in for the host's maturity services: compares two states of a policy. */
package com.lanvebex.enovia.unifiedchange.changedata;

import matrix.db.Context;

public class ChangeMaturityServices {

    /** Negative, zero or positive as state a stands before, at or after state b in the policy. */
    public static int compareState(Context context, String policy, String a, String b) {
        ECMMaturityGraphServices.MaturityGraph graph = ECMMaturityGraphServices.getGraphFromPolicy(context, policy);
        return graph.getStateIndexOnPolicy(context, a) - graph.getStateIndexOnPolicy(context, b);
    }
}
