/* Stand-in for the host PLM server's business interface: a named interface an object may carry. */
package matrix.db;

public class BusinessInterface {

    final String _name;

    public BusinessInterface(String name, Vault vault) {
        _name = name;
    }
}
