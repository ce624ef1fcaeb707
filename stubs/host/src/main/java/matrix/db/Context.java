/* Stand-in for the host PLM server's session: a user working on a loaded Database. */
package matrix.db;

import java.util.Locale;

public class Context {

    private final Database _database;
    private final String _user;
    private boolean _transactionActive;

    /** How a caller gets a session: the host would log the user in; here the user works on the given database. */
    public Context(Database database, String user) {
        _database = database;
        _user = user;
    }

    public Database getDatabase() {
        return _database;
    }

    public String getUser() {
        return _user;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public boolean isTransactionActive() {
        return _transactionActive;
    }

    /**
     * The update flag is ignored and commit only clears the flag, so nothing is written or undone,
     * unlike a host session transaction.
     */
    public void start(boolean update) {
        _transactionActive = true;
    }

    public void commit() {
        _transactionActive = false;
    }
}
