/*
 * Batch-updates the multi-currency debit, credit and exchange-rate columns of existing
 * t_gl_voucherentry rows, one row per entry, matched by entry id. The single-entry write wraps its
 * entry in a list and delegates to the list write. For each entry, the parameters are laid out as
 * debit, credit and rate for each configuration, then the entry id. This order matches the SET
 * clause built from the same configs array. The batch runs inside a required transaction, under a
 * sharding hint on t_gl_voucher built from the entries' getId values.
 */
package kd.fi.gl.business.dao.voucher.mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.gl.business.dao.voucher.IEntryWriter;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherEntry;

/**
 * @description: 多币别分录回写类，只支持更新
 *
 **/
public class MCEntryWriter<E extends IMCVoucherEntry> implements IEntryWriter<E> {
    /**
     * The order of this array fixes both the SET column order and the parameter order, so the two
     * always line up.
     */
    private final MulLocalConfig[] configs;

    public MCEntryWriter(MulLocalConfig[] configs) {
        this.configs = configs;
    }

    @Override
    public void write(E entry) {
        write(Collections.singletonList(entry));
    }

    @Override
    public void write(List<E> entries) {
        // Collects the getId value of each entry for the sharding hint, so duplicate ids across
        // entries collapse to one.
        Set<Long> voucherIdSet = new HashSet<>(8);
        List<Object[]> params = new ArrayList<>(entries.size());
        // One buffer is reused for every entry and cleared after its values are copied into an
        // array.
        List<Object> paramArray = new ArrayList<>(10);

        for (E entry : entries) {
            voucherIdSet.add(entry.getId());
            for (MulLocalConfig config : this.configs) {
                paramArray.add(entry.getMCDebitAmount(config));
                paramArray.add(entry.getMCCreditAmount(config));
                paramArray.add(entry.getMCExRate(config));
            }
            paramArray.add(entry.getEntryId());

            // With two configurations, each row array holds 2 × 3 + 1 = 7 values, and the entry id
            // is last to match the trailing where placeholder.
            params.add(paramArray.toArray());
            paramArray.clear();
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update t_gl_voucherentry set ");
        // Each configuration contributes "debitColumn = ?,creditColumn = ?,rateColumn = ?", and
        // all of them are joined with commas.
        sqlBuilder.append((Arrays.stream(this.configs)
                .flatMap(x -> Stream.of(
                        new String[]{x.getDebitDbId() + " = ?", x.getCreditDbId() + " = ?", x.getExRateDbId() + " = ?"}))
                .collect(Collectors.joining(","))));
        sqlBuilder.append(" where fentryid = ?");

        try (TXHandle tx = TX.required()) {
            try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
                    new HintCondition[]{new HintCondition("fid", "in", voucherIdSet)}).prepareShardingIndex()) {
                DB.executeBatch(DBRoute.of("gl"), sqlBuilder.toString(), params);
            } catch (Exception ex) {
                // A failed batch marks the transaction for rollback and rethrows, so no partial
                // update is committed.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * The writer holds no resources, so closing does nothing.
     */
    @Override
    public void close() throws Exception {

    }
}
