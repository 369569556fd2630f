/*
 * Marks rows of t_gl_balance_log as account-calculated by setting facccalculated to '1' on the gl
 * database route. One overload selects rows by org, book type, account table and a set of account
 * ids; the other selects rows directly by their ids.
 */
package kd.fi.gl.business.dao.balance;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class BalanceLogDAO {

    public static void updateAcccalculated(Long orgId, Long bookTypeId, Long acctTableId, Set<Long> acctIds) {
        // Returns before building any SQL when the account set is empty, so no statement with an
        // empty IN list is run.
        if(acctIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update ");
        sqlBuilder.append("t_gl_balance_log");
        sqlBuilder.append(" set facccalculated='1'");
        sqlBuilder.append(" where forgid = ?", orgId);
        sqlBuilder.append(" and fbooktypeid = ?", bookTypeId);
        // Only rows still at '0' match, so calling again with the same arguments updates nothing
        // further.
        sqlBuilder.append(" and facccalculated = ?", "0");
        sqlBuilder.append(" and faccounttableid = ?", acctTableId);
        sqlBuilder.appendIn(" and faccountid ", acctIds.toArray());
        DB.execute(DBRoute.of("gl"), sqlBuilder);
    }

    public static void updateAcccalculated(Long[] ids) {
    	SqlBuilder sqlBuilder = new SqlBuilder();
    	sqlBuilder.append("update ");
    	sqlBuilder.append("t_gl_balance_log");
    	// The SET clause and the WHERE prefix go in one fragment, so appendIn yields "set
    	// facccalculated='1' where fid in (...)" for the given ids.
    	sqlBuilder.appendIn(" set facccalculated='1' where fid ", ids);
    	DB.execute(DBRoute.of("gl"), sqlBuilder);
    }
}
