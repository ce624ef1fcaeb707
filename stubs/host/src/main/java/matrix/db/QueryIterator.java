/* Stand-in for the host PLM server's query cursor. */
package matrix.db;

import java.util.List;

public class QueryIterator extends Rows<BusinessObjectWithSelect> {

    QueryIterator(List<BusinessObjectWithSelect> rows) {
        super(rows);
    }
}
