/*
 * Static helpers shared by the voucher breakpoint forms. They read the organisation list and a
 * precomputed org-to-books map from the form's custom parameters, falling back to database queries
 * when these are missing. The helpers turn that data into organisation drop-down items and book
 * summaries (name, master id, current and start period ids). They also build breakpoint records
 * from a full voucher object or a query row, and answer period questions: the current period of a
 * book, whether two periods share a type, the last N periods of a type, and whether a period is
 * open or not before the current one.
 */
package kd.fi.gl.closeperiod.breakpoint;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class BreakPointCommonUtil {

    /**
     * 获取已排序组织列表
     * @return 组织ID
     */
    public static List<Long> getOrgIds(AbstractFormPlugin formPlugin) {
        // The custom parameter holds a JSON array of id strings.
        String orgIdsStr = (String) formPlugin.getView().getFormShowParameter().getCustomParam("orgIds");
        if (StringUtils.isEmpty(orgIdsStr)) {
            // Returns the shared immutable empty list, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        List<String> orgIdList = JSON.parseArray(orgIdsStr,String.class);
        // Sorting happens on the strings, so the order is lexicographic, not numeric: "10" comes
        // before "9".
        orgIdList.sort(Comparator.naturalOrder());
        List<Long> orgIds = orgIdList.stream().map(Long::valueOf).collect(Collectors.toList());
        return orgIds ;
    }

    /**
     * 获取组织comboItems
     * @param formPlugin 表单插件
     * @return list
     */
    public static List<ComboItem> getOrgComboItems(AbstractFormPlugin formPlugin) {
        List<Long> orgIds = getOrgIds(formPlugin);
        return getOrgComboItems(orgIds);
    }

    /**
     * 获取组织comboItems
     * @param orgIds orgIds
     * @return list
     */
    public static List<ComboItem> getOrgComboItems(List<Long> orgIds) {
        Map<String, ComboItem> orgComboItemMap =  new LinkedHashMap<>(8);
        // The organisation ids are queried in batches. The merged data set is re-sorted by
        // organisation number, so the drop-down follows number order rather than the order of
        // `orgIds`.
        try (DataSet orgSets = BatchProcessUtil.batchQueryDataSet(orgIds,
                batch ->  QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.breakpoint.initfilter", "gl_accountbook", "org.id orgId,org.number,org.name orgname",
                        new QFilter("org","in",batch).toArray(), "org.number")).orderBy(new String[]{"org.number"})){

            for(Row r : orgSets){
                String orgPk= r.getString("orgId");
                // An organisation with several account books yields one row per book.
                // `putIfAbsent` keeps the first row, and the `LinkedHashMap` keeps the sorted
                // order.
                orgComboItemMap.putIfAbsent(orgPk, new ComboItem(new LocaleString(r.getString("orgname")), orgPk));
            }

        }
        List<ComboItem> comboItems = new ArrayList<>(orgComboItemMap.values());
        return comboItems;
    }

    /**
     * 账簿查询
     * @param org 组织
     * @param booktype 核算账簿
     * @return 账簿信息
     */
    public static List<Map<String,String>> getBookByOrgBooktype(Long org, Long booktype) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", org);
        qfBuilder.add("isbizunit", "=", true);
        List<Long> bootTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(org));
        // A null permission result adds no book-type restriction. A non-null list, even an empty
        // one, limits the books to the permitted types.
        if(bootTypeIds != null){
            qfBuilder.add("bookstype","in",bootTypeIds);
        }
        // When a specific book type is given, it is added alongside the permission filter, so it
        // must also be permitted to match.
        if(null != booktype){
            qfBuilder.add("bookstype","=",booktype);
        }

        String selectFields = String.join(",", "curperiod","startperiod","org","bookstype","periodtype");
        // Books come from the cache, keyed by primary key, restricted to business-unit books of
        // the organisation.
        Map<Object, DynamicObject> booksMap = BusinessDataServiceHelper.loadFromCache("gl_accountbook", selectFields, qfBuilder.toArray());
        List<Map<String,String>> books = new ArrayList<>(booksMap.size());
        for(Map.Entry<Object, DynamicObject> bookEntry:  booksMap.entrySet()){
            DynamicObject book = bookEntry.getValue();
            Map<String,String> mapForList = new HashMap<>(3);
            mapForList.put("bookNm",book.getDynamicObject("bookstype").getString("name"));
            mapForList.put("masterId",book.getDynamicObject("bookstype").getString("masterid"));
            // A missing current or start period is stored as an empty string, not null, so every
            // map has all four keys.
            mapForList.put("curperiodPkId",null == book.getDynamicObject("curperiod") ? "" : book.getDynamicObject("curperiod").getPkValue().toString());
            mapForList.put("startperiodPkId",null == book.getDynamicObject("startperiod") ? "" : book.getDynamicObject("startperiod").getPkValue().toString());
            books.add(mapForList);
        }
        return books;
    }

    public static List<Map<String,String>> getBooksByOrg(Long org) {
        return getBookByOrgBooktype(org, null);
    }

    public static Map<Long, DynamicObject> getVoucherMap(List<Long> voucherIds){
        // Loads full voucher objects for the ids. Ids with no voucher do not appear in the
        // returned map.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds.toArray(),
                EntityMetadataCache.getDataEntityType("gl_voucher"));
        Map<Long, DynamicObject> voucherMap = new HashMap<>(vouchers.length);
        for (DynamicObject v : vouchers) {
            voucherMap.put(v.getLong("id"), v);
        }
        return voucherMap;
    }


    /**
     * 构建一个断点凭证
     * @param voucher 凭证
     * @param voucherBreakPointType 断点凭证类型
     * @return 断点凭证
     */
    public static DynamicObject buildVoucherBreakPoint(DynamicObject voucher, MainEntityType voucherBreakPointType){
        DynamicObject voucherBreakPoint = new DynamicObject(voucherBreakPointType);
        voucherBreakPoint.set("org",voucher.get("org"));
        // Every breakpoint record gets the fixed adjust flag "2", whatever the source voucher
        // holds.
        voucherBreakPoint.set("isadjust","2");
        voucherBreakPoint.set("bookeddate",voucher.get("bookeddate"));
        voucherBreakPoint.set("bizdate",voucher.get("bizdate"));
        voucherBreakPoint.set("vouchertype",voucher.get("vouchertype"));
        voucherBreakPoint.set("voucherno",voucher.getString("billno"));
        voucherBreakPoint.set("voucherid",voucher.get("id"));
        // The voucher must carry `period` and `booktype` references, because their primary keys
        // are read directly.
        voucherBreakPoint.set("periodid",voucher.getDynamicObject("period").getPkValue());
        voucherBreakPoint.set("booktypeid",voucher.getDynamicObject("booktype").getPkValue());
        return voucherBreakPoint;
    }

    /**
     * 构建一个断点凭证 (采用凭证摘要信息)
     * @param voucherRow 凭证结果集
     * @param voucherBreakPointType 断点凭证类型
     * @return 断点凭证
     */
    public static DynamicObject buildVoucherBreakPointFromRow(Row voucherRow, MainEntityType voucherBreakPointType){
        DynamicObject voucherBreakPoint = new DynamicObject(voucherBreakPointType);
        // The row must expose the columns `org.id`, `bookeddate`, `bizdate`, `vouchertype`,
        // `billno`, `id`, `periodid` and `booktypeid`, so the caller's query has to select them
        // under these names.
        voucherBreakPoint.set("org",voucherRow.get("org.id"));
        voucherBreakPoint.set("isadjust","2");
        voucherBreakPoint.set("bookeddate",voucherRow.get("bookeddate"));
        voucherBreakPoint.set("bizdate",voucherRow.get("bizdate"));
        voucherBreakPoint.set("vouchertype",voucherRow.get("vouchertype"));
        voucherBreakPoint.set("voucherno",voucherRow.getString("billno"));
        voucherBreakPoint.set("voucherid",voucherRow.get("id"));
        voucherBreakPoint.set("periodid",voucherRow.get("periodid"));
        voucherBreakPoint.set("booktypeid",voucherRow.get("booktypeid"));
        return voucherBreakPoint;
    }

    /**
     * 获取组织名称
     * @param orgid ID
     * @return 组织名称
     */
    public static String getOrgName(String orgid) {
        // `orgid` must be numeric or `parseLong` throws. An unknown id yields an empty string.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", Long.parseLong(orgid)).toArray());
        String orgName = "";
        if (org != null) {
            orgName = org.getString("name");
        }
        return orgName;
    }

    /**
     * 获取默认组织ID
     * @return 组织ID
     */
    public static Long getDefaultOrgId(AbstractFormPlugin formPlugin) {
        List<ComboItem> orgComboItems = getOrgComboItems(formPlugin);
        if(CollectionUtils.isEmpty(orgComboItems)) {
            //没有下拉列表项
            return null;
        }
         // The first item is the organisation with the lowest number, because the combo items are
         // sorted by organisation number.
         String orgIdStr = orgComboItems.get(0).getValue();
         return Long.parseLong(orgIdStr);
    }

    /**
     * 获取组织下账簿
     * @param curOrg 组织
     * @param formPlugin 组件
     * @return list
     */
    public static List<Map<String,String>> getOrgBooks(String curOrg, AbstractFormPlugin formPlugin) {
        FormShowParameter formShowParameter = formPlugin.getView().getFormShowParameter();
        String orgAndBooksMapStr = (String) formShowParameter.getCustomParam("orgAndBooksForPointList");
        List<Map<String,String>> books = new ArrayList<>(8);
        if(!StringUtils.isEmpty(orgAndBooksMapStr)) {
            // The parameter is a JSON object mapping organisation id strings to lists of book
            // maps, in the shape built by `getBookByOrgBooktype`.
            Map<String, List<Map<String, String>>> orgAndBooksMap = (Map<String, List<Map<String, String>>>) JSON.parseObject(orgAndBooksMapStr, HashMap.class);
            books = orgAndBooksMap.get(curOrg);
        }
        // Both a missing organisation key and an empty list fall back to a live query.
        if(CollectionUtils.isEmpty(books)) {
            //当发现不在提前计算的结果集中时，兜底走重新查询账簿一遍
            books = getBooksByOrg(Long.parseLong(curOrg));
        }
        return books;
    }

    /**
     * 获取组织下账簿的当前账期
     * @param curOrg 组织
     * @param curBooktype 账簿类型
     * @return 当前账期ID
     */
    public static long getCurentPeriod(long curOrg, long curBooktype) {
        AccountBookInfo accountBook = new AccountBookInfo(curOrg, curBooktype);
        long curPeriodId = accountBook.getCurPeriodId();
        return curPeriodId;
    }

    public static boolean checkSamePeriodType(String lastPeriod, String defaultCurperiod) {
        DynamicObject lastPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(lastPeriod), "bd_period", "periodtype");
        DynamicObject curPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(defaultCurperiod), "bd_period", "periodtype");
        // Both period ids must exist in the cache; the types are compared as primitive longs.
        return lastPeriodDyo.getLong("periodtype.id") == curPeriodDyo.getLong("periodtype.id");
    }

    public static List<Long> getLastPeriodIds(long periodid, int nums){

        List<Long> lastPeriodIds = new ArrayList<Long>(nums);
        SqlBuilder sql = new SqlBuilder();
        // `nums` is concatenated into the SQL, while both period ids are bound as parameters. The
        // join restricts rows to periods of the same type as `periodid`. With `nums` = 3, the
        // result is `periodid` itself plus the two highest lower ids of that type, highest first.
        sql.append(
                "select top "+nums+" a.fid,a.ftypeid from t_bd_period a ");
        sql.append("join t_bd_period b on a.ftypeid=b.ftypeid ");
        sql.append("where a.fid <= ? ",new Object[]{ periodid });
        sql.append("and b.fid = ? ",new Object[]{ periodid });
        sql.append("order by a.fid desc ");

        try (DataSet dataSet = DB.queryDataSet("VocherBreakPointList.getPeriodtypeAndLastThreePeriodIds",
                DBRoute.of("fi"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                lastPeriodIds.add(row.getLong("fid"));
            }
        }

        return lastPeriodIds;
    }

    /**
     * 获取账簿开账账期
     * @param curorg 组织
     * @param curBooktype 账簿
     * @param formPlugin 组件
     * @return 开账账期ID
     */
    public static Long getStartPeriod(String curorg, String curBooktype, AbstractFormPlugin formPlugin) {
        List<Map<String, String>> orgBooks = getOrgBooks(curorg, formPlugin);
        for(Map<String, String> book: orgBooks) {
            // Matches the book type against the book's `masterId`.
            if(Objects.equals(curBooktype, book.get("masterId"))) {
                // A book with no start period has an empty `startperiodPkId`, which `parseLong`
                // rejects with a `NumberFormatException`.
                return Long.parseLong(book.get("startperiodPkId"));
            }
        }
        // 0 means no book of that type was found for the organisation.
        return 0L;
    }

    public static boolean checkInOpenPeriod(Long lastPeriod, Long curentPeriod, Long orgId, Long booktypeId) {
        List<Long> openPeriods = GLUtil.getOpenPeriod(orgId, booktypeId);
        // A period that is open, for example reopened, for the organisation and book type is
        // accepted at once, without checking the period type.
        if(openPeriods.contains(lastPeriod)) {
            return true;
        }
        DynamicObject currPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(curentPeriod, "bd_period", "periodtype");
        Long periodtype = currPeriodDyo.getLong("periodtype.id");

        // Otherwise `lastPeriod` must have the same period type as `curentPeriod` and an id not
        // below it. With current 100 and last 105 of the same type the result is true; last 95
        // gives false.
        QFilter qtype = new QFilter("periodtype","=",periodtype);
        QFilter qids = new QFilter("id",">=",curentPeriod);
        qids.and(new QFilter("id","=",lastPeriod));
        return QueryServiceHelper.exists("bd_period",new QFilter[]{qtype,qids});
    }

    public static CodeRuleInfo getCodeRuleInfo(String orgId) {
        // Fetches the organisation's voucher number rule for the "B" state.
        CodeRuleInfo codeRule = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
        if(codeRule == null){
            // No rule means vouchers cannot be numbered, so the caller is stopped with a business
            // exception instead of receiving null.
            throw new KDBizException(String.format(ResManager.loadKDString("当前组织未设置提交状态的凭证编码规则，请前往编码规则配置设置。",
                    "BreakPointCommonUtil_0", "fi-gl-common" ), orgId));
        }
        return codeRule;
    }

}
