/*
 * Supplies the detail-balance parts of the base BalanceUpdate routine: how to query existing
 * gl_balance rows for one batch, how to build a new balance record, and how to key a row by its
 * dimensions. getBalData filters by the book's org and book type and by the batch's account,
 * assistant group, currency, measure unit and comassist value sets. It sorts so that rows of one
 * dimension combination arrive together. getKey must read the same comassist columns that
 * getBalData selected. newBalance turns an accumulated InitBalInfo into a gl_balance object, or
 * returns null when it holds no amounts.
 */
package kd.fi.gl.opplugin.closeinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.closeinit.InitBalInfo;
import kd.fi.gl.closeinit.InitBalKey;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.QFBuilder;

public class DetailBalanceUpdate extends BalanceUpdate {

    /**
     * 按批次范围查询余额，按维度和结束期间排序
     */
    @Override
    protected DataSet getBalData(BatchInitInfo batchInitInfo, DynamicObject book){
        long orgId = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("org", "=", orgId));
        qfBuilder.add(new QFilter("booktype", "=", bookType));
        qfBuilder.add(new QFilter("account", "in", batchInitInfo.getAccounts()));
        qfBuilder.add(new QFilter("assgrp", "in", batchInitInfo.getAssgrps()));
        qfBuilder.add(new QFilter("currency", "in", batchInitInfo.getCurrencys()));
        qfBuilder.add(new QFilter("measureunit", "in", batchInitInfo.getMeasureunits()));
        Map<Integer, Set<Long>> comassist = batchInitInfo.getComassist();

        // Each comassist entry adds a filter on the column named by its key, so key 2 filters
        // comassist2; an empty map adds no filter.
        comassist.forEach((k,v) -> qfBuilder.add("comassist" + k, "in", v));
        StringBuilder orderBy = new StringBuilder("account,assgrp,currency,measureunit");
        StringBuilder sel = new StringBuilder(getSelectField());
        // The selected and sorted comassist columns are numbered from 1 to the map's size; with
        // two entries the sort becomes
        // account,assgrp,currency,measureunit,comassist1,comassist2,endperiod.
        for (int i = 1; i <= comassist.size(); i++) {
            orderBy.append(",comassist").append(i);
            sel.append( ",comassist").append(i);
        }
        // Each entry of localCur appends its own ORM columns for begin, debit, credit, year debit,
        // year credit and end amounts, so the select list grows with the number of entries.
        localCur.forEach(x -> sel.append(",")
            .append(x.getOrmBalanceFields(MCT.BEGIN, MCT.DEBIT, MCT.CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.END)));
        // End period is the last sort key, so rows within one dimension combination come in
        // end-period order.
        orderBy.append(",endperiod");
        DataSet balSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance", sel.toString(), qfBuilder.toArray(), orderBy.toString());
        return balSet;
    }

    @Override
    protected DynamicObject newBalance(InitBalInfo initBalInfo, Long startPeriodId, Long endPeriodId) {
        // 期初、本年借方、本年贷方（含多本位币）其中有一个不为零，则生成余额
        BigDecimal beginQty = initBalInfo.getBeginqty();
        BigDecimal beginFor = initBalInfo.getBeginfor();
        BigDecimal beginLocal = initBalInfo.getBeginlocal();

        BigDecimal ydq = initBalInfo.getYeardebitqty();
        BigDecimal ydf = initBalInfo.getYeardebitfor();
        BigDecimal ydl = initBalInfo.getYeardebitlocal();

        BigDecimal ycq = initBalInfo.getYearcreditqty();
        BigDecimal ycf = initBalInfo.getYearcreditfor();
        BigDecimal ycl = initBalInfo.getYearcreditlocal();

        // No record is made only when all nine quantity, original and local amounts and every
        // multi-currency value test as zero.
        boolean isZero = isZero(beginQty) && isZero(beginFor) && isZero(beginLocal) && isZero(ydq) && isZero(ydf)
            && isZero(ydl) && isZero(ycq) && isZero(ycf) && isZero(ycl)
            && initBalInfo.getMulCurBal().values().stream().allMatch(x -> isZero(x));
        if (isZero) {
            return null;
        }
        // The new record spans startPeriodId to endPeriodId, and its end amounts copy the begin
        // amounts because it carries no period debit or credit.
        DynamicObject b = ORM.create().newDynamicObject("gl_balance");
        b.set("period", startPeriodId);
        b.set("org", initBalInfo.getOrg());
        b.set("booktype", initBalInfo.getBookType());
        b.set("endperiod", endPeriodId);
        b.set("accounttable", initBalInfo.getAccounttable());
        b.set("account", initBalInfo.getAccount());
        b.set("measureunit", initBalInfo.getMeasureunit());
        b.set("assgrp", initBalInfo.getAssgrp());
        b.set("currency", initBalInfo.getCurrency());
        b.set("beginqty", beginQty);
        b.set("beginfor", beginFor);
        b.set("beginlocal", beginLocal);
        b.set("endqty", beginQty);
        b.set("endfor", beginFor);
        b.set("endlocal", beginLocal);
        b.set("yeardebitqty", ydq);
        b.set("yeardebitfor", ydf);
        b.set("yeardebitlocal", ydl);
        b.set("yearcreditqty", ycq);
        b.set("yearcreditfor", ycf);
        b.set("yearcreditlocal", ycl);
        b.set("modifytime", new Date());
        List<Long> comassist = initBalInfo.getComassist();
        // List position i-1 goes to column comassist i, so the list order must match the column
        // numbering used in getBalData.
        for (int i = 1; i <= comassist.size(); i++) {
            b.set("comassist" + i, comassist.get(i - 1));
        }
        // The multi-currency map keys are used directly as field names on gl_balance.
        for (Map.Entry<String, BigDecimal> entry : initBalInfo.getMulCurBal().entrySet()) {
            b.set(entry.getKey(), entry.getValue());
        }
        return b;
    }

    /**
     * These are the fixed columns read from gl_balance; getBalData appends the comassist and
     * local-currency columns after them.
     */
    String getSelectField() {
        return String.join(",", "id", "accounttable", "assgrp", "account", "currency",
            "measureunit","period", "endperiod", "beginqty", "beginfor", "beginlocal",
            "debitqty", "debitfor", "debitlocal", "creditqty", "creditfor", "creditlocal",
            "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty", "yearcreditfor", "yearcreditlocal",
            "endqty", "endfor", "endlocal", "count");
    }

    @Override
    protected InitBalKey getKey(Row initBal, long orgId, long btId){
        // Reads comassist1 to comassistSize from the row. Org and book type come from the
        // arguments, not from the row, so they must match the book that the row was queried for.
        List<Long> comassist = new ArrayList<>(2);
        for (int i = 1; i <= this.comassistSize; i++) {
            comassist.add(initBal.getLong("comassist"+ i));
        }
        InitBalKey key = new InitBalKey(orgId, btId, initBal.getLong("accounttable"), initBal.getLong("account"),
            initBal.getLong("assgrp"), initBal.getLong("currency"), initBal.getLong("measureunit"),
            comassist);
        return key;
    }

    @Override
    protected String getTableName() {
        return "t_gl_balance";
    }

    @Override
    protected String getEntityName() {
        return "gl_balance";
    }

}
