/* Stand-in for the host's bulk query results, by object id; an id that does not exist answers exists=FALSE. */
package com.lanvebex.enovia.unifiedchange.queryutils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class QueriesWithResults {

    final Map<String, BusinessObjectWithSelect> _results = new LinkedHashMap<>();

    QueriesWithResults(Context context, List<String> ids, StringList selectables) {
        for (String id : ids) {
            _results.put(id, new BusinessObject(id).select(context, selectables));
        }
    }

    public BusinessObjectWithSelect getBusinessObjectWithSelect(String uri) {
        return _results.get(uri);
    }
}
