/* Stand-in for the host's maturity graph services: the ordered states of a policy. */
package com.lanvebex.enovia.unifiedchange.changedata;

import java.util.List;

import matrix.db.Context;

public class ECMMaturityGraphServices {

    public static MaturityGraph getGraphFromPolicy(Context context, String policy) {
        return new MaturityGraph(context.getDatabase().states(policy).stream().map(state -> state[0]).toList());
    }

    public static class MaturityGraph {

        private final List<String> _states;

        MaturityGraph(List<String> states) {
            _states = states;
        }

        /** -1 when the policy has no such state. */
        public int getStateIndexOnPolicy(Context context, String state) {
            return _states.indexOf(state);
        }
    }
}
