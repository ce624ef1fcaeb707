/* Stand-in for the host PLM server's string list: a list of String. */
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

    public StringList() {
    }

    public StringList(Collection<String> values) {
        super(values);
    }
}
