/*
 * Rebuilds the account-balance table for one org and book type from the period balance table.
 * update deletes the existing rows, then streams a query that sums balances per six-field key and
 * period, sorted so that each key's periods are contiguous and ascending. It groups the rows in a
 * map and flushes them through processBalData in batches. processBalData chains each key's periods
 * through recalbal so that begin, year-to-date and end values carry forward, then writes one row
 * per period whose range ends at the next period. The enabled local-currency configs, loaded once
 * in the constructor, each add six summed columns.
 */
package kd.fi.gl.balcal.acctpullupbalupdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.util.GLUtil;

public class AcctBalUpdateProcess {
    private long orgId;
    private long booktypeId;
    /**
     * Each config adds six amount columns (begin, debit, credit, year debit, year credit, end) to
     * the query, to the AcctBalanceData map, to the insert column list and to the parameter array.
     * All four places iterate this same collection, so they rely on getting the same order each
     * time.
     */
    private Collection<LocalCurrencyConfigVO> configVOS;

    public AcctBalUpdateProcess(long orgId, long booktypeId) {
        this.orgId = orgId;
        this.booktypeId = booktypeId;
        // Loaded once per instance, so a config enabled after construction is used only by a new
        // instance.
        this.configVOS = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booktypeId);
    }

    public void update() {
        // 先清除科目余额数据
        SqlBuilder del = new SqlBuilder();
        // Every row for this org and book type is removed first, so afterwards the table holds
        // only what this run inserts; if the query finds nothing, the result is an empty table for
        // the pair.
        del.append("delete from t_gl_acctbalance where forgid=?", orgId);
        del.append(" and fbooktypeid=?", booktypeId);
        DB.execute(DBRoute.of("gl"), del);
        // 获取余额
        DataSet dataSet = queryBalance1(orgId, booktypeId);

        // Holds one batch of keys, each with its period rows in the ascending order the query
        // returns.
        Map<AcctBalKey, List<AcctBalanceData>> map = new HashMap<>();
        for (Row row : dataSet) {
            AcctBalKey key = new AcctBalKey(row.getLong("faccountid"), row.getLong("faccounttableid"), row.getLong("fcurrencyid"), row.getLong("fmeasureunitid"),
                row.getLong("fcomassist1id"), row.getLong("fcomassist2id"));
            List<AcctBalanceData> list = map.get(key);
            if (list == null) {
                // A flush happens only when a new key appears, so a key's full period series is
                // never split across two batches; processBalData chains periods within one list
                // and needs all of them. The check runs before the new key is added, so each
                // flushed batch holds 1001 keys.
                if (map.size() > 1000) {
                    // 数据处理
                    processBalData(orgId, booktypeId, map);
                    // 清除已处理的数据
                    map.clear();
                }
                list = new ArrayList<>();
                AcctBalanceData data = buildData(row);
                list.add(data);
                map.put(key, list);
            } else {
                list.add(buildData(row));
            }
        }
        // Sends the last partial batch, which never reached the threshold; nothing is sent when
        // the query returned no rows.
        if (!map.isEmpty()) {
            processBalData(orgId, booktypeId, map);
        }
    }

    /**
     * 查询科目余额表，按科目金额表维度汇总金额
     */
    private DataSet queryBalance1(long orgId, long booktypeId) {
        // Because the where clause fixes org and book type, each result row is one key in one
        // period, with every amount column summed.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            "select forgid,fbooktypeid,faccountid,faccounttableid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id,fperiodid,");
        sqlBuilder.append(
            "sum(fbeginlocal) fbeginlocal,sum(fbeginfor) fbeginfor,sum(fbeginqty) fbeginqty,sum(fdebitlocal) fdebitlocal,sum(fdebitfor) fdebitfor,");
        sqlBuilder
            .append("sum(fdebitqty) fdebitqty,sum(fcreditlocal) fcreditlocal,sum(fcreditfor) fcreditfor,sum(fcreditqty) fcreditqty,");
        sqlBuilder.append(
            "sum(fyeardebitlocal) fyeardebitlocal,sum(fyeardebitfor) fyeardebitfor,sum(fyeardebitqty) fyeardebitqty,sum(fyearcreditlocal) fyearcreditlocal,");
        sqlBuilder.append("sum(fyearcreditfor) fyearcreditfor,sum(fyearcreditqty) fyearcreditqty,");

        // Each config column is aliased to its own dbId so that buildData can read it back by the
        // same name. Every piece appended here ends with a comma, which the fixed end-balance sums
        // that follow depend on.
        for (LocalCurrencyConfigVO configVO : configVOS) {
            sqlBuilder.append("sum(").append(configVO.getBalanceField(MCT.BEGIN).getDbId()).append(") ")
                .append(configVO.getBalanceField(MCT.BEGIN).getDbId()).append(",");
            sqlBuilder.append("sum(").append(configVO.getBalanceField(MCT.DEBIT).getDbId()).append(") ")
                .append(configVO.getBalanceField(MCT.DEBIT).getDbId()).append(",");
            sqlBuilder.append("sum(").append(configVO.getBalanceField(MCT.CREDIT).getDbId()).append(") ")
                .append(configVO.getBalanceField(MCT.CREDIT).getDbId()).append(",");
            sqlBuilder.append("sum(").append(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId()).append(") ")
                .append(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId()).append(",");
            sqlBuilder.append("sum(").append(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId()).append(") ")
                .append(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId()).append(",");
            sqlBuilder.append("sum(").append(configVO.getBalanceField(MCT.END).getDbId()).append(") ")
                .append(configVO.getBalanceField(MCT.END).getDbId()).append(",");
        }
        sqlBuilder.append("sum(fendlocal) fendlocal,sum(fendfor) fendfor,sum(fendqty) fendqty,sum(fcount) fcount from t_gl_balance ");
        sqlBuilder.append(" where forgid=?", orgId);
        sqlBuilder.append(" and fbooktypeid=?", booktypeId);
        sqlBuilder.append(
            " group by forgid,fbooktypeid,faccountid,faccounttableid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id,fperiodid");
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sqlBuilder);
        // The sort puts each key's periods in ascending order, which the period chaining in
        // processBalData relies on. faccounttableid is in the sort, so series differing only
        // by it stay contiguous.
        dataSet = dataSet.orderBy(new String[] {"faccountid", "faccounttableid", "fcurrencyid", "fmeasureunitid", "fcomassist1id", "fcomassist2id", "fperiodid"});
        return dataSet;
    }

    /**
     * Walks each key's periods in order and recalculates each period against the one before it.
     * For n periods it emits n rows: each period's row gets the next period's id as fendperiodid,
     * and the last row gets GLUtil.MAX_PERIOD. For example, periods A, B and C give rows (A, B),
     * (B, C) and (C, MAX_PERIOD). A key with one period yields a single row ending at MAX_PERIOD.
     */
    private void processBalData(long orgId, long booktypeId, Map<AcctBalKey, List<AcctBalanceData>> map) {
        //循环map 进行属性赋值
        List<Object[]> params = new ArrayList<>();
        // One timestamp is shared as fmodifytime by every row of the batch.
        Date now = new Date();
        for (Map.Entry<AcctBalKey, List<AcctBalanceData>> entry : map.entrySet()) {
            AcctBalKey key = entry.getKey();
            List<AcctBalanceData> value = entry.getValue();
            AcctBalanceData preData = null;
            int size = value.size();
            int i = 1;
            for (AcctBalanceData data : value) {
                // 重算数据
                if (preData != null) {
                    // preData was itself recalculated one step earlier, so totals carry through
                    // the whole series; the first period keeps its queried values.
                    recalbal(preData, data);
                }
                // Rows are written one step behind, because preData's row needs the following
                // period's id as its end period. The last period is also written here, with
                // MAX_PERIOD.
                if (i == size) {
                    if (preData == null) {
                        Object[] param = getParam(orgId, booktypeId, GLUtil.MAX_PERIOD, data, key, now);
                        params.add(param);
                    } else {
                        Object[] param1 = getParam(orgId, booktypeId, data.getPeriodId(), preData, key, now);
                        params.add(param1);
                        Object[] param2 = getParam(orgId, booktypeId, GLUtil.MAX_PERIOD, data, key, now);
                        params.add(param2);
                    }
                } else {
                    // preData is assigned at the end of every pass, so once i > 1 it is always
                    // set.
                    if (i > 1 && preData != null) {
                        Object[] param = getParam(orgId, booktypeId, data.getPeriodId(), preData, key, now);
                        params.add(param);
                    }
                }
                preData = data;
                i++;
            }
        }
        // Ids for the whole batch come from one call and replace the 0L placeholder that getParam
        // puts in slot 0. params is never empty here, because every map entry holds at least one
        // period row.
        long[] ids = DB.genLongIds("t_gl_acctbalance", params.size());
        for (int i = 0; i < ids.length; i++) {
            params.get(i)[0] = ids[i];
        }

        StringBuilder insertSql = new StringBuilder();
        // The column order must match getParam's array value for value, including the per-config
        // columns appended below.
        insertSql.append("insert into t_gl_acctbalance (fid,fperiodid,fendperiodid, forgid,fbooktypeid,faccounttableid,faccountid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id,");
        insertSql.append("fbeginlocal,fbeginfor,fbeginqty,fdebitlocal,fdebitfor,fdebitqty,fcreditlocal,fcreditfor,fcreditqty,fyeardebitlocal,");
        insertSql.append("fyeardebitfor,fyeardebitqty,fyearcreditlocal,fyearcreditfor,fyearcreditqty,fendlocal,fendfor,fendqty,fcount,fmodifytime");

        for (LocalCurrencyConfigVO configVO : configVOS) {
            insertSql.append(",").append(configVO.getBalanceField(MCT.BEGIN).getDbId());
            insertSql.append(",").append(configVO.getBalanceField(MCT.DEBIT).getDbId());
            insertSql.append(",").append(configVO.getBalanceField(MCT.CREDIT).getDbId());
            insertSql.append(",").append(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId());
            insertSql.append(",").append(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId());
            insertSql.append(",").append(configVO.getBalanceField(MCT.END).getDbId());
        }
        insertSql.append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
        // Six placeholders per config, one for each column the loop above appends.
        for (int i = 0; i < configVOS.size() * 6; i++) {
            insertSql.append(",?");
        }
        insertSql.append(")");
        DB.executeBatch(DBRoute.of("gl"), insertSql.toString(), params);
    }

    /**
     * Builds one insert row from preData's values, taking fperiodid from preData and fendperiodid
     * from endPeriod. The multi-currency values come from the map that buildData filled; recalbal
     * leaves them untouched, so they are written as queried.
     */
    private Object[] getParam(long orgId, long booktypeId, long endPeriod, AcctBalanceData preData,
        AcctBalKey key, Date date) {
        Object[] param = {0L, preData.getPeriodId(), endPeriod, orgId, booktypeId, key.getAccttableId(), key.getAccountId(), key.getCurrencyId(),
            key.getMeasureunitId(), key.getComassist1Id(), key.getComassist2Id(),
            preData.getBeginlocal(), preData.getBeginfor(), preData.getBeginqty(), preData.getDebitlocal(),
            preData.getDebitfor(), preData.getDebitqty(), preData.getCreditlocal(), preData.getCreditfor(),
            preData.getCreditqty(), preData.getYeardebitlocal(), preData.getYeardebitfor(),
            preData.getYeardebitqty(), preData.getYearcreditlocal(), preData.getYearcreditfor(),
            preData.getYearcreditqty(), preData.getEndlocal(), preData.getEndfor(), preData.getEndqty(),
            preData.getCount(), date};
        List<Object> list = new ArrayList<>(Arrays.asList(param));
        // buildData put every config key into this map, and putMulLocalAmt turned nulls into zero,
        // so these lookups return values rather than null.
        Map<String, BigDecimal> localAmt = preData.getMulLocalAmt();
        for (LocalCurrencyConfigVO configVO : configVOS) {
            list.add(localAmt.get(configVO.getBalanceField(MCT.BEGIN).getDbId()));
            list.add(localAmt.get(configVO.getBalanceField(MCT.DEBIT).getDbId()));
            list.add(localAmt.get(configVO.getBalanceField(MCT.CREDIT).getDbId()));
            list.add(localAmt.get(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId()));
            list.add(localAmt.get(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId()));
            list.add(localAmt.get(configVO.getBalanceField(MCT.END).getDbId()));
        }
        return list.toArray(new Object[0]);
    }

    /**
     * 重算科目余额表数据
     */
    private void recalbal(AcctBalanceData preData, AcctBalanceData data) {
        data.setBeginqty(preData.getEndqty());
        data.setBeginlocal(preData.getEndlocal());
        data.setBeginfor(preData.getEndfor());
        // 期间编码除以10000得到年份，同一年内累计本年发生额
        if (preData.getPeriodId() / 10000L
            == data.getPeriodId() / 10000L) {
            data.setYearcreditqty(preData.getYearcreditqty().add(data.getCreditqty()));
            data.setYearcreditlocal(preData.getYearcreditlocal().add(data.getCreditlocal()));
            data.setYearcreditfor(preData.getYearcreditfor().add(data.getCreditfor()));
            data.setYeardebitqty(preData.getYeardebitqty().add(data.getDebitqty()));
            data.setYeardebitlocal(preData.getYeardebitlocal().add(data.getDebitlocal()));
            data.setYeardebitfor(preData.getYeardebitfor().add(data.getDebitfor()));
        } else {
            // A change of year resets the year-to-date totals to this period's own debit and
            // credit.
            data.setYearcreditqty(data.getCreditqty());
            data.setYearcreditlocal(data.getCreditlocal());
            data.setYearcreditfor(data.getCreditfor());
            data.setYeardebitqty(data.getDebitqty());
            data.setYeardebitlocal(data.getDebitlocal());
            data.setYeardebitfor(data.getDebitfor());
        }
        // This must run after begin was replaced above, because it reads the new begin values.
        data.setEndqty(data.getBeginqty().add(data.getDebitqty()).subtract(data.getCreditqty()));
        data.setEndfor(data.getBeginfor().add(data.getDebitfor()).subtract(data.getCreditfor()));
        data.setEndlocal(data.getBeginlocal().add(data.getDebitlocal()).subtract(data.getCreditlocal()));
    }

    /**
     * 根据查询行构建余额数据
     */
    private AcctBalanceData buildData(Row row) {
        AcctBalanceData data = new AcctBalanceData();
        data.setPeriodId(row.getLong("fperiodid"));
        data.setBeginfor(row.getBigDecimal("fbeginfor"));
        data.setBeginlocal(row.getBigDecimal("fbeginlocal"));
        data.setBeginqty(row.getBigDecimal("fbeginqty"));
        data.setDebitfor(row.getBigDecimal("fdebitfor"));
        data.setDebitlocal(row.getBigDecimal("fdebitlocal"));
        data.setDebitqty(row.getBigDecimal("fdebitqty"));
        data.setCreditlocal(row.getBigDecimal("fcreditlocal"));
        data.setCreditfor(row.getBigDecimal("fcreditfor"));
        data.setCreditqty(row.getBigDecimal("fcreditqty"));
        data.setYeardebitfor(row.getBigDecimal("fyeardebitfor"));
        data.setYeardebitlocal(row.getBigDecimal("fyeardebitlocal"));
        data.setYeardebitqty(row.getBigDecimal("fyeardebitqty"));
        data.setYearcreditfor(row.getBigDecimal("fyearcreditfor"));
        data.setYearcreditlocal(row.getBigDecimal("fyearcreditlocal"));
        data.setYearcreditqty(row.getBigDecimal("fyearcreditqty"));
        data.setEndfor(row.getBigDecimal("fendfor"));
        data.setEndlocal(row.getBigDecimal("fendlocal"));
        data.setEndqty(row.getBigDecimal("fendqty"));
        data.setCount(row.getInteger("fcount"));

        for (LocalCurrencyConfigVO configVO : configVOS) {
            data.putMulLocalAmt(configVO.getBalanceField(MCT.BEGIN).getDbId(), row.getBigDecimal(configVO.getBalanceField(MCT.BEGIN).getDbId()));
            data.putMulLocalAmt(configVO.getBalanceField(MCT.DEBIT).getDbId(), row.getBigDecimal(configVO.getBalanceField(MCT.DEBIT).getDbId()));
            data.putMulLocalAmt(configVO.getBalanceField(MCT.CREDIT).getDbId(), row.getBigDecimal(configVO.getBalanceField(MCT.CREDIT).getDbId()));
            data.putMulLocalAmt(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId(), row.getBigDecimal(configVO.getBalanceField(MCT.YEAR_DEBIT).getDbId()));
            data.putMulLocalAmt(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId(), row.getBigDecimal(configVO.getBalanceField(MCT.YEAR_CREDIT).getDbId()));
            data.putMulLocalAmt(configVO.getBalanceField(MCT.END).getDbId(), row.getBigDecimal(configVO.getBalanceField(MCT.END).getDbId()));
        }
        return data;
    }
}
