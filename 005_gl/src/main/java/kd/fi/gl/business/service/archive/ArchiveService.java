/*
 * Looks up which accounting periods have already been archived for one org and book type, per bill
 * type, by reading archive log rows of type '1' through the fi database route. Results come back
 * as a multimap from bill type to period id.
 */
package kd.fi.gl.business.service.archive;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class ArchiveService {
    /**
     * 检查归档期间
     *
     * @param orgId               核算主体ID
     * @param bookTypeId          会计账簿类型ID
     * @param startPeriodIdInclusive 期间开始（含）
     * @param endPeriodIdExclusive   期间结束（不含）
     * @param archiveBillTypes    检查的单据类型
     * @return 归档期间Map：Key=单据类型，Value=期间
     */
    public static Multimap<String, Long> checkArchivePeriods(Long orgId, Long bookTypeId,
                                                             Long startPeriodIdInclusive, Long endPeriodIdExclusive,
                                                             List<String> archiveBillTypes) {
        // A LinkedHashMultimap keeps bill types in row order and collapses duplicate log rows for
        // the same bill type and period into one entry.
        Multimap<String, Long> result = LinkedHashMultimap.create();

        // With no bill types there is nothing to filter on, so the query is skipped and an empty
        // map is returned.
        if (CollectionUtils.isEmpty(archiveBillTypes)) {
            return result;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // 查询归档期间记录
        sqlBuilder.append("SELECT FBILLTYPE, FFILINGPERIOD FROM T_AEF_ARCHIVE_LOG ")
                .append("WHERE FORGID = ? AND FBOOKTYPEID = ? AND FFILINGPERIOD >= ? AND FFILINGPERIOD < ? AND FTYPE = '1' ",
                        new Object[] { orgId, bookTypeId, startPeriodIdInclusive, endPeriodIdExclusive })
                .appendIn("AND FBILLTYPE", archiveBillTypes.toArray());

        try (DataSet dataSet = DB.queryDataSet("checkArchivePeriods", DBRoute.of("fi"), sqlBuilder)) {
            for (Row row : dataSet) {
                result.put(row.getString("FBILLTYPE"), row.getLong("FFILINGPERIOD"));
            }
        }

        return result;
    }

}
