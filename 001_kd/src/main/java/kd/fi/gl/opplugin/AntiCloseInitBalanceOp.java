/*
 * Reuses the CloseInitBalanceOp flow and overrides three hooks: the validator, the book flag save
 * (isendinit cleared) and doUpdate. doUpdate reads the initial data once and feeds every row into
 * two accumulators, one for detail balances and one for account summaries. subtract then matches
 * each accumulated key to stored records in its own table, from the start period on. It derives
 * each record's year from bd_period, deducts amounts through subtractAmounts, and deletes the
 * records isEmpty finds empty while saving the rest.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.closeinit.AcctSumBatchInitInfo;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.closeinit.InitBalInfo;
import kd.fi.gl.closeinit.InitBalKey;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.QFBuilder;

/**
 * 总账反初始化操作插件（科目余额）：撤销结束初始化写入余额表的初始余额，账簿回到未结束初始化。
 * 与结束初始化同锁、同一组初始余额：启用期间起的余额记录减去期初（启用当年的记录还减去本年借贷方累计），
 * 减完后全为零且没有发生的记录（结束初始化新增的）删除。
 */
public class AntiCloseInitBalanceOp extends CloseInitBalanceOp {

    /**
     * Amount prefixes checked by isEmpty. Each is combined with qty, for and local, giving 18 base
     * field names.
     */
    private static final String[] AMOUNTS = {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // curperiod is needed by AntiCloseInitBalanceValidator, which compares it with
        // startperiod.
        e.getFieldKeys().add("curperiod");
    }

    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new AntiCloseInitBalanceValidator();
    }

    @Override
    protected void saveInitFlag(DynamicObject book) {
        book.set("isendinit", false);
        // The whole book object is written back with isendinit cleared.
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }

    @Override
    protected void doUpdate(DynamicObject book) {
        long startPeriodId = book.getLong(GLField.id_("startperiod"));
        // Both accumulators are sized by the common assist count and see every row. Matching
        // records in gl_acctbalance are keyed with assgrp 0 below, unlike gl_balance.
        BatchInitInfo detail = new BatchInitInfo(commonAssists.size(), localCurList);
        BatchInitInfo sum = new AcctSumBatchInitInfo(commonAssists.size(), localCurList);
        // try-with-resources closes the DataSet even if adding a row throws.
        try (DataSet ds = getInitData(book)) {
            for (Row row : ds) {
                detail.add(row, startPeriodId);
                sum.add(row, startPeriodId);
            }
        }
        subtract(book, detail, "gl_balance", startPeriodId);
        subtract(book, sum, "gl_acctbalance", startPeriodId);
    }

    private void subtract(DynamicObject book, BatchInitInfo batch, String entity, long startPeriodId) {
        Map<InitBalKey, InitBalInfo> initBal = batch.getInitBal();
        // With no accumulated initial balance there is nothing to reverse, so no query is made.
        if (initBal.isEmpty()) {
            return;
        }
        boolean detail = "gl_balance".equals(entity);
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));
        QFBuilder qf = new QFBuilder("org", "=", orgId).and("booktype", "=", bookTypeId)
                .and("account", "in", batch.getAccounts()).and("period", ">=", startPeriodId);
        StringBuilder sel = new StringBuilder("id,accounttable,account,currency,measureunit,period");
        sel.append(detail ? ",assgrp" : "").append(getComfield());
        Map<Object, InitBalInfo> id2Info = new HashMap<>();
        Set<Long> periods = new HashSet<>();
        // The start period is always added so its year can be looked up even when no matched
        // record lies in it.
        periods.add(startPeriodId);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, sel.toString(), qf.toArray(), null)) {
            for (Row row : ds) {
                List<Long> comassist = new ArrayList<>(2);
                // Common assists are read in order comassist1..N, and a null column becomes 0
                // through id(). This gives each stored record a key comparable with the
                // accumulated ones.
                for (int i = 1; i <= commonAssists.size(); i++) {
                    comassist.add(id(row, "comassist" + i));
                }
                InitBalKey key = new InitBalKey(orgId, bookTypeId, id(row, "accounttable"), id(row, "account"),
                        detail ? id(row, "assgrp") : 0L, id(row, "currency"), id(row, "measureunit"), comassist);
                InitBalInfo info = initBal.get(key);
                // Records whose dimension has no initial balance are left untouched. Only the
                // periods of matched records are collected.
                if (info != null) {
                    id2Info.put(row.get("id"), info);
                    periods.add(id(row, "period"));
                }
            }
        }
        // If no stored record matched, no years are queried and nothing is written.
        if (id2Info.isEmpty()) {
            return;
        }
        Map<Long, Integer> years = new HashMap<>(periods.size());
        QFilter periodF = new QFilter("id", "in", periods);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", "id,periodyear", periodF.toArray(), null)) {
            for (Row row : ds) {
                // Maps period id to its periodyear, so sameYear can compare the record's year with
                // the start period's year.
                years.put(row.getLong("id"), row.getInteger("periodyear"));
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> updates = new ArrayList<>(id2Info.size());
        List<Object> removes = new ArrayList<>();
        // All matched records are loaded in one call by primary key, and the key looks up the
        // InitBalInfo to deduct.
        for (DynamicObject balance : BusinessDataServiceHelper.load(id2Info.keySet().toArray(), type)) {
            // sameYear is false when the start period's year is unknown. For example, if the start
            // period is in year Y, a record in year Y loses begin, end and year amounts, while a
            // record in year Y+1 loses only begin and end.
            boolean sameYear = years.get(startPeriodId) != null
                    && Objects.equals(years.get(startPeriodId), years.get(balance.getLong(GLField.id_("period"))));
            subtractAmounts(balance, id2Info.get(balance.getPkValue()), sameYear);
            // Emptiness is judged after the deduction, so a record holding only initialization
            // amounts is deleted rather than saved as zeros.
            if (isEmpty(balance)) {
                removes.add(balance.getPkValue());
            } else {
                updates.add(balance);
            }
        }
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
        if (!removes.isEmpty()) {
            BusinessDataWriter.delete(type, removes.toArray());
        }
    }

    private void subtractAmounts(DynamicObject balance, InitBalInfo info, boolean sameYear) {
        // The ending amounts drop by the same initial opening amounts as the beginning ones.
        subtract(balance, "beginqty", info.getBeginqty());
        subtract(balance, "beginfor", info.getBeginfor());
        subtract(balance, "beginlocal", info.getBeginlocal());
        subtract(balance, "endqty", info.getBeginqty());
        subtract(balance, "endfor", info.getBeginfor());
        subtract(balance, "endlocal", info.getBeginlocal());
        // Initial year debit and credit accumulations are removed only from records in the start
        // period's year.
        if (sameYear) {
            subtract(balance, "yeardebitqty", info.getYeardebitqty());
            subtract(balance, "yeardebitfor", info.getYeardebitfor());
            subtract(balance, "yeardebitlocal", info.getYeardebitlocal());
            subtract(balance, "yearcreditqty", info.getYearcreditqty());
            subtract(balance, "yearcreditfor", info.getYearcreditfor());
            subtract(balance, "yearcreditlocal", info.getYearcreditlocal());
        }
        Map<String, BigDecimal> mulCurBal = info.getMulCurBal();
        for (LocalCurrencyConfigVO cur : localCurList) {
            // The multi-local-currency amounts come from a map keyed by balance field meta id. The
            // BEGIN value is also deducted from END, as with the base currency.
            BigDecimal begin = mulCurBal.get(cur.getBalanceField(MCT.BEGIN).getMetaId());
            subtract(balance, cur.getBalanceField(MCT.BEGIN).getMetaId(), begin);
            subtract(balance, cur.getBalanceField(MCT.END).getMetaId(), begin);
            if (sameYear) {
                for (MCT mct : new MCT[]{MCT.YEAR_DEBIT, MCT.YEAR_CREDIT}) {
                    String field = cur.getBalanceField(mct).getMetaId();
                    subtract(balance, field, mulCurBal.get(field));
                }
            }
        }
        balance.set("modifytime", new Date());
    }

    private static void subtract(DynamicObject balance, String field, BigDecimal amount) {
        // Null or zero amounts leave the field as it was. A null stored value counts as zero, so
        // null minus 5 gives -5.
        if (amount != null && amount.signum() != 0) {
            BigDecimal old = balance.getBigDecimal(field);
            balance.set(field, old == null ? amount.negate() : old.subtract(amount));
        }
    }

    /** 只剩初始余额的记录：各金额（含多本位币）为零且没有发生笔数 */
    private boolean isEmpty(DynamicObject balance) {
        // A non-zero count means the record has activity, so it is kept whatever its amounts.
        if (balance.getInt("count") != 0) {
            return false;
        }
        List<String> fields = new ArrayList<>(24);
        for (String amount : AMOUNTS) {
            for (String kind : new String[]{"qty", "for", "local"}) {
                fields.add(amount + kind);
            }
        }
        for (LocalCurrencyConfigVO cur : localCurList) {
            for (MCT mct : new MCT[]{MCT.BEGIN, MCT.DEBIT, MCT.CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.END}) {
                fields.add(cur.getBalanceField(mct).getMetaId());
            }
        }
        // A null field counts as zero. Any non-zero base or multi-currency field keeps the record.
        return fields.stream().map(balance::getBigDecimal).allMatch(x -> x == null || x.signum() == 0);
    }

    private static long id(Row row, String field) {
        Long value = row.getLong(field);
        // Null column values map to 0 so the keys stay comparable.
        return value == null ? 0L : value;
    }
}
