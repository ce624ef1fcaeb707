/* Stand-in for the host PLM server's expansion row: the object reached and its level. */
package matrix.db;

public class RelationshipWithSelect {

    private final BusinessObjectWithSelect _target;
    private final int _level;

    RelationshipWithSelect(BusinessObjectWithSelect target, int level) {
        _target = target;
        _level = level;
    }

    public BusinessObjectWithSelect getTarget() {
        return _target;
    }

    public int getLevel() {
        return _level;
    }
}
