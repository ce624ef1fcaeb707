/* Stand-in for the host's change configuration: the ECM groups of the loaded Database's "config". */
package com.lanvebex.enovia.changeaction.dictionaryservices;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import matrix.db.Context;

public class ECMConfigDataSchemaImpl {

    /** The group configured for exactly this type and policy, null when there is none. */
    public String getECMGroupFromTypeAndPolicy(Context context, String type, String policy) {
        return context.getDatabase().config().getOrDefault("ecmGroups", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()
                .getValuesAs(JsonObject.class).stream()
                .filter(group -> group.getString("type").equals(type) && group.getString("policy").equals(policy))
                .map(group -> group.getString("group")).findFirst().orElse(null);
    }
}
