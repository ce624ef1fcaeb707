/* Stand-in for the host's applicability handler interface, which the host calls on each handler. */
package com.lanvebex.enovia.changecommon.interfaces;

import jakarta.json.JsonObjectBuilder;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public interface IApplicabilityCommonHandler {

    void appendSelectables(Context context, StringList selectables) throws Exception;

    boolean isValidHandlerForObject(Context context, BusinessObjectWithSelect object) throws Exception;

    void setApplicability(Context context, String applicability) throws Exception;

    JsonObjectBuilder getApplicabilityAsJson(Context context) throws Exception;
}
