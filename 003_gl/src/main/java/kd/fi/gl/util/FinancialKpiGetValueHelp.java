/*
 * Builds flat maps of financial report values for balance sheet, income, tax and cash flow
 * reports. Each map key is a report item number followed by a one-digit column suffix. Each public
 * getter fetches result rows for a period through TaxReportFormHelper.collectBal, then reads the
 * parent org's report definition and pairs its items with the rows by position, so item i receives
 * row i. Extra collectBal calls for the previous period or for the same period last year fill
 * higher suffixes in the same map. translateDesc goes the other way: it splits seven-digit codes
 * in a formula into an item number and a suffix, looks the items up in gl_manage_rptitem, and
 * replaces each code with the item name and a column label.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;

/**
 * Static helpers only. Every map is created per call and the static fields are constants, so calls
 * do not depend on each other's order.
 */
public class FinancialKpiGetValueHelp {

    private static final Log logger = LogFactory.getLog(FinancialKpiGetValueHelp.class);
    /**
     * These three rptunit values decide which set of column labels dealDesp uses.
     */
    private static final String GL_BALANCESHEET = "gl_balancesheet";
    private static final String GL_CASHFLOWSTAT = "gl_cashflowstat";
    private static final String GL_SHOWINCOME = "gl_showincome";
    /**
     * Select list for the asset rows of the balance sheet definition. dealBalance reads only the
     * "asset" alias, and rows are sorted by assetentryentity.seq.
     */
    private static final String Default_BalSheet_Asset_Query_Fields =
        "org.id orgid, assetentryentity.seq seq, accounttable, booktype, "
            + " assetentryentity.asset.number asset, assetentryentity.asset.masterid assetmasterid";

    private static final String Default_BalSheet_Equity_Query_Fields =
        "org.id orgid, equityentryentity.seq seq, accounttable, booktype, "
            + " equityentryentity.equity.number equity, equityentryentity.equity.masterid equitymasterid";

