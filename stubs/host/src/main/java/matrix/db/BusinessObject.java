/* Stand-in for the host PLM server's business object: a handle on an object of the Database. */
package matrix.db;

import java.util.List;

import matrix.util.StringList;

public class BusinessObject {

    private final String _id;

    /** A physicalid or an M1 id. */
    public BusinessObject(String id) {
        _id = id;
    }

    public boolean exists(Context context) {
        return context.getDatabase().exists(_id);
    }

    public String select(Context context, String selectable) {
        return select(context, new StringList(List.of(selectable))).getSelectData(selectable);
    }

    public BusinessObjectWithSelect select(Context context, StringList selectables) {
        return context.getDatabase().select(_id, selectables);
    }

    public BusinessObjectWithSelect select(Context context, StringList selectables, boolean useCache) {
        return select(context, selectables);
    }

    public ExpansionIterator getExpansionIterator(Context context, ExpandParams params) {
        return new ExpansionIterator(context.getDatabase().expand(_id, params));
    }

    public void addBusinessInterface(Context context, BusinessInterface businessInterface) {
        context.getDatabase().addInterface(_id, businessInterface._name);
    }

    /** The name of an interface attribute is "Interface.Attribute". */
    public void setAttributeValue(Context context, String name, String value) {
        context.getDatabase().setAttribute(_id, name, value);
    }

    public void lockForUpdate(Context context) {
        context.getDatabase().lock(_id, context.getUser());
    }

    public void update(Context context) {
        context.getDatabase().update(_id);
    }
}
