/*
 * Rewrites account balance rows in place before they are shown or exported. Report options come
 * from the thread-cached MulOrgQPRpt parameter, and export is detected by an "exportexcel" entry
 * in the page cache. For each row, id fields are copied into form keys. The row's RowType then
 * decides which of the name, organisation, account and currency columns are filled or cleared.
 * Export adds account names and indented organisation names. Price columns are derived as amount
 * divided by quantity, and a total row triggers a tip when the batch query overran the display
 * limit.
 */
package kd.fi.gl.report.accbalance.v2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 *  科目余额表处理数据帮助类
 */
public class AccBalProcessRowDataHelper {

    /**
     * 处理行数据方法
     * @param rowData 查询后的原始数据
     * @param view rpt视图对象
     * @param rptQueryParam 报表query参数
     */
    public static void processRowData(DynamicObjectCollection rowData, IReportView view, ReportQueryParam rptQueryParam) {
        // The cached parameter is cast to MulOrgQPRpt, so the "gl_rpt_accountbalance" parameter
        // must be of that type.
        MulOrgQPRpt param = (MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(rptQueryParam, "gl_rpt_accountbalance", false);
        //科目名称字段
        String accountNameField = GLUtil.getAcctNameBySysParam(param.getPorg());
        //是否显示数量单价,false不显示，true显示
        boolean isShowPrice = param.isShowQty() && param.isShowPrice();
        //币别显示，true：显示原币，false：不显示原币
        boolean foreignCurr = param.isQueryCurrency();
        //是否显示下级组织,true显示，false不显示
        boolean showOrgTree = param.isShowOrgTree();
        //是否导出
        boolean isExport = isExport(view);
        // Each row first receives the org, currency and account ids under the form's own keys;
        // later steps may clear or overwrite the display columns.
        for(DynamicObject row : rowData){
            String orgName = row.getString("orgid.name");
            setIfContains(row, BalanceFormKey.ORG, row.get("orgid"));
            setIfContains(row, BalanceFormKey.CUR_FOR, row.get("currencyid"));
            setIfContains(row, BalanceFormKey.ACCOUNT_NUMBER, row.get("number"));
            // rowtype must hold the exact name of a RowType constant, or valueOf throws.
            RowType rowType = RowType.valueOf(row.getString("rowtype"));
            //列表/导出都需要处理的情况
            switch (rowType){
                case ACCT_SUMMARY: //科目合计
                    //科目合计行：“科目”显示当前科目
                    setIfContains(row, BalanceFormKey.NAME,  row.getLocaleString("number." + accountNameField).getLocaleValue());
                    if(showOrgTree){
                        setIfContains(row, BalanceFormKey.ORG_NAME, orgName);
                    }
                    break;
                case CURR_SUMMARY: //币别合计
                    //币别合计行：“科目”、“组织”隐藏显示
                    if(!isExport){
                        setIfContains(row, BalanceFormKey.NUMBER, null);
                        setIfContains(row, "orgid", null);
                        break;
                    }
                    //导出Excel
                    if(!showOrgTree){
                        setIfContains(row, "orgid", null);
                    }
                    break;
                case ORG_SUMMARY: //组织合计
                    if(!showOrgTree){
                        if(!isExport){
                            setIfContains(row, BalanceFormKey.NUMBER, null);
                            setIfContains(row, BalanceFormKey.CURRENCY, null);
                        }
                    }else {
                        setIfContains(row, BalanceFormKey.NAME,  row.getLocaleString("number." + accountNameField).getLocaleValue());
                    }
                    //组织合计行：“组织”显示合计行对应组织
                    setIfContains(row, BalanceFormKey.ORG_NAME, orgName);
                    break;
                case DETAIL_SUMMARY: //明细数据
                    if(!showOrgTree){
                        if(!isExport){
                            setIfContains(row, BalanceFormKey.NUMBER, null);
                            setIfContains(row, BalanceFormKey.CURRENCY, null);
                            setIfContains(row, "orgid", null);
                        }
                    }else {
                        setIfContains(row, BalanceFormKey.NAME,  row.getLocaleString("number." + accountNameField).getLocaleValue());
                        setIfContains(row, BalanceFormKey.ORG_NAME, orgName);
                    }
                    break;
                // The total row is the only one named with the total label, and it is the only row
                // that checks the display limit.
                case TOTAL: //总计
                    //合计行：名称显示“合计”
                    setIfContains(row, BalanceFormKey.NAME, ReportMulLang.getHeJi());
                    checkIsOutOfLimit(view);
            }
            // On export, every non-total row shows the account name in NAME, replacing whatever
            // the switch set.
            boolean isNotTotal = rowType != RowType.TOTAL;
            if (isExport && isNotTotal) {
                setIfContains(row, BalanceFormKey.NAME, row.getLocaleString("number." + accountNameField).getLocaleValue());
            }
            if (isExport && showOrgTree && isNotTotal) {
                // Indentation depth comes from orglevel, with detail rows one level deeper. For
                // example, a detail row at orglevel 2 uses level 3, which prefixes six spaces.
                int level = row.getInt("orglevel");
                if (rowType == RowType.DETAIL_SUMMARY) {
                    level++;
                }
                String exportOrgName = getTreeOrgPrefix(level) + orgName;
                setIfContains(row, BalanceFormKey.ORG_NAME, exportOrgName);
            }
            // In the list view, organisations that cannot be drilled into get a "<nolink>" prefix
            // on orgname.
            if (showOrgTree && !row.getBoolean("islink") && !isExport) {
                setIfContains(row, BalanceFormKey.ORG_NAME, "<nolink>" + row.getString("orgname"));
            }
            if (isShowPrice) {
                // Each entry is a template where "#" is replaced by "qty", "price" or the currency
                // suffix to form a column name.
                String field = "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#";
                setPrice(foreignCurr, row, field);
            }
        }
    }

    /**
     * Adds two spaces per level; a level of zero or below yields an empty prefix.
     */
    private static String getTreeOrgPrefix(int orgLevel){
        StringBuilder sb= new StringBuilder();
        while(orgLevel-->0){
            sb.append("  ");
        }
        return sb.toString();
    }

    private static boolean isExport(IFormView view) {
        return Objects.nonNull(view.getPageCache().get("exportexcel"));
    }

    /**
     * Keys missing from the row's type are skipped silently, so one routine works across column
     * layouts that lack some fields.
     */
    private static void setIfContains(DynamicObject row, String key, Object val){
        if (row.containsProperty(key)) {
            row.set(key, val);
        }
    }

    /**
     * For each template, for example "debit#", the method reads "debitqty". When that quantity is
     * non-zero and "debitprice" exists, it sets the price to "debitfor" or "debitlocal" divided by
     * the quantity, at scale 10 with HALF_UP rounding. An amount of 100 over a quantity of 3 gives
     * 33.3333333333. A zero quantity leaves the price untouched, which avoids division by zero.
     */
    protected static void setPrice(boolean foreignCurr, DynamicObject row, String field) {
        String suffix = foreignCurr ? "for" : "local";
        for (String str : field.split(",")) {
            String qty = str.replace("#", "qty");
            BigDecimal qtyBig = row.getBigDecimal(qty);

            if (qtyBig.compareTo(BigDecimal.ZERO) != 0) {
                String original = str.replace("#", suffix);
                String price = str.replace("#", "price");
                if (row.containsProperty(price)) {
                    BigDecimal priceB = row.getBigDecimal(original).divide(qtyBig, 10, RoundingMode.HALF_UP);
                    row.set(price, priceB);
                }
            }
        }
    }

    /**
     * Shared sessionless cache holding the out-of-limit flag for each batch query.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * The flag is read from "<cacheId>#outoflimit" and counts only when its text parses as true.
     * The tip then inserts the ACCBAL_DISPLAY_LIMIT value into its localized message. Without
     * batch info or a cache id, nothing is shown.
     */
    private static void checkIsOutOfLimit(IReportView view) {
        ReportQueryParam queryParam = ((ReportList)view.getControl("reportlistap")).getReportCache().getReportQueryParam(view.getPageId());
        IReportBatchQueryInfo batchInfo = queryParam.byBatchInfo();
        if (batchInfo != null) {
            String queryId = batchInfo.getBatchBy().getCacheId();
            if(queryId!=null) {
                if  (Boolean.parseBoolean(CACHE.get(queryId + "#outoflimit"))) {
                    view.showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u8303\u56f4\u7684\u663e\u793a\u884c\u6570\u8d85\u51fa\u9650\u5236\uff0c\u4ec5\u5c55\u793a\u524d%s\u884c\u6570\u636e\u3002\u5982\u9700\u663e\u793a\u5168\u90e8\u6570\u636e\uff0c\u8bf7\u4f7f\u7528\u5f15\u51fa\u529f\u80fd\u3002",
                            "SubsiDiaryTreeFormRpt_100", GLApp.instance.formpluginModule(), ReportConfiguration.ACCBAL_DISPLAY_LIMIT.getInt()));
                }
            }
        }
    }
}
