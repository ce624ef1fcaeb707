/* Stand-in for the host PLM server's select result: the values of each selectable on one object. */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

    private final Map<String, StringList> _values;

    BusinessObjectWithSelect(Map<String, StringList> values) {
        _values = values;
    }

    /** First value of the selectable, null when it has none. */
    public String getSelectData(String selectable) {
        StringList values = _values.get(selectable);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public StringList getSelectDataList(String selectable) {
        return _values.get(selectable);
    }

    @Override
    public String toString() {
        return _values.toString();
    }
}
