/*
 * Reports whether any of the given vouchers holds more entries than the configured maximum. It
 * counts entries per voucher id with one grouped ORM aggregate, run under a sharding hint limited
 * to those voucher ids.
 */
package kd.fi.gl.report.subledger;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.gl.configuration.ReportConfiguration;

public class OpAccountUtil {

    public static boolean checkIsLargeVoucher(List<Long> vchIds) {
        int opVchEntryMaxSize = ReportConfiguration.SL_OP_VCH_ENTRY_MAX_SIZE.getInt();
        // A configured -1 turns the check off, and false is returned without querying.
        if (opVchEntryMaxSize != -1) {
            // try-with-resources closes the sharding hint when the block exits, including on
            // return or exception.
            try (ShardingHintContext ignored = ShardingHintContext
                .createAndSet("t_gl_voucher", new HintCondition[] {new HintCondition("fid", FilterType.in_range, vchIds)})
                .prepareShardingIndex()) {
                ORM orm = ORM.create();
                DataSet grpDs = orm.aggregate(OpAccountUtil.class.getSimpleName(), "gl_voucher", new String[] {"count(entries.id) count"}, new QFilter("id", "in", vchIds).toArray(), new String[] {"id"});
                // Keeps only vouchers whose count is above the limit; with a limit of 500, a
                // voucher with 501 entries stays and one with 500 is dropped.
                grpDs = grpDs.filter("count > " + opVchEntryMaxSize);
                if (grpDs.hasNext()) {
                    grpDs.close();
                    return true;
                }
            }
        }
        return false;
    }
}
