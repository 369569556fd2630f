/*
 * Supplies the account-balance side of the close-initialisation balance update, for the
 * gl_acctbalance entity and the t_gl_acctbalance table. It overrides hooks of BalanceUpdate and
 * uses the inherited localCur, comassistSize and isZero. getBalData loads the existing balances of
 * one book, and newBalance turns initial balance info into a new balance object or null. isDelete
 * checks the detail table t_gl_balance for a matching row, and getKey builds an InitBalKey from a
 * row that getBalData queried.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.closeinit.InitBalInfo;
import kd.fi.gl.closeinit.InitBalKey;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.QFBuilder;

/**
 * 结束初始化的【科目余额表】更新器
 */
public class AcctBalanceUpdate extends BalanceUpdate {

    @Override
    protected DataSet getBalData(BatchInitInfo batchInitInfo, DynamicObject book) {
        // Org and book type come from the book, while the account, currency, unit and
        // common-dimension id sets come from the batch, so only balances touched by this batch are
        // read.
        long orgId = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("org", "=", orgId));
        qfBuilder.add(new QFilter("booktype", "=", bookType));
        qfBuilder.add(new QFilter("account", "in", batchInitInfo.getAccounts()));
        qfBuilder.add(new QFilter("currency", "in", batchInitInfo.getCurrencys()));
        qfBuilder.add(new QFilter("measureunit", "in", batchInitInfo.getMeasureunits()));
        Map<Integer, Set<Long>> comassist = batchInitInfo.getComassist();
        // Each map key k becomes a filter on column comassistk; for example, key 2 with ids {7, 9}
        // adds comassist2 in (7, 9).
        comassist.forEach((k, v) -> qfBuilder.add("comassist" + k, "in", v));
        // 公共维度
        StringBuilder orderBy = new StringBuilder("account,currency,measureunit");
        StringBuilder sel = new StringBuilder(getSelectField());
        // Columns are named by counting from 1 to N, where N is the number of map entries, rather
        // than by the map keys themselves.
        for (int i = 1; i <= comassist.size(); i++) {
            orderBy.append(",comassist").append(i);
            sel.append(",comassist").append(i);
        }
        // 本位币变长
        localCur.forEach(x -> sel.append(",").append(x.getOrmBalanceFields(MCT.BEGIN, MCT.DEBIT, MCT.CREDIT,
                MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.END)));
        // Sorting by endperiod last puts rows that share account, currency, unit and dimensions
        // next to each other, in period order.
        orderBy.append(",endperiod");
        DataSet balSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                this.getEntityName(), sel.toString(), qfBuilder.toArray(), orderBy.toString());
        return balSet;
    }

    String getSelectField() {
        return String.join(",", "id", "accounttable", "account", "currency", "measureunit", "period",
                "endperiod", "beginqty", "beginfor", "beginlocal", "debitqty", "debitfor", "debitlocal", "creditqty",
                "creditfor", "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
                "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal", "count");
    }

    @Override
    protected DynamicObject newBalance(InitBalInfo initBalInfo, Long startPeriodId, Long endPeriodid) {
        BigDecimal beginQty = initBalInfo.getBeginqty();
        BigDecimal beginFor = initBalInfo.getBeginfor();
        BigDecimal beginLocal = initBalInfo.getBeginlocal();

        BigDecimal ydq = initBalInfo.getYeardebitqty();
        BigDecimal ydf = initBalInfo.getYeardebitfor();
        BigDecimal ydl = initBalInfo.getYeardebitlocal();
        BigDecimal ycq = initBalInfo.getYearcreditqty();
        BigDecimal ycf = initBalInfo.getYearcreditfor();
        BigDecimal ycl = initBalInfo.getYearcreditlocal();

        // A balance is dropped only when all nine opening and year-to-date amounts are zero and
        // isDelete also finds no detail row for the start period. The && chain runs that database
        // query only after every amount tests zero.
        if (isZero(beginQty) && isZero(beginFor) && isZero(beginLocal)
                && isZero(ydq) && isZero(ydf) && isZero(ydl)
                && isZero(ycq) && isZero(ycf) && isZero(ycl)
                && isDelete(initBalInfo, startPeriodId)) {
            return null;
        }
        DynamicObject balance = ORM.create().newDynamicObject("gl_acctbalance");
        balance.set("period", startPeriodId);
        balance.set("org", initBalInfo.getOrg());
        balance.set("booktype", initBalInfo.getBookType());
        balance.set("endperiod", endPeriodid);

        balance.set("accounttable", initBalInfo.getAccounttable());
        balance.set("account", initBalInfo.getAccount());
        balance.set("measureunit", initBalInfo.getMeasureunit());
        balance.set("currency", initBalInfo.getCurrency());

        balance.set("beginqty", beginQty);
        balance.set("beginfor", beginFor);
        balance.set("beginlocal", beginLocal);
        // End values start equal to the opening ones because no debit or credit activity is
        // recorded yet; for example, beginlocal 100 gives endlocal 100.
        balance.set("endqty", beginQty);
        balance.set("endfor", beginFor);
        balance.set("endlocal", beginLocal);
        balance.set("yeardebitqty", ydq);
        balance.set("yeardebitfor", ydf);
        balance.set("yeardebitlocal", ydl);
        balance.set("yearcreditqty", ycq);
        balance.set("yearcreditfor", ycf);
        balance.set("yearcreditlocal", ycl);
        balance.set("modifytime", new Date());
        List<Long> comassist = initBalInfo.getComassist();
        // List position i-1 fills field comassisti, so [11, 22] sets comassist1=11 and
        // comassist2=22.
        for (int i = 1; i <= comassist.size(); i++) {
            balance.set("comassist" + i, comassist.get(i - 1));
        }
        // The key of each multi-currency entry is used directly as a field name, so the keys must
        // be fields of gl_acctbalance.
        for (Map.Entry<String, BigDecimal> entry : initBalInfo.getMulCurBal().entrySet()) {
            balance.set(entry.getKey(), entry.getValue());
        }
        return balance;
    }

    @Override
    protected boolean isDelete(InitBalInfo initBalInfo, long periodId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Looks for any one detail balance row with the same key in the given period; true means
        // no such row exists.
        sqlBuilder.append("select top 1 fid from t_gl_balance where forgid = ?", initBalInfo.getOrg());
        sqlBuilder.append(" and fbooktypeid = ?", initBalInfo.getBookType());
        sqlBuilder.append(" and faccountid = ?", initBalInfo.getAccount());
        sqlBuilder.append(" and fcurrencyid = ?", initBalInfo.getCurrency());
        sqlBuilder.append(" and fmeasureunitid = ?", initBalInfo.getMeasureunit());
        sqlBuilder.append(" and fperiodid = ?", periodId);
        List<Long> comassist = initBalInfo.getComassist();
        for (int i = 1; i <= comassist.size(); i++) {
            // The column name is appended without a parameter and the value is bound to the
            // following placeholder; for example, index 1 adds "and fcomassist1id = ?" with the
            // first list value.
            sqlBuilder.append(" and fcomassist" + i + "id",  new Object[0]).append(" = ?", comassist.get(i - 1));
        }
        // try-with-resources closes the DataSet once the existence check is done.
        try (DataSet ds = DB.queryDataSet("queryDetailBal", DBRoute.of("gl"), sqlBuilder)) {
            return !ds.hasNext();
        }
    }

    @Override
    protected InitBalKey getKey(Row initBal, long orgId, long btId) {
        // Reads comassist1 through comassistSize from the row, which are the dimension columns
        // that getBalData selects.
        List<Long> comassist = new ArrayList<>(2);
        for (int i = 1; i <= comassistSize; i++) {
            comassist.add(initBal.getLong("comassist" + i));
        }
        // Org and book type come from the arguments rather than the row, because getBalData does
        // not select those columns.
        InitBalKey key = new InitBalKey(orgId, btId, initBal.getLong("accounttable"), initBal.getLong("account"),
                0L, initBal.getLong("currency"), initBal.getLong("measureunit"), comassist);
        return key;
    }

    @Override
    protected String getTableName() {
        // Physical table that pairs with the entity name gl_acctbalance returned below.
        return "t_gl_acctbalance";
    }
    @Override
    protected String getEntityName() {
        return "gl_acctbalance";
    }

}
