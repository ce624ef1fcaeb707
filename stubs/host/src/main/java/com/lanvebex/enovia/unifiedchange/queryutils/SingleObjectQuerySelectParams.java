/* Stand-in for the host's query on a list of object ids. */
package com.lanvebex.enovia.unifiedchange.queryutils;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.util.StringList;

public class SingleObjectQuerySelectParams {

    private final StringList _pids = new StringList();
    private final StringList _selectables = new StringList();

    public void addPid(String pid) {
        _pids.add(pid);
    }

    public void addPid(List<String> pids) {
        _pids.addAll(pids);
    }

    public void addSelectable(String selectable) {
        _selectables.add(selectable);
    }

    public void addSelectable(String[] selectables) {
        _selectables.addAll(Arrays.asList(selectables));
    }

    public void addSelectable(List<String> selectables) {
        _selectables.addAll(selectables);
    }

    public SingleObjectQueryWithResults query(Context context) {
        return new SingleObjectQueryWithResults(context, _pids, _selectables);
    }
}
