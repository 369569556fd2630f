/*
 * Builds the opening-period and year-opening balance datasets used when the subsidiary ledger is
 * exported. Both public methods take a period range from the shared query context, using the first
 * org's start period. They return an empty dataset when the range is inverted; otherwise they call
 * getBalance, which resolves the book type and queries the balance executor with a parameter
 * object built from the report filter. Each result is wrapped for account-number comparison,
 * tagged with a constant rowtype and ordered by the context's order dimensions.
 */
package kd.fi.gl.report.subledger.export.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

/**
 * 导出明细账的余额数据源（期初/年初）
 */
public class BalanceSourceBuilder extends BaseBuilder {

    public BalanceSourceBuilder(Long[] orgIDs) {
        super(orgIDs);
    }

    //获取期初数据

    public DataSet beginBalance() {
        SubLedgerQueryContext.getCurrent().timer.time("begin balance begin.");
        // Only the first org's start period is read, and that single range is used for every org
        // in the array.
        Long startPeriod = context.getStartPeriod(orgs[0]);
        Long endPeriod = context.getEndPeriod();

        // A start period id greater than the end period id yields an empty dataset, and no balance
        // query is run.
        if (startPeriod > endPeriod) {
            return GLUtil.getEmptyDS(this.getClass());
        }

        DataSet balance = getBalance(getSelectField(SubLedgerColumnManager::getBeginBalSelectors), startPeriod, endPeriod);
        balance = this.wrapperAccountNumberCompare(balance);

        SubLedgerQueryContext.getCurrent().timer.time("begin balance done.");

        // Rowtype 1 marks these rows as opening-period balances, as opposed to the 5 set by
        // yearBalance.
        return balance
            .addField("1", "rowtype")
            .orderBy(context.getOrderDimensions().toArray(new String[0]));
    }

    //获取年初数据
    public DataSet yearBalance(){
        SubLedgerQueryContext.getCurrent().timer.time("year balance begin.");
        Long startPeriod = context.getStartPeriod(orgs[0]);
        // The end is clamped to the last period of the start period's year, so a range that runs
        // into the next year stops at year end; an earlier context end is kept as is.
        Long endPeriod = Math.min(context.getEndPeriod(),GLUtil.getCurYearMaxPeriod(startPeriod));
        if (startPeriod > endPeriod) {
            return GLUtil.getEmptyDS(this.getClass());
        }
        DataSet balance = getBalance(getSelectField(SubLedgerColumnManager::getYearBalSelectors), startPeriod, endPeriod);
        balance = this.wrapperAccountNumberCompare(balance);

        SubLedgerQueryContext.getCurrent().timer.time("begin balance done.");

        // Rowtype 5 marks year-opening balance rows.
        return balance.addField("5","rowtype").orderBy(context.getOrderDimensions().toArray(new String[0]));
    }

    private DataSet getBalance(String balanceSel, Long startPeriod, Long endPeriod) {
        //未指定账簿类型时，取组织核算体系的默认账簿类型
        long bookTypeId = context.getBookType();
        // Zero means no book type was chosen, so the first org's default book from its accounting
        // system supplies it; if there is no default book, 0 is passed on unchanged.
        if (bookTypeId == 0) {
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys(orgs[0]);
            if (defaultBook!=null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }

        DataSet balance = BalanceQueryExecutor.getInstance()
            .getBalance(balanceSel,
                orgs,
                bookTypeId,
                context.getAcctTable(),
                startPeriod,
                endPeriod,
                getBalanceQueryParam(filterInfo));

        // Adds a constant long period column holding the start period: start period id 7 gives the
        // expression "7L", so every row reports period 7 whatever range it covers.
        return balance.addField(context.getStartPeriod(orgs[0]) + "L", "period");
    }

    /**
     * 返回根据过滤条件生成的查询条件
     * @param filterInfo filterInfo
     * @return 余额查询参数
     */
    private QueryParam getBalanceQueryParam(FilterInfo filterInfo) {
        QueryParam param = new QueryParam();

        // Profit-and-loss subtraction comes straight from the filter, and the account version is
        // pinned to the filter's end period.
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));

        // Common assist filters for all context orgs are built against the masterid column and
        // appended to the custom filters.
        param.getCustomFilter().addAll(ComAssistTableService.getComAssistFilters(context.getComAssistTable(),
                Arrays.asList(context.getOrgIDs()),
                filterInfo, p -> p, "masterid"));

        DynamicObjectCollection selectAccts = filterInfo.getDynamicObjectCollection("account");
        // Selected accounts restrict the query by id; when none are selected no account filter is
        // set.
        if (selectAccts != null && !selectAccts.isEmpty()) {
            Set<Long> selectIds = selectAccts.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toSet());
            param.setAccountFilter(new QFilter("id", "in", selectIds));
        }
        param.setOnlyLeafAcctBal(true);
        // 计量单位过滤	
		if (filterInfo.getDynamicObjectCollection("measureunits")!=null){
			// Each chosen measure unit contributes its id to the unit filter.
			DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
			List<Long> uList = new ArrayList<>(unitsDynColl.size());
			for(DynamicObject dyn : unitsDynColl){
				uList.add(dyn.getLong("id"));
			}
			param.setMeasureUnitIds(uList.toArray(new Long[0]));
		}
        
        // basecurrency turns the amount filter off, allcurrency leaves the parameter untouched,
        // and any other value is parsed as a currency id, so a null or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        String currencyVal = filterInfo.getString("currency");
        // 设置币别过滤，取分录币别金额
        if ("basecurrency".equals(currencyVal) || "allcurrency".equals(currencyVal)) {
            // 查询本位币金额，无需进行币别过滤
        	if ("basecurrency".equals(currencyVal)) {
                param.setAddAmountFilter(false);
            }  
        } else {
            // 设置币别过滤，取分录币别金额
        	param.setCurrencyIds(new Long[]{Long.parseLong(filterInfo.getString("currency"))});
        }
        
        return param;
    }
}
