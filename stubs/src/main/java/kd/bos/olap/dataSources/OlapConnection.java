// Stand-in for the platform type kd.bos.olap.dataSources.OlapConnection: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {
    private final String connectionString;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getCatalog() {
        return OlapConnectionStringBuilder.catalogOf(connectionString);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only sets a flag here; the platform's connection connects to the OLAP server.
     */
    public void Open() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }
}
