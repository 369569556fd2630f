/*
 * Static helpers for reciprocal data checking and repair. They resolve a check type to its
 * service, list the accounting orgs under main views, and find current-account records whose
 * voucher entry is gone. They also build report columns, undo write-offs through the reciprocal
 * log and save a repair log entry. DBACCURRENTFIELD is the aliased select list used by the SQL
 * checks, and its aliases are the field keys that getAccurrentColums displays.
 */
package kd.fi.gl.reciprocal.datarepair.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

/**
 * 组间交易数据修复工具类
 */
public class ReciprocalDataRepairUtil {

    /**
     * The aliases (org, period, currency, amountfor, amountbalfor, biznum, description, id and so
     * on) must match the report column field keys, or the columns show no data.
     */
    public final static String DBACCURRENTFIELD = " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid";
    public final static String ACCURRENTFIELD = " id, org, booktype, period, accounttable, account, assgrp, currency, amountfor, amountbalfor, localcurrency, amount, amountbal, bizdate, expiredate, biznum, description, status, voucherid, sourcetype,voucherentry ";
    /**
     * Field key set as the currency field on every amount column built by createColumn.
     */
    private final static String COLKEY_CUR = "fcurrencyid";

    /**
     * 获取数据检查与修复服务
     * @param checkType
     * @return
     */
    public static IDataCheckAndRepairService getDataCheckAndRepairService(String checkType){

        // Each of the three failures raises KDBizException: an empty code, a code that is not in
        // ReciprocalDataRepairEnum, or an enum entry with no service object.
        if(StringUtils.isEmpty(checkType)){
            throw new KDBizException(ResManager.loadKDString("请选择检查类型","ReciprocalDataRepairUtil_4","fi-gl-common", new Object[0]));
        }
        ReciprocalDataRepairEnum dataRepairEnum = ReciprocalDataRepairEnum.getDataRepairEnumByCode(checkType);
        if(dataRepairEnum == null){
            throw new KDBizException(ResManager.loadKDString("不存在该检查类型","ReciprocalDataRepairUtil_5","fi-gl-common", new Object[0]));
        }

        IDataCheckAndRepairService checkAndRepairService = dataRepairEnum.getRepairObj();
        if (checkAndRepairService == null){
            throw new KDBizException(ResManager.loadKDString("对应的处理单元不存在","ReciprocalDataRepairUtil_6","fi-gl-common", new Object[0]));
        }
        return checkAndRepairService;

    }


    /**
     * 获得所有主视图下的核算组织(已去重)
     * @return 所有主视图下的核算组织
     */
    public static List<Long> getAllOrgPkList() {
        // Merges the org sets of all main views and drops orgs that appear in more than one view.
        Set<Long> orgSet = new LinkedHashSet<>();
        Map<Long, Set<Long>> viewOrgMap = getMainViewOrgMap();
        for (Set<Long> orgs : viewOrgMap.values()) {
            orgSet.addAll(orgs);
        }
        return new ArrayList<>(orgSet);
    }