    /**
     * 获取资产负债(新)的值
     */
    public static Map<String, BigDecimal> getBalanceValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
                                                          Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        // Asset and equity results are collected separately for the same period and precision,
        // then merged into one map. Each key is the item number plus "1" for column 0 or "2" for
        // column 1. Equity is handled second, so an item number that appears on both sides ends up
        // with the equity values.
        Map<String, BigDecimal> map = new HashMap<>();
        List<List<BigDecimal>> assetResultList =
            TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,
                "balancesheet", "assetentryentity", amtprecision, true);

        List<List<BigDecimal>> equityResultList =
            TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,
                "balancesheet", "equityentryentity", amtprecision, true);

        // When one side returns no rows, the map is left unchanged for that side. For example,
        // with no asset rows, only equity keys appear.
        if (!assetResultList.isEmpty()) {
            map = dealBalance(assetResultList, map, orgIds, accTableId, bookTypeId, "assetentryentity");
        }
        if (!equityResultList.isEmpty()) {
            map = dealBalance(equityResultList, map, orgIds, accTableId, bookTypeId, "equityentryentity");
        }
        return map;
    }

    /**
     * 分录数据组装公共方法
     */
    private static Map<String, BigDecimal> dealBalance(List<List<BigDecimal>> resultList, Map<String, BigDecimal> map,
                                                       List<Long> orgIds, Long accTableId, long bookTypeId, String entityType) {
        // Only the parent org's balance sheet definition is read, so item numbers come from that
        // org even when orgIds holds several orgs.
        Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
        // 遍历结果集的结果集,并根据结果集的index & item定位到item
        if ("assetentryentity".equals(entityType)) {
            // Sorting by seq ascending lines up definition row i with result row i.
            DynamicObjectCollection collection = TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(orgId),
                accTableId, new QFilter("booktype", "=", bookTypeId).toArray(),
                Default_BalSheet_Asset_Query_Fields, "assetentryentity.seq asc");
            // With no definition rows there are no item numbers to build keys from, so the map is
            // returned as it came in.
            if (collection.isEmpty()) {
                return map;
            }
            List<String> itemList1 = new ArrayList<>();
            for (DynamicObject dyn : collection) {
                itemList1.add(dyn.getString("asset"));
            }
            // The loop runs over the result rows, so itemList1 needs at least that many entries.
            // Extra items simply get no keys. Example: result row 0 = [100, 120] for item A gives
            // A1 = 100 and A2 = 120.
            for (int i = 0; i < resultList.size(); i++) {
                map.put(itemList1.get(i) + "1", resultList.get(i).get(0));
                map.put(itemList1.get(i) + "2", resultList.get(i).get(1));
            }
            return map;
        } else {
            // Any entityType other than "assetentryentity" takes this branch and reads the equity
            // items.
            DynamicObjectCollection collection = TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(orgId),
                accTableId, new QFilter("booktype", "=", bookTypeId).toArray(),
                Default_BalSheet_Equity_Query_Fields, "equityentryentity.seq asc");
            if (collection.isEmpty()) {
                return map;
            }
            List<String> itemList1 = new ArrayList<>();
            for (DynamicObject dyn : collection) {
                itemList1.add(dyn.getString("equity"));
            }
            for (int i = 0; i < resultList.size(); i++) {
                map.put(itemList1.get(i) + "1", resultList.get(i).get(0));
                map.put(itemList1.get(i) + "2", resultList.get(i).get(1));
            }
            return map;
        }
    }

    /**
     * 获取利润表(新)的值
     */
    public static Map<String, BigDecimal> getIncomeValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
                                                         Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision,
                                                         boolean isNeedPreYear) {
        // Suffixes 1 and 2 hold columns 0 and 1 of the current period. When isNeedPreYear is set,
        // suffixes 3 and 4 hold the same columns for the same period last year.
        Map<String, BigDecimal> map = new HashMap<>();
        List<List<BigDecimal>> resultList =
            TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,
                "income", 2, amtprecision);
        // The definition is fetched once and reused for both periods, so current and prior-year
        // rows map to the same items.
        Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
        DynamicObjectCollection collection = TaxReportFormHelper
            .getIncomeEdit(Collections.singleton(orgId), accTableId, "income",
                new QFilter("booktype", "=", bookTypeId).toArray());
        // The prior-year fetch is nested inside this check, so an empty current-period result also
        // skips the prior year.
        if (!resultList.isEmpty()) {
            // 遍历结果集的结果集,并根据结果集的index & item定位到item
            map = dealShowincome(resultList, map, 1, collection);
            if (isNeedPreYear) {
                // 如果需要上年同期额就重新取数
                DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);// 去年同期间
                // When there is no matching period last year, id 0 is passed to collectBal.
                long preYearPeriodId = preYearPeriodDyn == null ? 0L : preYearPeriodDyn.getLong("id");
                resultList =
                    TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId,
                        preYearPeriodId, "income", 2, amtprecision);
                if (!resultList.isEmpty()) {
                    // 遍历结果集的结果集,并根据结果集的index & item定位到item
                    map = dealShowincome(resultList, map, 3, collection);
                }
            }
        }
        return map;
    }

    /**
     * show_income公共取值方法
     */
    private static Map<String, BigDecimal> dealShowincome(List<List<BigDecimal>> list, Map<String, BigDecimal> map, int able,
                                                          DynamicObjectCollection collection) {
        // indexMap maps a zero-based row position (seq minus 1) to a project id. ids collects the
        // project ids for a single gl_manage_rptitem query. Rows are matched by seq, not by
        // collection order: seq 1 pairs with result row 0.
        List<Long> ids = new ArrayList<>();
        Map<Integer, Long> indexMap = new HashMap<>();
        for (DynamicObject dyn : collection) {
            ids.add(dyn.getLong("project"));
            indexMap.put(dyn.getInt("seq") - 1, dyn.getLong("project"));
        }
        DynamicObjectCollection items =
            QueryServiceHelper.query("gl_manage_rptitem", "id,number", new QFilter("id", "in", ids).toArray());
        Map<Long, String> itemNumbers = new HashMap<>();
        for (DynamicObject item : items) {
            itemNumbers.put(item.getLong("id"), item.getString("number"));
        }
        for (int i = 0; i < list.size(); i++) {
            // 返回的list是0开始,但是他的结果是从1开始,所以需要对index-1
            map.put(itemNumbers.get(indexMap.get(i)) + able, list.get(i).get(0));
            // The parentheses make able + 1 an integer sum before it is joined to the string. With
            // able = 3 the key ends in "4"; without them it would end in "31".
            map.put(itemNumbers.get(indexMap.get(i)) + (able + 1), list.get(i).get(1));
        }
        return map;
    }

    /**
     * 获取税务报表(新)的值
     */
    public static Map<String, BigDecimal> getTaxShowValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
                                                          Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        // Fills up to six suffixes per tax item: 1/2 for the current period, 3/4 for the previous
        // period, and 5/6 for the same period last year. Column 0 goes to the odd suffix and
        // column 1 to the even one.
        Map<String, BigDecimal> map = new HashMap<>();
        List<String> itemlist = new ArrayList<>();
        // 取出口径的所有itemNumber
        Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
        DynamicObjectCollection collection = TaxReportFormHelper
            .getIncomeEdits(Collections.singleton(orgId), accTableId, "taxshow",
                new QFilter("booktype", "=", bookTypeId).toArray());
        // Items keep the order returned by getIncomeEdits. Pairing with result rows depends on
        // that order matching the collectBal rows.
        for (DynamicObject dyn : collection) {
            itemlist.add(dyn.getString("number"));
        }

        // 获取taxhow的本期行项目值和本期累计的值
        List<List<BigDecimal>> resultList =
            TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,
                "taxshow", 2, amtprecision);
        if (!resultList.isEmpty()) {
            // Here the loop runs over the items, so the result needs at least as many rows as
            // there are items.
            for (int i = 0; i < itemlist.size(); i++) {
                map.put(itemlist.get(i) + "1", resultList.get(i).get(0));// 本期金额
                map.put(itemlist.get(i) + "2", resultList.get(i).get(1));// 本期累计
            }
        }

        // 获取taxhow的上期行项目值和上期累计的值
        DynamicObject prePeriodDyn = GLUtil.getPreviousPeriod(periodId);// 获取上期间
        long prePeriodId = prePeriodDyn == null ? 0L : prePeriodDyn.getLong("id");
        // When there is no previous period, suffixes 3 and 4 are never written, and the 0 fallback
        // id is never passed to collectBal.
        if (prePeriodDyn != null) {
            resultList =
                TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, prePeriodId,
                    "taxshow", 2, amtprecision);
            if (!resultList.isEmpty()) {
                for (int i = 0; i < itemlist.size(); i++) {
                    map.put(itemlist.get(i) + "3", resultList.get(i).get(0));// 上期金额
                    map.put(itemlist.get(i) + "4", resultList.get(i).get(1));// 上期累计
                }
            }
        }

        // 获取taxhow的上年同期行项目值和上年同期累计的值
        DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);// 去年同期间
        long preYearPeriodId = preYearPeriodDyn == null ? 0L : preYearPeriodDyn.getLong("id");
        // Same guard for last year's period: without it, suffixes 5 and 6 are absent.
        if (preYearPeriodDyn != null) {
            resultList =
                TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId,
                    preYearPeriodId, "taxshow", 2, amtprecision);
            if (!resultList.isEmpty()) {
                for (int i = 0; i < itemlist.size(); i++) {
                    map.put(itemlist.get(i) + "5", resultList.get(i).get(0));// 上年同期金额
                    map.put(itemlist.get(i) + "6", resultList.get(i).get(1));// 上年同期累计
                }
            }
        }
        return map;
    }

    /**
     * 获取现金流量表的值
     *
     * @param orgIds        组织Ids
     * @param childOrgSet   子组织信息
     * @param orgViewId     组织视图Id
     * @param bookTypeId    账簿类型Id
     * @param accTableId    科目表Id
     * @param periodTypeId  期间类型Id
     * @param periodId      期间Id
     * @param amtprecision  精度
     */
    public static Map<String, BigDecimal> getCashFlowStatValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
                                                               Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        // Suffix 1 holds the current period and suffix 2 the same period last year. Unlike
        // getIncomeValue, the prior-year fetch runs even when the current period returns no rows.
        Map<String, BigDecimal> map = new HashMap<>();
        // 取出现金流量表本期金额
        List<List<BigDecimal>> resultList =
            TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId,
                "cashflow", 2, amtprecision);

        // The raw rows, and later the finished map, are logged only when DebugTrace is enabled.
        if (DebugTrace.enable()) {
            logger.info("getCashFlowStatValue resultList : " + resultList);
        }

        // Item numbers come from the parent org's cashflow definition. That collection is shared
        // by both dealCashFlowStat calls.
        Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
        // 取出现金流量表的所有itemNumber
        DynamicObjectCollection collection = TaxReportFormHelper
            .getIncomeEdits(Collections.singleton(orgId), accTableId, "cashflow",
                new QFilter("booktype", "=", bookTypeId).toArray());
        if (!resultList.isEmpty()) {
            // 本期金额
            map = dealCashFlowStat(resultList, map, collection, 1);
        }
        // 去年同期期间取数
        DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);// 去年同期
        long preYearPeriodId = preYearPeriodDyn == null ? 0L : preYearPeriodDyn.getLong("id");
        // 取出现金流量表的上年同期金额
        if (preYearPeriodDyn != null) {
            resultList =
                TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId,
                    preYearPeriodId, "cashflow", 2, amtprecision);
            if (!resultList.isEmpty()) {
                // 遍历结果集的结果集,并根据结果集的index & item定位到item
                map = dealCashFlowStat(resultList, map, collection, 2);
            }
        }

        if (DebugTrace.enable()) {
            logger.info("getCashFlowStatValue map : " + map);
        }
        return map;
    }

    /**
     * 现金流量表取数公共方法
     */
    private static Map<String, BigDecimal> dealCashFlowStat(List<List<BigDecimal>> list, Map<String, BigDecimal> map,
                                                            DynamicObjectCollection collection, int able) {
        // Each definition item gets column 0 of the row at the same position, stored under number
        // + able. Subtotal keys are then recomputed from fixed row ranges and overwrite whatever
        // the item loop stored under them. Only column 0 is read, even for prior-year data.
        List<String> itemlist = new ArrayList<>();
        for (DynamicObject dyn : collection) {
            itemlist.add(dyn.getString("number"));
        }
        for (int i = 0; i < itemlist.size(); i++) {
            map.put(itemlist.get(i) + able, list.get(i).get(0));// 本期金额/同期金额
        }
        // 特殊处理，一些项目由于编码数量不同，并且项目行不相同，得进行单独的系列处理
        BigDecimal cashIn1 = getSum(list, 2, 4, able);
        map.put("100205" + able, cashIn1);// 经营活动产生的现金流量--经营活动现金流量流入小计
        BigDecimal cashOut1 = getSum(list, 6, 9, able);
        map.put("100210" + able, cashOut1);// 经营活动产生的现金流量--经营活动现金流量流出小计
        // The net is inflow minus outflow. For example, 500 in and 320 out gives a net of 180.
        BigDecimal cashNet1 = cashIn1.subtract(cashOut1);
        map.put("100211" + able, cashNet1);// 经营活动生成的现金流量--经营活动现金流量净额

        BigDecimal cashIn2 = getSum(list, 13, 17, able);
        map.put("100218" + able, cashIn2);// 投资活动产生的现金流量--投资活动现金流量流入小计
        BigDecimal cashOut2 = getSum(list, 19, 22, able);
        map.put("100223" + able, cashOut2);// 投资活动产生的现金流量--投资活动现金流量流出小计
        BigDecimal cashNet2 = cashIn2.subtract(cashOut2);
        map.put("100224" + able, cashNet2);// 投资活动生成的现金流量--投资活动现金流量净额

        BigDecimal cashIn3 = getSum(list, 26, 28, able);
        map.put("100229" + able, cashIn3);// 筹资活动产生的现金流量--筹资活动现金流量流入小计
        BigDecimal cashOut3 = getSum(list, 30, 32, able);
        map.put("100233" + able, cashOut3);// 筹资活动产生的现金流量--筹资活动现金流量流出小计
        BigDecimal cashNet3 = cashIn3.subtract(cashOut3);
        map.put("100234" + able, cashNet3);// 筹资活动生成的现金流量--筹资活动现金流量净额

        // Row 35 of the result (index 34) is added on top of the three activity nets; column 0 is
        // read for both current-period and prior-year data, as for the item values.
        BigDecimal cashNet = cashNet1.add(cashNet2).add(cashNet3).add(list.get(34).get(0));
        map.put("100236" + able, cashNet);// 特殊处理-- 三项活动现金流量净额加第35行

        // Adds row 37 (index 36) to the combined net computed just above.
        BigDecimal cashBalance = cashNet.add(list.get(36).get(0));
        map.put("100238" + able, cashBalance);// 特殊处理-- 上一合计加第37行

        // Rows 41 to 56 are indexes 40 to 55.
        BigDecimal suppCashNet = getSum(list, 41, 56, able);
        map.put("100257" + able, suppCashNet);// 特殊处理--补充资料--第41至56行合计
        // Reads indexes 62 to 65, so the list must hold at least 66 rows or get throws
        // IndexOutOfBoundsException. Example: 1000 − 800 + 50 − 30 = 220.
        BigDecimal suppCashInc = list.get(62).get(0).subtract(list.get(63).get(0))
            .add(list.get(64).get(0)).subtract(list.get(65).get(0));
        map.put("100267" + able, suppCashInc);// 特殊处理--补充资料--第63行 - 第64行 + 第65行 - 第66行

        return map;
    }

    /**
     * 翻译7位code公式
     *
     * @param desp  待处理公式
     * @param orgId 翻译用的orgId
     */
    public static String translateDesc(String desp, Long orgId) {
        // A set keeps each distinct code once, so a code repeated in the formula is looked up once
        // and then replaced everywhere.
        Set<String> desps = new HashSet<>();
        // 获取公式有几个7位code以及并集去重
        // 正则表达式，用于匹配七位数字
        Pattern p = Pattern.compile("\\d{7}");
        Matcher m = p.matcher(desp);
        // 查找字符串中是否有七位数字
        while (m.find()) {
            desps.add(m.group());// 加入匹配结果
        }
        Map<String, String> map = dealDesp(desps, orgId); // 处理成用于替换的map
        // Replacement is plain substring replacement of every occurrence. Codes whose six-digit
        // number is not found in gl_manage_rptitem get no entry and stay unchanged.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            desp = desp.replace(key, entry.getValue());
        }
        return desp;
    }

    /**
     * 公式取数处理
     */
    private static Map<String, String> dealDesp(Set<String> desps, Long orgId) {
        // codeValueMap groups suffixes by six-digit number. For example, codes 1001001 and 1001002
        // become 100100 → "1,2". names holds each number once for the IN filter.
        Map<String, String> map = new HashMap<>();
        Map<String, String> codeValueMap = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (String item : desps) {
            // Every code has exactly seven digits because of the regex, so substring(0, 6) and
            // substring(6) cannot fail.
            String key = item.substring(0, 6);
            if (!codeValueMap.containsKey(key)) {
                codeValueMap.put(item.substring(0, 6), item.substring(6));
                names.add(item.substring(0, 6));
            } else {
                codeValueMap.put(item.substring(0, 6), codeValueMap.get(key) + "," + item.substring(6));
            }
        }
        // The base data filter limits items to those gl_manage_rptitem grants to orgId, combined
        // with the number filter.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", orgId);
        QFilter numberFilter = new QFilter("number", "in", names);
        DynamicObjectCollection dyns =
            QueryServiceHelper.query("gl_manage_rptitem", "name,number,rptunit", new QFilter[] {orgFilter, numberFilter});
        for (DynamicObject dyn : dyns) {
            String number = dyn.getString("number");// 如100100
            String name = dyn.getString("name");// 货币资金
            String rptunit = dyn.getString("rptunit");// gl_balancesheet\gl_showincome等表
            // Each returned number passed the IN filter on names, and every name is a key of
            // codeValueMap.
            String suffixStr = codeValueMap.get(number);
            String[] suffixs = suffixStr.split(",");// 后缀，用来判断如本期金额等用的
            for (String suffix : suffixs) {
                // The label depends on rptunit and suffix. On the balance sheet, suffix 1 is the
                // opening balance and any other suffix the closing balance. Cash flow and income
                // have their own label sets. The final branch covers every other rptunit with
                // suffixes 1 to 6, and other suffixes there get no entry.
                if (GL_BALANCESHEET.equals(rptunit)) {
                    if ("1".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.期初余额", "FinancialKpiGetValueHelp_0", "fi-gl-formplugin", name));
                    } else {
                        map.put(number + suffix, ResManager.loadKDString("%s.期末余额", "FinancialKpiGetValueHelp_1", "fi-gl-formplugin", name));
                    }
                } else if (GL_CASHFLOWSTAT.equals(rptunit)) {
                    if ("1".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.金额", "FinancialKpiGetValueHelp_2", "fi-gl-formplugin", name));
                    } else {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin", name));
                    }
                } else if (GL_SHOWINCOME.equals(rptunit)) {
                    if ("1".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.本期金额", "FinancialKpiGetValueHelp_4", "fi-gl-formplugin", name));
                    } else if ("2".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.本期累计", "FinancialKpiGetValueHelp_5", "fi-gl-formplugin", name));
                    } else if ("3".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin", name));
                    } else {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s的上年同期累计", "FinancialKpiGetValueHelp_6", "fi-gl-formplugin", name));
                    }
                } else {
                    if ("1".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.本期金额", "FinancialKpiGetValueHelp_4", "fi-gl-formplugin", name));
                    } else if ("2".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.本期累计", "FinancialKpiGetValueHelp_5", "fi-gl-formplugin", name));
                    } else if ("3".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.上期金额", "FinancialKpiGetValueHelp_7", "fi-gl-formplugin", name));
                    } else if ("4".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.上期累计", "FinancialKpiGetValueHelp_8", "fi-gl-formplugin", name));
                    } else if ("5".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin", name));
                    } else if ("6".equals(suffix)) {
                        map.put(number + suffix,
                            ResManager.loadKDString("%s.上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin", name));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns true only if every character passes Character.isDigit, which also accepts non-ASCII
     * digits such as full-width ones. An empty string returns true, and a null argument throws
     * NullPointerException.
     */
    public static Boolean isDigit(String str) {
        for (int i = 0; i < str.length(); i++) {
            // 如果这个辅助类里面包含有"±， + / -"类似于数字的变量，则不算数字
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void setTotalAmount(List<BigDecimal> list) {

    }

    /**
     * Sums rows begin..end inclusive, both given 1-based, reading column 0. Example:
     * getSum(list, 2, 4, 1) adds column 0 of indexes 1, 2 and 3. Throws IndexOutOfBoundsException
     * if list has fewer than end rows.
     */
    private static BigDecimal getSum(List<List<BigDecimal>> list, int begin, int end, int able) {
        BigDecimal result = BigDecimal.ZERO;
        // Both bounds are shifted to zero-based, and the loop uses <=, so end stays inclusive.
        begin--;
        end--;
        for (int i = begin; i <= end; i++) {
            result = result.add(list.get(i).get(0));
        }
        return result;
    }

}
