/* Stand-in for the host PLM server's result cursors: rows computed by the Database, read once. */
package matrix.db;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class Rows<T> implements AutoCloseable {

    private Iterator<T> _rows;

    Rows(List<T> rows) {
        _rows = rows.iterator();
    }

    public boolean hasNext() {
        return _rows.hasNext();
    }

    public T next() {
        return _rows.next();
    }

    @Override
    public void close() {
        _rows = Collections.emptyIterator();
    }
}