    /**
     * 获得主视图与组织的映射关系
     * @return 主视图与组织之间的映射关系 <主视图Id,Set<组织Id>>
     */
    private static Map<Long, Set<Long>> getMainViewOrgMap() {
        // 这里的出来的orgBTMap不要修改
        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getViewOrgBTMapHelper(true);

        // Keeps only the org keys of each view; the book type lists are discarded.
        Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
            // The key set is copied into a new HashSet, so the helper's map is never changed
            // through the result.
            Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
            viewOrgMap.put(entry.getKey(), orgSet);
        }
        return viewOrgMap;

    }

    /**
     * Builds a map of view id to org id to book type ids. It inner-joins account books flagged
     * isbizunit with the views whose ismainview equals the argument, matching on accountingsys.
     * Books whose accounting system has no such view are dropped.
     */
    private static Map<Long, Map<Long, List<Long>>> getViewOrgBTMapHelper(boolean isMainView) {
        Map<Long, Map<Long, List<Long>>> result = new HashMap<>(32);
        QFilter[] bookQF = new QFilter[]{new QFilter("isbizunit", "=", "1")};
        QFilter[] viewQF = new QFilter[]{new QFilter("ismainview", "=", isMainView)};
        try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(
                AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getBook",
                "gl_accountbook", "bookstype,org,accountingsys", bookQF, null);
             DataSet viewDataSet = QueryServiceHelper.queryDataSet(
                     AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getView",
                     "bd_accountingsysviewsch", "id,accountingsys", viewQF, null);) {
            // The left side gives bookstype and org, and the right side gives the view id, so each
            // joined row is one book under one view.
            DataSet finish = bookDataSet
                    .join(viewDataSet, JoinType.INNER)
                    .on("accountingsys", "accountingsys")
                    .select(new String[]{"bookstype", "org"}, new String[]{"id"})
                    .finish();
            try (DataSet viewBookTypeDataSet = finish) {
                for (Row row : viewBookTypeDataSet) {
                    long viewId = row.getLong("id");
                    long orgId = row.getLong("org");
                    long bookTypeId = row.getLong("bookstype");
                    // 构造 <视图Id, <组织Id, 账簿类型Id列表>> 的映射
                    if (result.containsKey(viewId)) {
                        // Example: the rows (view 1, org 10, type 5), (1, 10, 6) and (1, 11, 5)
                        // build {1: {10: [5, 6], 11: [5]}}. Book type ids are not de-duplicated.
                        Map<Long, List<Long>> orgBookTypeMap = result.get(viewId);
                        if (orgBookTypeMap.containsKey(orgId)) {
                            List<Long> bookTypeList = orgBookTypeMap.get(orgId);
                            bookTypeList.add(bookTypeId);
                            orgBookTypeMap.put(orgId, bookTypeList);
                            result.put(viewId, orgBookTypeMap);
                        } else {
                            List<Long> bookTypeList = new ArrayList<>();
                            bookTypeList.add(bookTypeId);
                            orgBookTypeMap.put(orgId, bookTypeList);
                            result.put(viewId, orgBookTypeMap);
                        }
                    } else {
                        Map<Long, List<Long>> orgBookTypeMap = new HashMap<>();
                        List<Long> bookTypeList = new ArrayList<>();
                        bookTypeList.add(bookTypeId);
                        orgBookTypeMap.put(orgId, bookTypeList);
                        result.put(viewId, orgBookTypeMap);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 往来账中分录ID(t_gl_voucherentry.fentryid)已删除的记录
     * @param orgId           核算主体ID
     * @return 查找到的往来账记录
     */
    public static DataSet queryNoVchEntryRecordByOrgId(Long orgId, Long bookTypeId){

        // The left join leaves fentryid null when no voucher entry matches both the voucher id and
        // the entry id.
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(ReciprocalDataRepairUtil.DBACCURRENTFIELD).append(" from t_gl_acccurrent acct ")
            .append("left join t_gl_voucherentry ve on acct.fvoucherid = ve.fid and acct.fvchentryid = ve.fentryid ")
            .append("where 1 = 1");
        // A null or 0 org or book type skips that filter, so those records are searched across all
        // orgs or book types.
        if (orgId != null && orgId != 0) {
            sb.append(" and acct.forgid = ").append(orgId);
        }
        if (bookTypeId != null && bookTypeId != 0) {
            sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
        }

        // Only records with a non-zero voucher, voucher entry and period are tested, so records
        // never linked to a voucher are not reported.
        sb.append(" and  acct.fvchentryid != 0 and acct.fperiodid != 0 and acct.fvoucherid != 0 and fentryid is null");

        return DB.queryDataSet("ReciprocalDataRepairUtil_queryNoVchEntryRecordByOrgId", DBRoute.of("gl"), sb.toString());

    }



    /**
     * 获取DataSet的域名称
     * @param ds DataSet对象
     * @return 域名称列表
     */
    public static List<String> getDataSetCols(DataSet ds) {
        // Names are returned in the dataset's field order.
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * 比较两个list内容是否一致
     * @param firstList  第一个List
     * @param secondList 第二个List
     * @return 内容相同：true 内容不同：false
     */
    public static boolean checkListDiffrent(List<String> firstList, List<String> secondList) {
        // Both lists are sorted in place by hash code, which changes the caller's lists, and then
        // their string forms are compared. The result is true when they match. Example: ["b","a"]
        // and ["a","b"] both become [a, b] and return true.
        firstList.sort(Comparator.comparing(String::hashCode));
        secondList.sort(Comparator.comparing(String::hashCode));

        return firstList.toString().equals(secondList.toString());
    }

    /**
     * 创建报表列
     * @param caption       标题
     * @param fieldKey      字段key
     * @param fieldType     字段类型
     * @param hyperLink     可超链接 true/false
     * @return 新建的报表列
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperLink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        // Amount columns are tied to the currency field so that values follow each row's currency.
        if ("amount".equals(fieldType)) {
            column.setCurrencyField(COLKEY_CUR);
        }
        column.setHyperlink(hyperLink);
        return column;
    }


    public static void doUnWriteOffByAcctIds(List<Long> writeOffedIds) {

        // Matches logs where any given id is either the buyer entry or the write-off entry.
        QFilter[] logFilters = new QFilter[] { new QFilter("buyerentry", "in", writeOffedIds).or(
                new QFilter("writeoffentry", "in", writeOffedIds)) };
        List<Long> reciLogIds = new ArrayList<>(16);
        try(DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_ReciprocalDataCheckAndRepairPlugin_querylog", "gl_reciprocal_log",
                "id", logFilters, null)) {
            for (Row row : logDataSet) {
                reciLogIds.add(row.getLong("id"));
            }
        }
        // ReciprocalUtils.doUnWriteOff is called only when at least one log id was found.
        if (!reciLogIds.isEmpty()) {
            ReciprocalUtils.doUnWriteOff(reciLogIds);
        }
    }

    public static void reciDataRepairLog(String checkType, Date now, String tableName, String logMessage, String status) {
        // Each call saves one new gl_reci_datarepair_log record with modeltype "1".
        final String ENTITY = "gl_reci_datarepair_log";
        DynamicObject reciDataRepairLog = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        reciDataRepairLog.set("checktype", checkType);
        reciDataRepairLog.set("backuptable", tableName);
        reciDataRepairLog.set("modeltype", "1");
        reciDataRepairLog.set("status", status);
        // An empty message is stored as "success".
        reciDataRepairLog.set("message", logMessage.isEmpty() ? "success" : logMessage);
        // The operator is the current request user, and the operation time is the caller's date.
        reciDataRepairLog.set("operateuser", RequestContext.get().getCurrUserId());
        reciDataRepairLog.set("operatetime", now);
        SaveServiceHelper.save(new DynamicObject[] { reciDataRepairLog });
    }


    /**
     * Column order: org and period, then the caller's columns, then currency, posted amount,
     * write-off amount, business number, description and record id. The field keys match the
     * DBACCURRENTFIELD aliases.
     */
    public static List<AbstractReportColumn> getAccurrentColums(List<AbstractReportColumn> columns) {

        List<AbstractReportColumn> customColumns = new ArrayList<>(8);
        ReportColumn column;

        LocaleString localeString0 = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common", new Object[0]));
        column = createColumn(localeString0, "org", "basedata", false);
        column.setEntityId("bos_org");
        column.setDisplayProp("name");
        customColumns.add(column);

        LocaleString localeString1 = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common", new Object[0]));
        column = createColumn(localeString1, "period", "basedata", false);
        column.setEntityId("bd_period");
        customColumns.add(column);

        customColumns.addAll(columns);

        LocaleString localeString2 = new LocaleString(ResManager.loadKDString("币种", "ReciprocalLogErrorUnit_2", "fi-gl-common", new Object[0]));
        column = createColumn(localeString2, "currency", "basedata", false);
        column.setEntityId("bd_currency");
        column.setDisplayProp("name");
        customColumns.add(column);

        LocaleString localeString3 = new LocaleString(ResManager.loadKDString("挂账金额", "ReciprocalDataRepairUtil_0", "fi-gl-common", new Object[0]));
        column = createColumn(localeString3, "amountfor", "amount", false);
        customColumns.add(column);

        LocaleString localeString4 = new LocaleString(ResManager.loadKDString("核销金额", "ReciprocalDataRepairUtil_1", "fi-gl-common", new Object[0]));
        column = createColumn(localeString4, "amountbalfor", "amount", false);
        customColumns.add(column);

        LocaleString localeString5 = new LocaleString(ResManager.loadKDString("业务编号", "ReciprocalDataRepairUtil_2", "fi-gl-common", new Object[0]));
        column = createColumn(localeString5, "biznum", "text", false);
        customColumns.add(column);

        LocaleString localeString6 = new LocaleString(ResManager.loadKDString("摘要", "NoAcccurrentUnit_7", "fi-gl-common", new Object[0]));
        column = createColumn(localeString6, "description", "text", false);
        column.setDisplayProp("number");
        customColumns.add(column);

        LocaleString localeString7 = new LocaleString(ResManager.loadKDString("往来账记录id","ReciprocalDataRepairUtil_3","fi-gl-common", new Object[0]));
        column = createColumn(localeString7, "id", "text", false);
        customColumns.add(column);

        return customColumns;
    }

}
