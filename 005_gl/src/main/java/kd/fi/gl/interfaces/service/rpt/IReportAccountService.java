/*
 * Declares report queries over account data that return DataSets. Single-period queries take a
 * QFilter, while history queries span a start and end period and take a SqlBuilder instead. Each
 * has a variant that also takes assist items, and all take organization ids, an account table id,
 * requested fields and a set of numbers.
 */
package kd.fi.gl.interfaces.service.rpt;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;

public interface IReportAccountService {
    DataSet queryAccountData(List<Long> orgIds, long accountTableId, long periodId, String fields, Set<String> numbers, QFilter filter);

    DataSet queryAccountByAssistItems(List<Long> orgIds, long accountTableId, long periodId, String fields, Set<String> numbers, List<String> assistItems, QFilter filter);

    DataSet queryHistoryAccount(List<Long> orgIds, long accountTableId, long startPeriodId, long endPeriodId, String fields, Set<String> numbers, SqlBuilder sqlBuilder);

    DataSet queryHistoryAccountByAssistItems(List<Long> orgIds, long accountTableId, long startPeriodId, long endPeriodId, String fields, Set<String> numbers, List<String> assistItems, SqlBuilder sqlBuilder);
}
