/*
 * Builds a report of exchange-rate adjustment entries. query() first loads the filter values into
 * fields through init(). It then reads voucher entries with source type "2" through
 * getAdjustVoucher() and getQFilters(), and joins them with the rows of gl_adjustratelog for the
 * same vouchers. From the join it derives the local amount after adjustment, the adjustment
 * direction and the adjustment amount. Rows are summed per voucher entry when assist dimensions
 * are hidden, and increase, decrease and net totals are stored in the report cache under the
 * request id.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

public class  AdjustVoucherQueryRpt extends AbstractReportListDataPlugin {
    private DynamicObjectCollection accts;
    private DynamicObject org;
    private DynamicObject booktype;
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    /**
     * Starts as the book's base currency and is replaced by the chosen multi-currency config's
     * currency when one matches; it stays 0 when the org or booktype filter is missing. It sets
     * the rounding precision and fills the basecurrency column.
     */
    private long basecunrreyId = 0;
    private boolean showassist;
    private String currencyVal;
    /**
     * Non-null only when the "mulcur" filter equals the number of an enabled local currency
     * config. When set, the voucher rate, debit, credit and currency fields come from it, and log
     * rows are matched on its number.
     */
    private LocalCurrencyConfigVO mulCurConfig;
    /**
     * Yields '-1' when a debit-direction account ('1') gains local amount or a credit-direction
     * account ('-1') loses it, otherwise '1'. Example: accountdc '1', beforelocal 100, afterlocal
     * 120 gives 20 > 0, so '-1'; equal amounts give '1'.
     */
    private static final String adjusttypesql =
            "case when accountdc = '1' and afterlocal-beforelocal>0 then '-1' when accountdc = '-1' and afterlocal-beforelocal<0 then '-1' else '1' end";

    /**
     * endfor and beforelocal come from the log side of the join; the other columns come from the
     * voucher entries.
     */
    private static final String[] selField = {"vid", "accountid", "name", "assgrp", "endfor", "datefield",
            "vouchernumber", "forcur", "beforelocal", "adjustrate", "accounttype", "accountdc", "pltype", "feid",};

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        try {
            init(param);
            DataSet voucher = getAdjustVoucher();
            List<Long> voucherIds = new ArrayList<>();
            // Iterates a copy, so that voucher can still be used in the join below.
            for (Row row : voucher.copy()) {
                voucherIds.add(row.getLong("vid"));
            }
            DataSet adjustlog = getAdjustLog(voucherIds);
            int currencyPrecision = GLUtil.getCurrencyPriceScale(basecunrreyId);
            // The inner join drops any voucher entry with no log row that has the same voucher,
            // account, assgrp and currency.
            DataSet result = voucher.join(adjustlog, JoinType.INNER)
                    .on("vid", "voucherid").on("accountid", "account").on("assgrp", "assgrp").on("forcur", "currency")
                    .select(selField)
                    .finish()
                    .addField("Round(endfor*adjustrate," + currencyPrecision + ")", "afterlocal")
                    .addField(adjusttypesql, "adjusttype")
                    .addField("afterlocal-beforelocal", "adjustamount");
            // Without assist display, rows that differ only in assgrp are summed. feid stays in
            // the key, so separate voucher entries are not merged, and the pltype, accounttype and
            // accountdc columns are dropped.
            if (!showassist) {
                result = result.groupBy(
                        new String[] {
                                "vid", "datefield", "vouchernumber", "adjustrate", "forcur", "accountid", "name", "adjusttype", "feid"
                        })
                        .sum("endfor")
                        .sum("beforelocal")
                        .sum("afterlocal")
                        .sum("adjustamount")
                        .finish();
            }
            // beforeadjustrate = beforelocal / endfor, and 0 when endfor is 0 to avoid dividing by
            // zero.
            result = result.addField("" + basecunrreyId, "basecurrency")
                    .addField("case when endfor==0 then 0 else beforelocal/endfor end", "beforeadjustrate");
            // to get 调增、调减、合计
            Iterator<Row> iterator = result.copy().iterator();
            BigDecimal totalGet = new BigDecimal(0);
            BigDecimal totalLoss = new BigDecimal(0);
            String id = RequestContext.get().getRequestId();
            // Absolute amounts of type "1" rows add to totalLoss and those of "-1" rows add to
            // totalGet. Example: a "-1" row of 30 and a "1" row of -10 give get 30, loss 10 and
            // total 20.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String adjusttype = row.getString("adjusttype");
                if (adjusttype.equals("1")) {
                    totalLoss = totalLoss.add(row.getBigDecimal("adjustamount").abs());
                }
                if (adjusttype.equals("-1")) {
                    totalGet = totalGet.add(row.getBigDecimal("adjustamount").abs());
                }
            }
            BigDecimal total = totalGet.subtract(totalLoss);
            // Keys carry the request id, so totals from concurrent requests stay apart; values are
            // stored as plain decimal strings.
            new DistributeCache(CacheModule.report).put(String.format("%s_%s",
                    "AdjustVoucherRptFormPlugin_total_revenue", id), totalGet.toString());
            new DistributeCache(CacheModule.report).put(String.format("%s_%s",
                    "AdjustVoucherRptFormPlugin_total_loss", id), totalLoss.toString());
            new DistributeCache(CacheModule.report).put(String.format("%s_%s",
                    "AdjustVoucherRptFormPlugin_total", id), total.toString());

            Field[] fields = result.getRowMeta().getFields();
            // flexorgid copies an existing org column when the result has one; otherwise it is the
            // org filter's id as a constant.
            boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org") || x.getAlias().equals("orgid"));
            if (isShowOrgField) {
                result = result.addField("org", "flexorgid");
            } else {
                FilterInfo filterInfo = param.getFilter();
                long orgId = filterInfo.getLong("org");
                result = result.addField(String.valueOf(orgId), "flexorgid");
            }
            return result;
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying the text from
            // GLUtil.printError.
            throw new KDBizException(GLUtil.printError(e));
        }
    }

    /**
     * Must run before getAdjustVoucher() and getQFilters(), which dereference org, booktype and
     * both periods set here.
     */
    private void init(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        this.accts = filterInfo.getDynamicObjectCollection("account");
        org = filterInfo.getDynamicObject("org");
        booktype = filterInfo.getDynamicObject("booktype");
        if (org != null && booktype != null) {
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org.getLong("id"), booktype.getLong("id"));
            basecunrreyId = bookInfo.getBaseCurrencyId();
            String mulCurChoose = filterInfo.getString("mulcur");
            Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(org.getLong("id"), booktype.getLong("id"));
            // The first enabled config whose number equals the "mulcur" filter string wins; with
            // no match mulCurConfig keeps its previous value.
            Optional<LocalCurrencyConfigVO> first = configs.stream().filter(configVO -> configVO.getNumber().equals(mulCurChoose)).findFirst();
            first.ifPresent(configVO -> mulCurConfig = first.get());
            if (mulCurConfig != null) {
                // The config's currency for the book's org and book type replaces the book's base
                // currency.
                basecunrreyId = mulCurConfig.getCurrencyId(bookInfo.getOrgId(), bookInfo.getBookTypeId());
            }
        }
        this.startPeriod = filterInfo.getDynamicObject("startperiod");
        this.endPeriod = filterInfo.getDynamicObject("endperiod");
        showassist = filterInfo.getBoolean("showassist");
        currencyVal = filterInfo.getString("currency");
    }

    private DataSet getAdjustVoucher() {
        String accountNameField = GLUtil.getAcctNameBySysParam((Long)org.getPkValue());
        // The rate column is the config's exchange-rate field when multi-currency is chosen, and
        // plain localrate otherwise.
        String localRateField = mulCurConfig == null ? "localrate" :
                mulCurConfig.getVoucherField(MCT.EX_RATE).getMetaId();
        // The account name column is chosen by a system parameter for the org and aliased as name.
        String selectedField =
                    "id vid,billno vouchernumber,bookeddate datefield, entries.seq feid, entries.account.id accountid,"
                        + String.format("entries.account.%s name,", accountNameField)
                        + "entries.assgrp assgrp,entries.currency forcur,"
                        + "entries.debitori,entries.creditori,entries." + localRateField + " adjustrate,"
                        + "entries.account.pltype pltype,"
                        + "entries.account.dc accountdc,"
                        + "entries.account.accounttype.accounttype accounttype";
        String orderbys = "";
        DataSet result =
                VoucherQueryUtils.queryDataSet(selectedField, getQFilters(), orderbys, -1);
        return result;
    }

    private QFilter[] getQFilters() {
        /** 组装过滤条件 **/
        ArrayList<QFilter> qFilters = new ArrayList<>();
        // The period range includes both the start and the end period.
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        qFilters.add(new QFilter("booktype", "=", booktype.getPkValue()));
        qFilters.add(new QFilter("period", ">=", startPeriod.getPkValue()).and(new QFilter("period", "<=", endPeriod.getPkValue())));
        qFilters.add(new QFilter("sourcetype", "=", "2"));

        /** 过滤掉未发生的凭证 **/
        String localDebitField = "debitlocal";
        String localCreditField = "creditlocal";
        if (mulCurConfig != null) {
            localDebitField = mulCurConfig.getVoucherField(MCT.DEBIT).getMetaId();
            localCreditField = mulCurConfig.getVoucherField(MCT.CREDIT).getMetaId();
        }
        // Keeps only entries where the local debit or the local credit is nonzero, using the
        // config's fields in multi-currency mode.
        qFilters.add(new QFilter("entries." + localDebitField, "!=", BigDecimal.ZERO)
                .or(new QFilter("entries." + localCreditField, "!=", BigDecimal.ZERO)));

        // Only accounts flagged for currency revaluation qualify; selected accounts are matched by
        // masterid, not by id.
        QFilter accountFilter = new QFilter("entries.account.ischangecurrency", "=", "1");
        if (accts != null) {
            List<Object> acctMasterIds = GLUtil.getIdsFromDynCollection(accts, "masterid");
            if (!acctMasterIds.isEmpty()) {
                accountFilter = accountFilter.and(
                        new QFilter("entries.account.masterid", "in", acctMasterIds));
            }
        }

        // A currency condition is added only for a specific currency id. null, "basecurrency" and
        // "allcurrency" add none, and a non-numeric value makes Long.parseLong throw.
        if (currencyVal != null && !"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            QFilter fcurrency = new QFilter("entries.currency", "=", Long.parseLong(currencyVal));
            accountFilter = (accountFilter == null ? fcurrency : accountFilter.and(fcurrency));
        }
        qFilters.add(accountFilter);

        /** 只取状态为B、C的凭证 **/
        String[] fBillStatus = ("B,C").split(",");
        qFilters.add(new QFilter("billstatus", "in", fBillStatus));

        /** 多本位币时按所选本位币过滤 **/
        if (mulCurConfig != null) {
            // Restricts vouchers to those whose multi-currency currency field equals the config's
            // currency for this org and book type.
            QFilter mulCurFilter = new QFilter(
                    mulCurConfig.getVoucherField(MCT.CURRENCY).getMetaId(),
                    "=",
                    mulCurConfig.getCurrencyId(org.getLong("id"), booktype.getLong("id")));
            qFilters.add(mulCurFilter);
        }

        return qFilters.toArray(new QFilter[0]);
    }

    private DataSet getAdjustLog(List<Long> voucherIds) {
        // The log's endlocal is aliased as beforelocal, the local amount before adjustment used in
        // the join.
        String selectedField = "voucherid,account,assgrp,currency,endfor,endlocal beforelocal";
        QFilter fid = new QFilter("voucherid", "in", voucherIds);
        // Log rows are matched on the config number, or on a single space when no multi-currency
        // config is chosen.
        if (mulCurConfig != null) {
            fid.and(new QFilter("tarmulcur", "=", mulCurConfig.getNumber()));
        } else {
            fid.and(new QFilter("tarmulcur", "=", " "));
        }
        DataSet result = QueryServiceHelper.queryDataSet(getClass().getName(),
                "gl_adjustratelog", selectedField, new QFilter[] {fid}, null);
        return result;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        /*
         * 显示辅助核算
         */
        ReportColumn assrpColumn = (ReportColumn)columns.get(2);
        if (showassist) {
            assrpColumn.setHide(false);
        }
        columns.add(ReportHelper.createFlexOrgidColumn());
        return super.getColumns(columns);
    }

}
