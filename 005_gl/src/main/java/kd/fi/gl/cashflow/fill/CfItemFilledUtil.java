package kd.fi.gl.cashflow.fill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.cashflow.FilterContext;

/**
 * Helpers shared by the designate forms and the cash-flow filling strategies: the fixed row texts,
 * account look-ups down to the leaves, the period check and the batch log.
 */
public class CfItemFilledUtil {

    /**
     * getLeafAccount reads fisleaf, fid and fmasterid from these columns, so any field a caller
     * asks for must be among them too.
     */
    private static final String ACCT_SELECT = "a.fid,a.fisleaf,a.fnumber,a.flevel,a.fmasterid";

    /**
     * Field name suffix; a row's account value is read as prefix + "account".
     */
    private static final String ACCT = "account";

    private CfItemFilledUtil() {
    }

    public static String getUncash() {
        return ResManager.loadKDString("非现金类", "MainDesignateEdit_1", "fi-gl-formplugin");
    }

    public static String getUnhandle() {
        return ResManager.loadKDString("未处理现金流量", "MainDesignateEdit_3", "fi-gl-formplugin");
    }

    /**
     * The filter as text for logs; each part is cut to 100 characters so large in-lists do not flood
     * the log.
     */
    public static String filterToString(QFilter qfilter) {
        if (qfilter == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(16);
        for (QFilter qf : qfilter.recombine()) {
            String qfs = qf.toString();
            // Example: a 250-character part keeps its first 100 characters; every part ends with
            // ';'.
            sb.append(qfs.length() > 100 ? qfs.substring(0, 100) : qfs).append(';');
        }
        return sb.toString();
    }

    /**
     * Unless the org allows changing the cash flow of past periods ("mdifyhiscfitem", off by
     * default), only periods from the book's current period on are included.
     */
    public static void checkParam(QFilter qFilter, FilterContext filterContext) {
        long orgId = filterContext.getOrgId();
        // Defaults to false, so an org that has not set the parameter is limited to the current
        // period onward.
        boolean modifyHisCf = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
        if (!modifyHisCf) {
            AccountBookInfo book = filterContext.getBook();
            qFilter.and(new QFilter("period", ">=", book.getCurPeriodId()));
        }
    }

    /**
     * Accounts (history versions included) with this number in the book's account table.
     */
    public static DataSet getDataSetByNumber(String acctNum, FilterContext filterContext) {
        SqlBuilder sql = new SqlBuilder();
        // The number is bound as a parameter, not written into the SQL text.
        sql.append(" and a.fnumber = ?", acctNum);
        return queryAccounts(filterContext, sql);
    }

    public static DataSet getDataSetByParentId(Set<Long> parentIds, FilterContext filterContext) {
        SqlBuilder sql = new SqlBuilder();
        // getLeafAccount calls this only with a non-empty set.
        sql.appendIn(" and a.fparentid ", new ArrayList<>(parentIds));
        return queryAccounts(filterContext, sql);
    }

    private static DataSet queryAccounts(FilterContext filterContext, SqlBuilder sql) {
        AccountBookInfo book = filterContext.getBook();
        return AccountUtils.queryHistoryAcct(book.getOrgId(), book.getAccountTableId(), filterContext.getStartDate(),
                filterContext.getEndDate(), ACCT_SELECT, sql);
    }

    /**
     * Walks down from the given accounts and adds the field of every leaf; non-leaf rows give both
     * their id and master id as parents for the next level.
     */
    public static void getLeafAccount(DataSet dyn, Set<String> result, String field, FilterContext filterContext) {
        Set<Long> parentIds = new HashSet<>();
        for (Row row : dyn) {
            // Boolean.TRUE.equals treats a null fisleaf as not a leaf, so such a row is walked
            // further down.
            if (Boolean.TRUE.equals(row.getBoolean("fisleaf"))) {
                // result is a set, so a leaf reached through both its id and its master id is
                // added only once.
                result.add(row.getString(field));
            } else {
                // Both ids are used, so children whose fparentid holds either one are found.
                parentIds.add(row.getLong("fmasterid"));
                parentIds.add(row.getLong("fid"));
            }
        }
        // One query per tree level; the walk stops at the first level that has no non-leaf rows.
        if (!parentIds.isEmpty()) {
            getLeafAccount(getDataSetByParentId(parentIds, filterContext), result, field, filterContext);
        }
    }

    /**
     * The leaf accounts under the account number, by the given field.
     */
    public static Set<String> getAcct(String acctNum, String field, FilterContext filterContext) {
        Set<String> result = new HashSet<>();
        getLeafAccount(getDataSetByNumber(acctNum, filterContext), result, field, filterContext);
        return result;
    }

    /**
     * Describes the row being designated by its account (or item) text.
     */
    public static String getOpDesc(IDataModel model, String prefix, int curIndex) {
        Object acct = model.getValue(prefix + ACCT, curIndex);
        // Empty text when the row has no value; otherwise its string form, trimmed.
        return acct == null ? "" : acct.toString().trim();
    }

    /**
     * Writes one operation log of the designation: the operation key, the row described and the
     * vouchers touched.
     */
    public static void addBatchLog(CfItemFilledContext filledCtx, String opKey, Map<String, Object> valueMap) {
        // A null valueMap counts as empty; a missing curDescribe is then logged as "null".
        Map<String, Object> values = valueMap == null ? new HashMap<>(0) : valueMap;
        Object curDescribe = values.get("curDescribe");
        int vchCount = filledCtx.getVoucherIds() == null ? 0 : filledCtx.getVoucherIds().size();
        String msg = filledCtx.getResult() == null ? "" : filledCtx.getResult().getMsg();
        OpLogAppInfo info = new OpLogAppInfo();
        info.setBizAppID(AppMetadataCache.getAppInfo("gl").getId());
        info.setBizObjID("gl_cashflowdesignate");
        info.setOpTime(TimeServiceHelper.now());
        info.setOpName(opKey, new MultiLangEnumBridge("批量指定现金流量", "CfItemFilledUtil_0", "fi-gl-common"));
        // %1$s is the row described, %2$s the voucher count and %3$s the result message. Example:
        // 12 vouchers put "12" in %2$s.
        info.setOpDesc(new MultiLangEnumBridge("%1$s，凭证数：%2$s，%3$s", "CfItemFilledUtil_1", "fi-gl-common"),
                new String[] {String.valueOf(curDescribe), String.valueOf(vchCount), String.valueOf(msg)});
        List<AppLogInfo> logs = new ArrayList<>(1);
        logs.add(info);
        // Written as a batch of a single entry.
        new OpLogHelper().addBatchOperateLog(logs);
    }
}
