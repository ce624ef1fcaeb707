/* Stand-in for the host PLM server's expansion cursor. */
package matrix.db;

import java.util.List;

public class ExpansionIterator extends Rows<RelationshipWithSelect> {

    ExpansionIterator(List<RelationshipWithSelect> rows) {
        super(rows);
    }
}
