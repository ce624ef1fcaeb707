/* Stand-in for the host PLM server's schema names: symbolic names resolved from the loaded Database. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {

    public static String getSchemaProperty(Context context, String symbolicName) {
        return context.getDatabase().symbolic(symbolicName);
    }

    /** The name of the state with that symbolic name in the policy, "" when there is none. */
    public static String getSchemaProperty(Context context, String adminType, String policy, String symbolicState) {
        return context.getDatabase().states(policy).stream().filter(state -> state[1].equals(symbolicState))
                .map(state -> state[0]).findFirst().orElse("");
    }
}
