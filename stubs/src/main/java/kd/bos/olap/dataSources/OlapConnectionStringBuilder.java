// Stand-in for the platform type kd.bos.olap.dataSources.OlapConnectionStringBuilder: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public class OlapConnectionStringBuilder {
    private String provider;
    private String dataSource;
    private String initialCatalog;

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setInitialCatalog(String initialCatalog) {
        this.initialCatalog = initialCatalog;
    }

    public String getInitialCatalog() {
        return initialCatalog;
    }

    @Override
    public String toString() {
        return "Provider=" + provider + ";Data Source=" + dataSource + ";Initial Catalog=" + initialCatalog;
    }

    static String catalogOf(String connectionString) {
        if (connectionString == null) {
            return null;
        }
        for (String part : connectionString.split(";")) {
            int i = part.indexOf('=');
            if (i > 0 && "Initial Catalog".equalsIgnoreCase(part.substring(0, i).trim())) {
                return part.substring(i + 1).trim();
            }
        }
        return null;
    }
}
