/*
 * Finishes cash flow initialization for a book by reconciling each initial cash flow row with the
 * stored cash flow balance rows for the same org, book type, item, assist group, currency and
 * common assists. getInitData supplies the gl_initcashflow rows, with the item and the master-id
 * common assists mapped to master ids. For one such row, setBalanceUpdParam rebuilds the
 * year-to-date amount along the stored rows in end-period order. It fills objList with rows to
 * save, rmvList with ids to delete, delDemension with removed keys and id2Log with change logs.
 * newBalance builds a new gl_cashflow row, and saveInitFlag marks the book's cash flow
 * initialization as ended.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balcal.log.CFChangeLog;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;
import kd.sdk.fi.gl.extpoint.bal.CashflowItemKey;

public class CloseInitCashflowOp extends CloseInitOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the book fields read below: cashinitperiod and curperiod by setBalanceUpdParam and
        // newBalance, curperiod.number for the error text, and isendinitcashflow by saveInitFlag.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("cashinitperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("startperiod");
        fieldKeys.add("curperiod");
        fieldKeys.add("enable");
        fieldKeys.add("isendinitcashflow");
        fieldKeys.add("accounttable");
    }

    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initCashFlow, MainEntityType cashFlowType,
                                      List<DynamicObject> objList, List<Object> rmvList,
                                      List<BalKey> delDemension, Map<String, DataChangeLog> id2Log) {
        // Returns true if at least one stored row matches the initial row's dimensions; with no
        // match the lists stay untouched. yearamount is the running year-to-date total and starts
        // from the initial row's amount.
        long cashflowPeriod = book.getLong(GLField.id_("cashinitperiod"));

        long org = initCashFlow.getLong("org");
        long bookType = initCashFlow.getLong("booktype");
        long cfitem = initCashFlow.getLong("cfitem");
        long assgrp = initCashFlow.getLong("assgrp");
        long currency = initCashFlow.getLong("currency");

        BigDecimal yearamount = initCashFlow.getBigDecimal("yearamount");

        // Starting at the init period makes the first stored row's same-year test compare against
        // the init period's year.
        long lastPeriodId = cashflowPeriod;

        boolean exist = false;
        // tabdelete marks the initial row as removed; those branches drop the initial amount from
        // the totals instead of adding it.
        Boolean tabDelete = initCashFlow.getBoolean("tabdelete");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fperiodid,fendperiodid from t_gl_cashflow where ");
        sql.append(" forgid = ? ", org);
        sql.append(" and fbooktypeid=? ", bookType);
        sql.append(" and fcfitemid=? ", cfitem);
        sql.append(" and fassgrpid=? ", assgrp);
        sql.append(" and fcurrencyid=? ", currency);
        // Null common assists are queried and logged as 0L, while the delete key below takes the
        // raw values.
        Object[] comAssistIds = new Object[commonAssists.size()];
        for (int i = 1; i <= commonAssists.size(); i++) {
            Long id = initCashFlow.getLong("comassist" + i) == null ? 0L : initCashFlow.getLong("comassist" + i);
            sql.append(" and fcomassist" + i + "id = ?", id);
            comAssistIds[i - 1] = id;
        }
        // End-period order lets the running total carry from each row to the next.
        sql.append(" order by fendperiodid ");
        try (DataSet balSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql)) {
            boolean first = true;
            while (balSet.hasNext()) {
                exist = true;
                Row row = balSet.next();
                Long fid = row.getLong("fid");
                Long fperiodid = row.getLong("fperiodid");
                Long fendperiodid = row.getLong("fendperiodid");
                // A change log is recorded for every stored row visited, including rows later
                // removed or left unchanged by a break.
                id2Log.put(fid.toString(), CFChangeLog.create(fid, org, bookType, fperiodid, fendperiodid, cfitem, currency, assgrp, comAssistIds));
                DynamicObject cashflowBalance = BusinessDataServiceHelper.loadSingle(fid, cashFlowType);

                long periodId = cashflowBalance.getLong(GLField.id_("period"));
                // Integer division by GLUtil.YEAR_PERIOD_L gives the year part of a period id.
                // When the year differs from the previous row's, the total restarts from this
                // row's own amount instead of accumulating.
                boolean isCurrYear = periodId / GLUtil.YEAR_PERIOD_L == lastPeriodId / GLUtil.YEAR_PERIOD_L;

                if (periodId == cashflowPeriod) {
                    // 期间为现金流量初始化期间的数据直接更新
                    if (tabDelete) {
                        // 数据删除
                        if (BigDecimal.ZERO.compareTo(cashflowBalance.getBigDecimal("amount")) == 0 && cashflowBalance.getInt("count") == 0) {
                            rmvList.add(fid);
                            List<Long> comassist = new ArrayList<>(2);
                            for (int i = 1; i <= commonAssists.size(); i++) {
                                comassist.add(initCashFlow.getLong("comassist" + i));
                            }
                            delDemension.add(new CashflowItemKey(cfitem, assgrp, currency,
                                    fperiodid, fendperiodid, fid, comassist));
                            yearamount = BigDecimal.ZERO;
                            first = false;
                            lastPeriodId = periodId;
                            continue;
                        } else {
                            // 仍有发生额，年累计取本期发生额
                            if (cashflowBalance.getBigDecimal("amount").compareTo(cashflowBalance.getBigDecimal("yearamount")) == 0) {
                                break;
                            }
                            yearamount = cashflowBalance.getBigDecimal("amount");
                        }
                    } else {
                        // Equality means the stored total already includes the initial amount, so
                        // scanning stops. Example: initial yearamount 100 with stored amount 30
                        // and yearamount 130 breaks; with stored yearamount 30, the total becomes
                        // 130, and a later same-year row with amount 20 gets 150.
                        if (yearamount.add(cashflowBalance.getBigDecimal("amount")).compareTo(cashflowBalance.getBigDecimal("yearamount")) == 0) {
                            break;
                        }
                        yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                    }
                } else {
                    if (tabDelete) {
                        // Only the first stored row can be dropped or reset for a deleted initial
                        // row; later rows just carry the running total.
                        if (first) {
                            // 数据删除
                            if (BigDecimal.ZERO.compareTo(cashflowBalance.getBigDecimal("amount")) == 0 && cashflowBalance.getInt("count") == 0) {
                                rmvList.add(fid);
                                yearamount = BigDecimal.ZERO;
                                cashflowBalance.set("modifytime", new Date());
                                first = false;
                                lastPeriodId = periodId;
                                continue;
                            } else {
                                // 仍有发生额，年累计取本期发生额
                                if (cashflowBalance.getBigDecimal("amount").compareTo(cashflowBalance.getBigDecimal("yearamount")) == 0) {
                                    break;
                                }
                                yearamount = cashflowBalance.getBigDecimal("amount");
                            }
                        } else {
                            if (isCurrYear) {
                                yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                            } else {
                                yearamount = cashflowBalance.getBigDecimal("amount");
                            }
                        }
                    } else {
                        // With no stored row at the init period, the first stored row must come
                        // later. newBalance adds a row from the book's current period up to this
                        // row's period, carrying the initial year amount. Example: initial 100 and
                        // a same-year first row with amount 20 give a new row at 100 and this row
                        // at 120.
                        if (first) {
                            // 第一条的期间必须晚于现金流量初始化期间，并补一条新余额
                            if (periodId <= cashflowPeriod) {
                                // periodId never equals cashflowPeriod here, so this fires only
                                // for a first row earlier than the init period.
                                throw new KDBizException(String.format(ResManager.loadKDString("现金流量表数据异常，现金流量开始期间：%1$s，账簿当前期间：%2$s。", "CloseInitCashflowOp_0", "fi-gl-opplugin", new Object[0]),
                                        cashflowBalance.get("period.number"), book.get("curperiod.number")));
                            }
                            objList.add(newBalance(initCashFlow, book, periodId));
                            if (isCurrYear) {
                                yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                            } else {
                                yearamount = cashflowBalance.getBigDecimal("amount");
                            }
                        } else {
                            if (isCurrYear) {
                                yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                            } else {
                                yearamount = cashflowBalance.getBigDecimal("amount");
                            }
                        }
                    }
                }
                // Rows reaching this point are saved with the recomputed total; removed rows skip
                // it through continue, and a break leaves the current row out.
                cashflowBalance.set("yearamount", yearamount);
                objList.add(cashflowBalance);

                lastPeriodId = periodId;
                first = false;
            }
        }
        // exist is set as soon as any row is fetched, so it stays true even when the first row
        // breaks the loop.
        return exist;
    }

    @Override
    protected void saveInitFlag(DynamicObject book) {
        // Sets the cash flow flag and saves the whole book object.
        book.set("isendinitcashflow", true);
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }

    @Override
    protected DynamicObject newBalance(Row initCashFlow, DynamicObject book, long endPeriodId) {
        // Builds an unsaved gl_cashflow row starting at the book's current period. It takes the
        // initial year amount as its total and does not set amount or count.
        DynamicObject b = ORM.create().newDynamicObject(getFormId());
        b.set("period", book.getLong(GLField.id_("curperiod")));
        b.set("org", initCashFlow.getLong("org"));
        b.set("booktype", initCashFlow.getLong("booktype"));
        b.set("endperiod", endPeriodId);
        b.set("cfitem", initCashFlow.getLong("cfitem"));
        b.set("assgrp", initCashFlow.getLong("assgrp"));
        b.set("currency", initCashFlow.getLong("currency"));
        b.set("yearamount", initCashFlow.getBigDecimal("yearamount"));
        b.set("modifytime", new Date());
        for (int i = 1; i <= commonAssists.size(); i++) {
            // Copies the initial row's comassist values as they are, which are already master ids
            // wherever getInitData remapped them.
            b.set("comassist" + i, initCashFlow.getLong("comassist" + i));
        }
        return b;
    }

    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new CloseInitCashflowValidator();
    }

    @Override
    protected DataSet getInitData(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        // cfitem is selected by master id, while id and tabdelete are carried for
        // setBalanceUpdParam. Unlike account balances, no local-currency amount fields are added.
        String sel = String.join(",",
                "org", "booktype", "cfitem.masterid cfitem", "assgrp", "currency", "yearamount", "id", "tabdelete");
        sel = sel + getComfield();
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initcashflow", sel, new QFilter[]{orgF, bookTypeF}, null);
        Map<Integer, Set<Long>> map = new HashMap<>();
        int assistSize = commonAssists.size();
        Set<Integer> hasMid = new HashSet<>(2);
        for (int i = 1; i <= assistSize; i++) {
            if (CommonAssistUtil.hasMasteridProp(commonAssists.get(i - 1).valueSource)) {
                hasMid.add(i);
            }
        }

        if (!hasMid.isEmpty()) {
            // Iterates a copy so ds stays unconsumed; this pass collects the distinct ids of each
            // remapped assist column.
            for (Row row : ds.copy()) {
                for (int i : hasMid) {
                    Set<Long> ids = map.computeIfAbsent(i, x -> new HashSet<>());
                    ids.add(row.getLong("comassist" + i));
                }
            }
            for (int i : hasMid) {
                final String comField = "comassist" + i;
                // The left join swaps comassistN for the matching masterid and keeps all other
                // columns; an id with no match turns null.
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate", commonAssists.get(i - 1).valueSource, "id " + comField + ",masterid", new QFilter[]{new QFilter("id", "in", map.get(i))}, null);
                List<String> fields = GLUtil.getDataSetCols(ds);
                fields.removeIf(x -> x.equals("comassist" + i));
                ds = ds.join(comds, JoinType.LEFT).on(comField, comField).select(fields.toArray(new String[0]), new String[]{"masterid " + comField}).finish();
            }
        }
        return ds;
    }

    @Override
    protected String getFormId() {
        return "gl_cashflow";
    }

    @Override
    protected LockKey getLockKey() {
        // Cash flow calculation lock, separate from the account balance lock.
        return LockKey.CashflowCal;
    }
}
