/*
 * Stand-in for the host PLM server's expansion parameters, read by Database.expand.
 * Page size, hidden-object checks and macro substitution have no meaning for the in-memory
 * database (no paging, no hidden objects, no macros): those setters take their value and leave it.
 */
package matrix.db;

import matrix.util.StringList;

public class ExpandParams {

    String _relPattern = "*";
    String _typePattern = "*";
    String _objWhere = "";
    String _relWhere = "";
    StringList _busSelects = new StringList();
    boolean _getTo;
    boolean _getFrom;
    short _recurse = 1;
    boolean _derivedTypes;
    short _limit;
    boolean _preventDuplicates;

    public static ExpandParams getParams() {
        return new ExpandParams();
    }

    public void setRelPattern(String relPattern) {
        _relPattern = relPattern;
    }

    public void setTypePattern(String typePattern) {
        _typePattern = typePattern;
    }

    public void setObjWhere(String objWhere) {
        _objWhere = objWhere;
    }

    public void setRelWhere(String relWhere) {
        _relWhere = relWhere;
    }

    public void setBusSelects(StringList busSelects) {
        _busSelects = busSelects;
    }

    /** Relationships carry no attributes in the in-memory database, so nothing is selected on them. */
    public void setRelSelects(StringList relSelects) {
    }

    public void setGetTo(boolean getTo) {
        _getTo = getTo;
    }

    public void setGetFrom(boolean getFrom) {
        _getFrom = getFrom;
    }

    public void setRecurse(short recurse) {
        _recurse = recurse;
    }

    public void setDerivedTypes(boolean derivedTypes) {
        _derivedTypes = derivedTypes;
    }

    public void setLimit(short limit) {
        _limit = limit;
    }

    public void setPreventDuplicates(boolean preventDuplicates) {
        _preventDuplicates = preventDuplicates;
    }

    public void setCheckHidden(boolean checkHidden) {
    }

    public void setPageSize(short pageSize) {
    }

    public void setSubstitute(boolean substitute) {
    }
}
