package kd.fi.gl.util.voucher;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Sharding hints for queries on the voucher tables.
 */
public class VoucherHintBuilder {

    /**
     * Sets and answers a hint that keeps the next queries on t_gl_voucher to the shards holding
     * these voucher ids; close it when done.
     */
    public static ShardingHintContext buildPKHint(Collection<Long> voucherIds) {
        // The ids are copied into a new list, so later changes to the caller's collection leave
        // the hint as it is. A null collection throws NullPointerException.
        return ShardingHintContext.createAndSet("t_gl_voucher",
                new HintCondition("fid", FilterType.in_range, new ArrayList<>(voucherIds)));
    }
}
