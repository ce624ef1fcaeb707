/*
 * Stand-in for the host's unified change dictionary: schema names from the loaded Database, the
 * change configuration from its "config" entry, and the licence checks, which always refuse.
 */
package com.lanvebex.enovia.unifiedchange.dictionary;

import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import matrix.db.Context;
import matrix.util.StringList;

public class PLMJUnifiedChangeUtils {

    public static String getType_ChangeAction(Context context) {
        return PropertyUtil.getSchemaProperty(context, "type_ChangeAction");
    }

    public static String getType_ChangeOrder(Context context) {
        return PropertyUtil.getSchemaProperty(context, "type_ChangeOrder");
    }

    public static String getType_ChangeRequest(Context context) {
        return PropertyUtil.getSchemaProperty(context, "type_ChangeRequest");
    }

    public static String getType_ChangeAnalysis(Context context) {
        return PropertyUtil.getSchemaProperty(context, "type_ChangeAnalysis");
    }

    public static String getType_Decision(Context context) {
        return PropertyUtil.getSchemaProperty(context, "type_Decision");
    }

    public static String getPolicy_ChangeAction(Context context) {
        return PropertyUtil.getSchemaProperty(context, "policy_ChangeAction");
    }

    public static String getPolicy_ChangeAnalysis(Context context) {
        return PropertyUtil.getSchemaProperty(context, "policy_ChangeAnalysis");
    }

    public static String getRel_ChangeAction(Context context) {
        return PropertyUtil.getSchemaProperty(context, "relationship_ChangeAction");
    }

    public static String getRel_ChangeOrder(Context context) {
        return PropertyUtil.getSchemaProperty(context, "relationship_ChangeOrder");
    }

    public static String getRel_ChangeAnalysis(Context context) {
        return PropertyUtil.getSchemaProperty(context, "relationship_ChangeAnalysis");
    }

    public static String getRel_ChangeImplementation(Context context) {
        return PropertyUtil.getSchemaProperty(context, "relationship_ChangeImplementation");
    }

    public static String getRel_DecisionAppliesTo(Context context) {
        return PropertyUtil.getSchemaProperty(context, "relationship_DecisionAppliesTo");
    }

    public static String getAttribute_Synopsis(Context context) {
        return PropertyUtil.getSchemaProperty(context, "attribute_Synopsis");
    }

    /** "" when the configuration sets none. */
    public static String getCRIATypeToCreateInDispatch(Context context) {
        return context.getDatabase().config().getString("criaTypeToCreateInDispatch", "");
    }

    public static StringList getCRIADispatchKeySelectables(Context context) {
        return new StringList(context.getDatabase().config().getOrDefault("criaDispatchKeySelectables", JsonValue.EMPTY_JSON_ARRAY)
                .asJsonArray().getValuesAs(JsonString::getString));
    }

    public static boolean getEnableFullImpactAnalysisOrchestration(Context context) {
        return context.getDatabase().config().getBoolean("enableFullImpactAnalysisOrchestration", false);
    }

    /** The licence server is not part of this build: the check always refuses. */
    public static void checkForReadLicenseAllowed(Context context) throws Exception {
        throw new Exception("No read licence is granted to " + context.getUser());
    }

    /** The licence server is not part of this build: the check always refuses. */
    public static void checkForFullLicenseAllowed(Context context) throws Exception {
        throw new Exception("No full licence is granted to " + context.getUser());
    }
}
