// Stand-in for the platform type kd.bos.db.DBRoute: not the real platform, only what the general ledger calls.
package kd.bos.db;

import java.io.Serializable;
import java.util.Objects;

/** The name of a database; all names lead to the one embedded database (see {@link DB#url}). */
public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute permission = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(((DBRoute) o).routeKey, routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
