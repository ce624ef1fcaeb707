/* Stand-in for the host's query results, in the order of the ids queried. */
package com.lanvebex.enovia.unifiedchange.queryutils;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class SingleObjectQueryWithResults extends QueriesWithResults {

    SingleObjectQueryWithResults(Context context, List<String> ids, StringList selectables) {
        super(context, ids, selectables);
    }

    public BusinessObjectWithSelect getElementWithSelect(String pid) {
        return _results.get(pid);
    }

    public List<BusinessObjectWithSelect> getListElementWithSelect() {
        return new ArrayList<>(_results.values());
    }
}
