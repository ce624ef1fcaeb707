/* Stand-in for the host PLM server's vault: only its name, the in-memory database has one store. */
package matrix.db;

public class Vault {

    final String _name;

    public Vault(String name) {
        _name = name;
    }
}
