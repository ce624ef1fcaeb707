/* Stand-in for the host PLM server's query by ids; macro substitution has no meaning in memory. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class QueryParams {

    private StringList _ids = new StringList();
    private StringList _selects = new StringList();

    public static QueryParams getParams() {
        return new QueryParams();
    }

    public void setIds(StringList ids) {
        _ids = ids;
    }

    public void setSelectStatements(StringList selects) {
        _selects = selects;
    }

    public void setSubstitute(boolean substitute) {
    }

    /** Ids that do not exist are skipped. */
    public QueryIterator exec(Context context) {
        List<BusinessObjectWithSelect> rows = new ArrayList<>();
        for (String id : _ids) {
            if (context.getDatabase().exists(id)) {
                rows.add(context.getDatabase().select(id, _selects));
            }
        }
        return new QueryIterator(rows);
    }
}
