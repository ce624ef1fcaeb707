/* Stand-in for the host's bulk query: the same selectables on each object id added. */
package com.lanvebex.enovia.unifiedchange.queryutils;

import java.util.Collection;

import matrix.db.Context;
import matrix.util.StringList;

public class QueriesSelectParams {

    /** The database holds objects only. */
    public enum QueryType {
        OBJECT
    }

    private final StringList _pids = new StringList();
    private final StringList _selectables = new StringList();

    public void addPid(String pid) {
        _pids.add(pid);
    }

    public void addSelectable(QueryType queryType, String selectable) {
        _selectables.add(selectable);
    }

    public void addAllSelectables(QueryType queryType, Collection<String> selectables) {
        _selectables.addAll(selectables);
    }

    public QueriesWithResults build(Context context) {
        return new QueriesWithResults(context, _pids, _selectables);
    }
}
