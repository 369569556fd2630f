// Stand-in for the platform type kd.bos.db.ResultSetHandler: not the real platform, only what the general ledger calls.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
