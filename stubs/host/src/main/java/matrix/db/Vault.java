/* Stand-in for the host PLM server's vault: the in-memory database has one store, so the name is not kept. */
package matrix.db;

public class Vault {

    public Vault(String name) {
    }
}
