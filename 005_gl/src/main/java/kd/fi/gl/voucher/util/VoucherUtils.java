/*
 * Static helpers for general-ledger vouchers: per-thread lookups of cash flow items, accounts, the
 * current user and voucher status; database reads of voucher state; and upkeep of reciprocal
 * (offset) records in gl_acccurrent. Reads of gl_acccurrent here run inside a ShardingHintContext
 * on org ids (plus booking dates in isReciprocal), opened and closed around each query or delete.
 * doWriteOffByBizNum chains getEntryAndOppRecordMap, getRecordAndOppRecordMap and
 * getOppRecordVchIds, then hands the merged voucher ids to ReciprocalUtils.doWriteOff.
 * voucherNumInfo must run before logChangeVchNO, since it fills the before and after numbers that
 * the log writes.
 */
package kd.fi.gl.voucher.util;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.enums.AccountBalanceLogOperationEnum;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

/**
 * 凭证工具类，提供对凭证常用的方法
 */
public class VoucherUtils
{
    private static final String ID = "id";
    /**
     * Select list for getReciRecord: the entry id becomes the map key and status becomes the
     * value.
     */
    private static final String ACCCURRENTFIELD = "voucherentry, status";
    private static final String VOUCHERENTRY = "voucherentry";
    private static final String VOUCHERID = "voucherid";
    /**
     * ThreadCache key for the account map that getAcct fills (account id to account object).
     */
    private static final String ACCTKEY = "acct-localcache-key";
    /**
     * ThreadCache key for the two-level map that getCFitem fills: org id to (cash flow item id to
     * item).
     */
    private static final String CFITEMKEY = "cfitem-localcache-key";
    public static final String DELIDS = "delId";
    public static final String UNMODIFYIDS = "unmodifyids";
    public static final String SUBMIT_RECIRSET = "submit_reciprocalrecord";

    /**
     * Voucher statuses counted as valid by the reclassification queries; getExistNumbers builds
     * the same two values in its own list.
     */
    private static final String[] BILL_STATUS = {"B", "C"};

    /**
     *
     * @Description 根据所属组织和现金流量项目id获取现金流量项目，按线程缓存
     * @param orgId 所属组织
     * @param cfItemId 现金流量项目id
     * @return
     */
    public static DynamicObject getCFitem(long orgId, long cfItemId)
    {
        // A zero id means no item, so it returns null without reading or creating the cache.
        if (cfItemId == 0)
            return null;
        // The cache holds every cash flow item visible to an org, loaded in one query the first
        // time that org is asked for in this thread.
        Map<Long, Map<Long, DynamicObject>> map = (Map<Long, Map<Long, DynamicObject>>)ThreadCache
            .get(CFITEMKEY);
        DynamicObject cfitem = null;
        if (map == null)// 为空
        {
            // First use in this thread: build the outer map, load this org's items, and register
            // the map in ThreadCache so later calls find it.
            map = new HashMap<>();
            Map<Long, DynamicObject> cfmap = getCFMap(orgId);
            cfitem = cfmap.get(cfItemId);
            map.put(orgId, cfmap);
            ThreadCache.put(CFITEMKEY, map);
        }
        else
        {
            // 检查本线程缓存中是否包含该组织信息
            if (map.get(orgId) == null)
            {
                Map<Long, DynamicObject> cfmap = getCFMap(orgId);
                // The outer map is already the object stored in ThreadCache, so adding the org
                // here is enough and no second put is needed.
                map.put(orgId, cfmap);
                cfitem = cfmap.get(cfItemId);
            }
            else
                cfitem = map.get(orgId).get(cfItemId);
        }
        return cfitem;
    }

    private static Map<Long, DynamicObject> getCFMap(long orgId)
    {
        // Base-data filter limits the load to cash flow items that this org may use.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter[] filters = {filter};
        DynamicObject[] cfs = BusinessDataServiceHelper.load("gl_cashflowitem",
            "id,enable,isleaf,notice,direction,isdealactivity,isassist,"
                + "assistentry.asstypeid,assistentry.isrequire,direction,isprefit,type",
            filters);
        Map<Long, DynamicObject> result = new HashMap<>(cfs.length);
        for (DynamicObject dyn : cfs)
        {
            // Keyed by primary key so getCFitem can look an item up by the cfItemId passed in.
            result.put(dyn.getLong(ID), dyn);
        }
        return result;
    }

    public static DynamicObject getAcct(long acctId)
    {
        Map<Long, DynamicObject> acctCache = (Map<Long, DynamicObject>)ThreadCache
            .get(ACCTKEY);
        // No account map yet in this thread: load the account, create the map with it and register
        // the map under ACCTKEY.
        if (acctCache == null)
        {
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId,
                "bd_accountview",
                "checkitementry.asstactitem,checkitementry.isrequire,currencyentry.currency");
            acctCache = new HashMap<>();
            acctCache.put(acctId, acct);
            ThreadCache.put(ACCTKEY, acctCache);
            return acct;
        }
        else if (acctCache.containsKey(acctId))
            return acctCache.get(acctId);
        else
        {
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId,
                "bd_accountview",
                "checkitementry.asstactitem,checkitementry.isrequire,currencyentry.currency");
            // A null load result is stored as well, and the containsKey branch then returns that
            // null without loading again.
            acctCache.put(acctId, acct);
            return acct;
        }
    }

    /**
     * 生成凭证的关系表gl_reverserelation
     * 
     * @param voucher a dynamic Object from gl_voucher
     */
    @Deprecated
    public static void addReverseRelation(DynamicObject voucher)
    {
        // Only checks whether any relation row already targets this voucher; if one exists nothing
        // is written, whatever its source.
        if (!QueryServiceHelper.exists("gl_reverserelation",
            new QFilter("targentity", "=", voucher.get(ID)).toArray()))
        {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("gl_reverserelation");
            DynamicObject re = new DynamicObject(dt);
            re.set("srcentity", voucher.getLong("sourcebill"));
            re.set("targentity", voucher.get(ID));
            // New relation rows start effective.
            re.set("iseffective", true);
            SaveServiceHelper.save(dt, new DynamicObject[] {re});

        }
    }

    /**
     * 删除凭证的关系表gl_reverserelation记录。该方法已弃用。
     * 
     * @param voucher = {id,sourcebill}
     */
    @Deprecated
    public static void deleteReverseRelation(DynamicObject voucher)
    {
        // Deletes only rows that match both the voucher as target and its sourcebill as source.
        QFilter f1 = new QFilter("targentity", "=", voucher.get(ID));
        QFilter f2 = new QFilter("srcentity", "=", voucher.getLong("sourcebill"));
        DeleteServiceHelper.delete("gl_reverserelation", new QFilter[] {f1, f2});
    }

    /**
     * 已弃用。
     * 
     * @param voucher
     * @param isCancel
     */
    @Deprecated
    public static void dealReverseRelation(DynamicObject voucher, boolean isCancel)
    {
        QFilter f1 = new QFilter("targentity", "=", voucher.get(ID));
        QFilter f2 = new QFilter("srcentity", "=", voucher.getLong("sourcebill"));
        // With isCancel true it looks for effective rows ("1") and switches them off; with false
        // it looks for ineffective rows ("0") and switches them on.
        QFilter f3 = new QFilter("iseffective", "=", isCancel ? "1" : "0");
        DynamicObject[] rs = BusinessDataServiceHelper.load("gl_reverserelation",
            "id,iseffective", new QFilter[] {f1, f2, f3}, null);
        if (rs.length > 0)
        {
            // Only the first matching row is switched, even when several match.
            DynamicObject o = rs[0];
            o.set("iseffective", isCancel ? "0" : "1");
            SaveServiceHelper.save(new DynamicObject[] {o});
        }
    }

    /**
     * <p>
     * <note>判断该分录是否是空白分录，即借方本位币金额、贷方本位币金额、数量都为零，且不录入会计科目</note>
     * </p>
     *
     * @param entry - 凭证分录
     * @return true - 会计科目为空，且借方本位币金额、贷方本位币金额、数量都为零
     */
    public static boolean isBlankLine(DynamicObject entry)
    {
        Object acct = entry.get("account");
        // Only an entry without an account can be blank; with an account set it is never blank,
        // whatever the amounts.
        if (acct == null)
        {
            BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
            BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
            BigDecimal quantity = entry.getBigDecimal("quantity");
            // signum compares against zero regardless of scale, so 0.00 counts as zero; e.g.
            // credit 0, debit 0, quantity 0 gives true, while quantity 1 gives false.
            if (creditLoc.signum() == 0 && debitLoc.signum() == 0 && quantity.signum() == 0)
                return true;
        }
        return false;
    }

    /**
     *
     * 已弃用。
     * 
     * 反向凭证生成后，正向凭证反写上反向标记
     * 
     * @param id
     */
    @Deprecated
    public static void updateReverseRelation(Object id, boolean hasreverse)
    {
        // Writes straight to t_gl_voucher through SQL on the gl route, storing the flag as "1" or
        // "0".
        DB.execute(DBRoute.of("gl"), "update t_gl_voucher set fhasreverse = ? where fid = ?",
            new Object[] {hasreverse ? "1" : "0", id});
    }

    /**
     *
     * 切换凭证关系表gl_voucherrelation中记录的生效状态
     * 
     * @param id 凭证id
     * @param period 期间
     * @param isCancel 是否为反审核
     */
    public static void dealVoucherRelation(Long id, Long period, boolean isCancel)
    {
        QFilter f1 = new QFilter("targentity", "=", id);
        QFilter f2 = new QFilter("period", "=", period);
        // isCancel true selects effective rows ("1") so they can be turned off; false selects
        // ineffective rows ("0") so they can be turned on.
        QFilter f3 = new QFilter("iseffective", "=", isCancel ? '1' : '0');
        DynamicObject[] ds = BusinessDataServiceHelper.load("gl_voucherrelation",
            "id,iseffective", new QFilter[] {f1, f2, f3});
        // Every matching row in the period is switched, unlike dealReverseRelation which touches
        // only the first.
        for (DynamicObject d : ds)
        {
            d.set("iseffective", isCancel ? 0 : 1);
        }
        // Save runs only when something matched; the type comes from the first loaded row.
        if (ds.length > 0)
            SaveServiceHelper.save(ds[0].getDynamicObjectType(), ds);
    }

    /**
     * 对比凭证期间和账簿当前期间，如果凭证期间早于账簿当前期间，则返回true
     * 
     * @param v 凭证
     * @return true: 凭证期间早于账簿当前期间
     */
    public static boolean isEarlierCurPeriod(DynamicObject v)
    {
        DynamicObject book = v.getDynamicObject("book");
        // The book's current period is read through the cache with only curperiod loaded.
        DynamicObject currPeriod =
            BusinessDataServiceHelper.loadSingleFromCache(book.getPkValue(), "gl_accountbook",
                "curperiod").getDynamicObject("curperiod");
        DynamicObject period = v.getDynamicObject("period");
        long currPeriodId = currPeriod.getLong(ID),
            periodId = period.getLong(ID);
        // Compares period primary keys as numbers, so the answer follows id order: voucher period
        // 100 against current 105 gives true, and equal ids give false.
        return periodId < currPeriodId;
    }

    /**
     * 返回单据编码服务接口
     * 
     * @return
     */
    public static ICodeRuleService getCodeRuleService()
    {
        ICodeRuleService codeRuleService =
            ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService;
    }

    /**
     * 将凭证号码和待转换的id一起传入，查询出同期间同号码的凭证是否存在
     *
     * @param nums 待查询的凭证号
     * @param ids 待查询的凭证id
     * @param key 条件id【组织-账簿类型-凭证类别-期间】
     * 
     * @return Set<String>
     */
    public static Set<String> getExistNumbers(List<String> nums, Set<Long> ids, String key)
    {
        // key must hold four numeric parts in the order org-booktype-vouchertype-period; e.g.
        // "1-2-3-4" filters org 1, book type 2, voucher type master 3, period 4. Fewer parts or a
        // non-number part throws.
        String[] keys = key.split("-");
        QFilter orgF = new QFilter("org", "=", Long.valueOf(keys[0]));
        QFilter booktypeF = new QFilter("booktype", "=", Long.valueOf(keys[1]));
        // Voucher type is matched on its masterid, so every version of the same type counts as one
        // category.
        QFilter vtF = new QFilter("vouchertype.masterid", "=", Long.valueOf(keys[2]));
        QFilter periodF = new QFilter("period", "=", Long.valueOf(keys[3]));
        List<String> list = new ArrayList<String>();
        list.add("B");
        list.add("C");
        // Only vouchers in status B or C take part in the duplicate check.
        QFilter stateF = new QFilter("billstatus", "in", list);

        // 传入凭证号时只查询这些凭证号
        if (null != nums)
        {
            // A null nums checks every number in the category and period; a non-null list narrows
            // the query to those numbers.
            stateF = stateF.and(new QFilter("billno", "in", nums));
        }
        Set<String> duplicateIdNumbers = new HashSet<>(8);
        try (DataSet sameNumberDS = QueryServiceHelper.queryDataSet(VoucherUtils.class.getName(), "gl_voucher",
            "id,billno", new QFilter[] {orgF, booktypeF, periodF, stateF, vtF}, null)) {
            while (sameNumberDS.hasNext())// 逐行比较
            {
                Row row = sameNumberDS.next();
                // The given ids are skipped so a voucher is not reported as clashing with its own
                // number; e.g. ids {10} and rows (10,"001"),(11,"002") return {"002"}.
                if (!CollectionUtils.isEmpty(ids)) // 检查所有id里是否包含这个凭证id，包含就不加入返回列表
                {
                    if (ids.contains(row.getLong("id")))
                        continue;

                    // 存入返回值
                    duplicateIdNumbers.add(row.getString("billno"));
                }
                else
                {
                    // 存入返回值
                    duplicateIdNumbers.add(row.getString("billno"));
                }
            }
        }
        return duplicateIdNumbers;
    }

    /**
     * 只查询数据库状态和billstatus
     * 
     * @param dataEntities
     * @return voucher id to bill status
     * @see #getVchInfoFromDB
     */
    public static Map<Long, String> getStatusFromDB(ExtendedDataEntity[] dataEntities)
    {
        Map<Long, String> statusMap = new HashMap<>(dataEntities.length);
        // Reuses getVchInfoFromDB, so the same ischeck and ispost refresh happens here too.
        Map<Long, Map<String, Object>> result = getVchInfoFromDB(dataEntities);
        result.entrySet().forEach(x -> statusMap.put(x.getKey(), (String)x.getValue().get("billstatus")));
        return statusMap;
    }

    /**
     * 
     * @param dataEntities
     * @return voucher id to billstatus, period
     */
    public static Map<Long, Map<String, Object>> getVchInfoFromDB(ExtendedDataEntity[] dataEntities)
    {
        // Only entities loaded from the database are queried; new ones are absent from the result.
        // Duplicate ids keep the first object.
        Map<Long, DynamicObject> voucherId2Dyn = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
            .filter(dyn -> dyn.getDataEntityState().getFromDatabase()).collect(Collectors.toMap(
                voucherDyn -> voucherDyn.getLong("id"), voucherDyn -> voucherDyn, (original, conflict) -> original));

        Map<Long, Map<String, Object>> statusMap = new HashMap<>(dataEntities.length);
        // With no database-backed entities no query runs and an empty map is returned.
        if (!voucherId2Dyn.isEmpty()) {
            QFilter fid = new QFilter("id", "in", voucherId2Dyn.keySet());
            try (DataSet ds = QueryServiceHelper.queryDataSet("VoucherUtils.getStatusFromDB", "gl_voucher",
                    String.join(",", "id", "billstatus", "ischeck", "ispost", "period"), new QFilter[] {fid}, null)) {
                for (Row row : ds) {
                    Long vchId = row.getLong("id");
                    Map<String, Object> map = statusMap.computeIfAbsent(vchId, k -> new HashMap<>());
                    map.put("billstatus", row.getString("billstatus"));
                    // Period is stored as a string of the period id.
                    map.put("period", row.getString("period"));
                    // The lookup cannot miss, since the query filtered on voucherId2Dyn's own
                    // keys.
                    DynamicObject vchDyn = voucherId2Dyn.get(vchId);
                    // update ischeck, ispost
                    if (vchDyn.containsProperty("ischeck")) {
                        // Side effect: the in-memory voucher gets the database ischeck and ispost
                        // values, dropping any unsaved change to those fields.
                        vchDyn.set("ischeck", row.getString("ischeck"));
                    }
                    if (vchDyn.containsProperty("ispost")) {
                        vchDyn.set("ispost", row.getBoolean("ispost"));
                    }
                }
            }
        }
        return statusMap;
    }

    /**
     * 比较两个日期是否相同，都为空时视为相同
     * 
     * @param date1
     * @param date2
     * @return
     */
    public static boolean isDateEqual(Date date1, Date date2)
    {
        // Two nulls are equal, one null is unequal, and two dates compare by their time value;
        // e.g. the same instant in two Date objects gives true.
        if (null == date1 && null == date2)
        { // 日期都是空
            return true;
        }
        else if (null == date1)
        { // 第一个日期是空
            return false;
        }
        else if (null == date2)
        { // 第二个日期是空
            return false;
        }
        // 日期都不是空
        if (date1.compareTo(date2) == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 获取凭证未对冲状态
     * 
     * @param voucherId
     * @param orgIds 凭证所在组织idSet
     * @return Map<Long,String>,key第一值为分录ID,value为未对冲状态
     */
    public static Map<Long, String> getReciRecord(List<Long> voucherId, Set<Long> orgIds)
    {
        // One gl_acccurrent row per entry is expected; if an entry has several, the last row read
        // wins.
        Map<Long, String> reciMap = new HashMap<>(16);
        QFilter fvchId = new QFilter(VOUCHERID, "in", voucherId);
        // Hint restricts the sharded t_gl_acccurrent lookup to the given orgs and is closed before
        // the map is returned.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition[] {new HintCondition("forgid", "in", orgIds)}).prepareShardingIndex()) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("VoucherUtils.getReciRecord", "gl_acccurrent",
                    ACCCURRENTFIELD, new QFilter[] {fvchId}, null)) {
                for (Row row : ds) {
                    reciMap.put(row.getLong(VOUCHERENTRY), row.getString("status"));
                }
            }
        }

        return reciMap;
    }

    /**
     *
     * @param vchDys 凭证动态对象
     */
    public static void deleteReciprocalRecord(DynamicObject[] vchDys)
    {
        List<Long> list = new ArrayList<>();
        for (DynamicObject vch : vchDys)
        {
            // Collects voucher ids, which serve both as the account query filter and the delete
            // filter.
            list.add(vch.getLong(ID));
        }

        // 收集对冲记录涉及的科目，放入线程缓存
        Set<Long> currentAccount = new HashSet<>(list.size());
        QFilter filter = new QFilter(VOUCHERID, "in", list);
        Set<Long> orgIds = new HashSet<>(vchDys.length);
        // Org ids come from the vouchers themselves and drive the sharding hint for both the query
        // and the delete.
        Arrays.stream(vchDys).forEach(vch -> orgIds.add(vch.getLong("org_id")));
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition[] {new HintCondition("forgid", "in", orgIds)}).prepareShardingIndex()) {
            // distinct removes repeated account master ids before they are gathered.
            try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(VoucherUtils.class.getName(), "gl_acccurrent", "account.masterid",
                    filter.toArray(), null)
                .distinct()) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    currentAccount.add(row.getLong("account.masterid"));
                }
            }
        }
        // The account set is put into ThreadCache only when records exist, so the key stays unset
        // when nothing is deleted.
        if (currentAccount.size() > 0)
            ThreadCache.put(ThreadCacheKey.buildAccAccountKey(), currentAccount);

        if (!list.isEmpty()) {
            // A new hint is opened because the one used for the query was closed at the end of its
            // try block.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                    new HintCondition[] {new HintCondition("forgid", "in", orgIds)}).prepareShardingIndex()) {
                QFilter fentryId = new QFilter(VOUCHERID, "in", list);
                DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] {fentryId});
            }
        }
    }

    /**
     * 通过传入的凭证id列表，返回存在有效对冲记录的凭证id
     * 
     * @param ids
     * @param orgIds
     * @param bookDates 记账日期
     * @return
     */
    public static Set<Long> isReciprocal(List<Long> ids, Set<Long> orgIds, Set<Date> bookDates)
    {
        Set<Long> idset = new HashSet<>();
        if (!ids.isEmpty())
        {
            QFilter fentryId = new QFilter(VOUCHERID, "in", ids);
            // Records whose status is "0" do not count as reciprocal.
            QFilter fstatus = new QFilter("status", "!=", "0");
            // Only records whose uneffectivedate equals BalanceTransferUtils.getEndDate() count,
            // which selects the currently effective version of each record.
            QFilter endDateF = new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate());

            // Hint narrows the sharded table by both org and booking date, so bookDates should
            // cover every voucher in ids.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                    new HintCondition[] {new HintCondition("forgid", "in", orgIds),
                        new HintCondition("fbookeddate", "in", bookDates)}).prepareShardingIndex()) {

                try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", VOUCHERID,
                        new QFilter[] {fentryId, fstatus, endDateF}, null)) {
                    for (Row row : ds) {
                        idset.add(row.getLong(VOUCHERID));
                    }
                }
            }
        }
        return idset;
    }

    /**
     * @param writeOffVchIds 凭证id
     */
    public static void doWriteOffByBizNum(Set<Long> writeOffVchIds, Set<Long> orgIds)
    {
        // Maps each saved entry with a business number record to that opposite record id, and
        // collects those opposite ids.
        Tuple<Map<Long, Long>, Set<Long>> entryOppRelations = getEntryAndOppRecordMap(writeOffVchIds);
        Map<Long, Long> vchEntryAndBizNumRecordMap = entryOppRelations.item1;
        Set<Long> oppRecordIds = entryOppRelations.item2;
        // No entry carries a business number record, so there is nothing to write off.
        if (vchEntryAndBizNumRecordMap.isEmpty()) {
            return;
        }
        // Links this save's own gl_acccurrent records to the opposite records, through the entry
        // id they share.
        Map<Long, Long> recordAndOppRecordMap = getRecordAndOppRecordMap(vchEntryAndBizNumRecordMap,
                writeOffVchIds, orgIds);
        Set<Long> oppWriteOffVchIds = getOppRecordVchIds(oppRecordIds);
        // If every opposite record is missing or has status "2", no write-off runs.
        if (oppWriteOffVchIds.isEmpty()) {
            return;
        }
        // 合并本次保存的凭证id以及需要新增冲销的凭证id
        Set<Long> vchIds = new HashSet<>(8);
        vchIds.addAll(writeOffVchIds);
        vchIds.addAll(oppWriteOffVchIds);
        // Both sides' vouchers go in together; e.g. saving voucher 1 whose entry points at a
        // record on voucher 2 calls doWriteOff with {1, 2} and the map from voucher 1's record to
        // voucher 2's record.
        ReciprocalUtils.doWriteOff(new ArrayList<Long>(vchIds), recordAndOppRecordMap);
    }

    /**
     * 查询所有与本次保存的数据中对冲的凭证id
     * @param oppRecordIds 与本次保存数据对冲的记录id
     * @return 需要新增冲销的凭证id
     */
    private static Set<Long> getOppRecordVchIds(Set<Long> oppRecordIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", oppRecordIds));
        // Records with status "2" are left out, so their vouchers are not added to the write-off.
        filters.add(new QFilter("status", "!=", "2"));
        Set<Long> oppWriteOffVchIds = new HashSet<>();


        try (DataSet dSet = QueryServiceHelper.queryDataSet("VoucherUtils.doWriteOffByBizNum",
                "gl_acccurrent",
                "voucherid",
                filters.toArray(new QFilter[0]), null
        )) {
            // 与本次保存的凭证直接对冲的凭证id
            for (Row row : dSet) {
                // Takes the voucher that owns each opposite record, which may be outside the
                // vouchers being saved.
                oppWriteOffVchIds.add(row.getLong("voucherid"));
            }
        }
        return oppWriteOffVchIds;
    }

    /**
     * 查询本次保存凭证的分录对应的对冲记录，并与对方对冲记录id对应
     *
     * @param vchEntryAndBizNumRecordMap 本次保存的凭证分录与对方对冲记录id
     * @return 所有产生的对冲冲销记录与对冲记录id map
     */
    private static Map<Long, Long> getRecordAndOppRecordMap(Map<Long, Long> vchEntryAndBizNumRecordMap,
                                                            Set<Long> writeOffVchIds, Set<Long> orgIds) {
        Map<Long, Long> recordAndOppRecordMap = new HashMap<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("voucherid", "in", writeOffVchIds));
        filters.add(new QFilter("voucherentry", "in", vchEntryAndBizNumRecordMap.keySet()));
        // Same status exclusion as getOppRecordVchIds, so both sides of the link use the same set
        // of records.
        filters.add(new QFilter("status", "!=", "2"));
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition[] {new HintCondition("forgid", "in", orgIds)}).prepareShardingIndex()) {
            try (DataSet dSet = QueryServiceHelper.queryDataSet("VoucherUtils.doWriteOffByBizNum",
                    "gl_acccurrent",
                    "id, voucherentry",
                    filters.toArray(new QFilter[0]), null
            )) {

                for (Row row : dSet) {
                    Long recordId = row.getLong("id");
                    Long vchEntryId = row.getLong("voucherentry");
                    // The entry id joins this record to its opposite; e.g. entry 7 with
                    // bizNumRecord 40 and record 55 on entry 7 gives 55 to 40.
                    Long oppRecordId = vchEntryAndBizNumRecordMap.get(vchEntryId);
                    if (oppRecordId != null) {
                        recordAndOppRecordMap.put(recordId, oppRecordId);
                    }
                }
            }
        }

        return recordAndOppRecordMap;
    }

    /**
     * 查询本次保存凭证中带有业务编号对冲记录的分录
     * @param writeOffVchIds 本次保存的凭证id
     *
     * @return 当前凭证的所有有业务编号的分录与对冲记录id的map
     * 以及其所有对冲的对象的记录id set
     */
    private static Tuple<Map<Long, Long>, Set<Long>> getEntryAndOppRecordMap(Set<Long> writeOffVchIds) {
        Map<Long, Long> vchEntryAndBizNumRecordMap = new HashMap<>(8);
        Set<Long> oppRecordIds = new HashSet<>(8);
        // An empty id set returns the two empty containers without opening a sharding hint.
        if (writeOffVchIds.size() == 0) {
            return Tuple.create(vchEntryAndBizNumRecordMap, oppRecordIds);
        }
        // Hint on t_gl_voucher's fid lets the plain SQL on t_gl_voucherentry find the shards of
        // these vouchers.
        try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
                new HintCondition[] {new HintCondition("fid", FilterType.in_range, writeOffVchIds)}
        ).prepareShardingIndex()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fentryid,fbiznumrecordid from t_gl_voucherentry where", new Object[0]);
            sqlBuilder.appendIn("fid", writeOffVchIds.toArray());
            // Entries whose fbiznumrecordid is zero have no business number record and are
            // excluded.
            sqlBuilder.append("and fbiznumrecordid <> 0", new Object[0]);

            try (DataSet ds = DB.queryDataSet("VoucherUtils.getEntryAndOppRecordMap", DBRoute.of("gl"), sqlBuilder)) {
                for (Row row : ds) {
                    // Columns are read by position: index 0 is fentryid and index 1 is
                    // fbiznumrecordid, matching the select list order.
                    long bizNumRecordId = row.getLong(1);
                    vchEntryAndBizNumRecordMap.put(row.getLong(0), bizNumRecordId);
                    oppRecordIds.add(bizNumRecordId);
                }
            }

        }
        return Tuple.create(vchEntryAndBizNumRecordMap, oppRecordIds);
    }

    /**
     * 更新总账中的凭证来源单据“凭证id”内的值
     */
    public static void updateVerifyLog(DynamicObject[] entities)
    {
        Map<String, List<Long>> offsetMap = new HashMap<>();
        // sourcetype=9的凭证需要清空源单上的凭证id
        for (DynamicObject vch : entities)
        {
            // Only vouchers of source type "9" are collected, grouped by their source bill type so
            // each type is loaded and saved once.
            if ("9".equals(vch.getString("sourcetype")))
            {
                Long sourceBillId = vch.getLong("sourcebill");
                String sourceBillType = vch.getString("sourcebilltype_id");
                List<Long> srcBillList = offsetMap.computeIfAbsent(sourceBillType, v->new ArrayList<>());
                srcBillList.add(sourceBillId);
            }
        }
        // One user id and one timestamp are taken before the loop, so every updated source bill
        // gets the same modifier and time.
        final long userId = ContextUtil.getUserId();
        final Date now = new Date();
        for (Map.Entry<String, List<Long>> offsetEntry: offsetMap.entrySet())
        {
            String sourceBillType = offsetEntry.getKey();
            List<Long> srcList = offsetEntry.getValue();
            QFilter idFilter = new QFilter(ID, "in", srcList);
            Map<Object, DynamicObject> srcBillMap = BusinessDataServiceHelper.loadFromCache(sourceBillType, "id,offsetvoucherid,modifier,modifytime", idFilter.toArray());
            for (Map.Entry<Object, DynamicObject> srcBillEntry: srcBillMap.entrySet())
            {
                DynamicObject srcBill = srcBillEntry.getValue();
                // Zeroing offsetvoucherid unlinks the source bill from the voucher.
                srcBill.set("offsetvoucherid", 0L);
                srcBill.set("modifier", userId);
                srcBill.set("modifytime", now);
            }
            // One save per source bill type; a type whose ids load nothing gets an empty save.
            SaveServiceHelper.save(srcBillMap.values().toArray(new DynamicObject[0]));
        }
    }

    public static Date getEndDate()
    {
        try
        {
            // A new formatter is built on each call rather than shared, since SimpleDateFormat
            // keeps mutable state.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return dt.parse("2999-12-31");
        }
        catch (ParseException e)
        {
            // The literal is well formed, so the catch only satisfies the checked ParseException
            // and reports it as a business exception.
            throw new KDBizException(ResManager.loadKDString("日期解析异常。",
                "VoucherUtils_0", "fi-gl-common", new Object[0]));
        }
    }

    public static void fillUser(DynamicObject voucherDyn, OperateOption option) {
        // A creator is filled from the current user only when the voucher has none.
        if (voucherDyn.get("creator") == null) {
            voucherDyn.set("creator", loadCurUser(voucherDyn));
        }
        // With the sysvoucher option the submitter is left as it is.
        if (option.containsVariable("sysvoucher")) {
            return;
        }
        boolean isNewRecord = !voucherDyn.getDataEntityState().getFromDatabase();
        boolean isImportedVoucher = "8".equals(voucherDyn.getString("sourcetype"));
        // E.g. a new voucher with sourcetype "8" gets submitter equal to creator; an existing "8"
        // voucher without isdap gets the current user.
        if ((isNewRecord && isImportedVoucher)
            || option.containsVariable("isdap")) {
            // 新增的导入凭证或带isdap变量时，将凭证上的提交人赋值为创建者
            voucherDyn.set("submitter", voucherDyn.getDynamicObject("creator"));
            return;
        }
        voucherDyn.set("submitter", loadCurUser(voucherDyn));
    }

    private static DynamicObject loadCurUser(DynamicObject voucherDyn) {
        // Cached under "curUserDyn", so the user is loaded once per thread; the object type is
        // taken from the voucher's creator property.
        return (DynamicObject) ThreadCache.get("curUserDyn", () -> {
            DynamicObjectType userDT = GLUtil.getDTByPropName(voucherDyn, "creator");
            return BusinessDataServiceHelper.loadSingleFromCache(ContextUtil.getUserId(), userDT);
        });
    }

    public static String getEntryDc(DynamicObject voucherEntryRow) {
        // Debit wins when its original or local amount is non-zero; e.g. debitori 0, debitlocal
        // 100 gives "1".
        boolean debitNonZero = voucherEntryRow.getBigDecimal("debitori").signum() != 0
                || voucherEntryRow.getBigDecimal("debitlocal").signum() != 0;
        if (debitNonZero) {
            return "1";
        }
        // 借本位币、借原币都为0则按照贷方的方向来过
        boolean creditNonZero = voucherEntryRow.getBigDecimal("creditori").signum() != 0
                || voucherEntryRow.getBigDecimal("creditlocal").signum() != 0;
        // Reached only when both debit amounts are zero; e.g. creditori 50 gives "-1".
        if (creditNonZero) {
            return "-1";
        }
        // 到这里说明借贷本位币、原币都是0，使用原始的分录方向
        String originalDC = voucherEntryRow.getString("entrydc");
        if (StringUtils.isBlank(originalDC)) {
            // All four amounts are zero and no direction is stored, so the entry defaults to
            // credit "-1".
            return "-1";
        }
        return originalDC;
    }

    public static Set<Long> hasSubmittedVchId(List<Long> ids){
        // 保存已提交凭证id
        Set<Long> result = new HashSet<>(10);
        // 删除凭证id
        Set<Long> deleteVoucherIds= new HashSet<>(10);
        // 凭证日志行数合计
        Map<Long, Long> counts = new HashMap<>(10);

        // 从余额变动日志表过滤出已提交凭证id
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("VoucherUtils.hasSubmittedVchId", "gl_balance_log",
            String.join(",", "voucherid", "operation", "count"),
            new QFilter[] {new QFilter("voucherid", "in", ids)}, null)) {
            // A voucher counts as submitted while its entries' counts do not net to zero (an
            // unsubmit's reversing entries take back what its submit added). A voucher with any
            // delete entry in the balance log is dropped from the result, even if it has submit
            // entries too.
            dataSet.forEach(row -> {
                 Long voucherId = row.getLong(0);
                 result.add(voucherId);
                 // Counts are summed per voucher across all its log rows, whatever the operation.
                 counts.merge(voucherId, row.getLong(2), Long::sum);
                 if(AccountBalanceLogOperationEnum.isDelete(row.getString(1))){
                     deleteVoucherIds.add(voucherId);
                 }
            });
        }

        result.removeAll(deleteVoucherIds);
        // Every id in result got a merge, so the lookup is not null; e.g. a submit row of 3 and an
        // unsubmit row of -3 sum to 0 and the voucher is dropped, while 3 alone keeps it.
        result.removeIf(voucherId -> counts.get(voucherId) == 0L);
        return result;
    }

    public static Set<Long> getAccountIdSetByVoucherIds(Collection<Long> voucherIds) {
        if (CollectionUtils.isEmpty(voucherIds)) {
            // Returns an immutable empty set without querying; callers should not add to it.
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(32);
        // Reads account ids straight from the entry table, with distinct, on the fi route.
        SqlBuilder sqlBuilder = new SqlBuilder().append(
            "select distinct faccountid from t_gl_voucherentry where ", new Object[0])
            .appendIn("fid", voucherIds.toArray());
        // Primary key hint built from the voucher ids directs the query to the right shards of the
        // voucher tables.
        try (ShardingHintContext pkHint = VoucherHintBuilder
            .buildPKHint(BDUtil.extractToSet(voucherIds, Long.class::cast))) {
            try (DataSet dataSet = DB.queryDataSet("getAllAccIds", DBRoute.of("fi"),
                sqlBuilder)) {
                while (dataSet.hasNext()) {
                    result.add(dataSet.next().getLong("faccountid"));
                }
            }
        }
        return result;
    }

    public static Map<Long, List<DynamicObject>> groupVoucherDynsByOrg(DynamicObject[] voucherDyns) {
        if (ArrayUtils.isEmpty(voucherDyns)) {
            return Collections.emptyMap();
        }
        // The org_id property is taken from the first voucher's type and reused for all, so every
        // voucher should share that type.
        DynamicProperty orgIdProp = voucherDyns[0].getDynamicObjectType().getProperty("org_id");
        // Groups by org id into lists that keep input order; e.g. vouchers in orgs 1,2,1 give
        // {1:[v1,v3], 2:[v2]}.
        return Arrays.stream(voucherDyns).collect(Collectors.groupingBy(v -> (Long)orgIdProp.getValueFast(v)));
    }

    /**
     * 获取凭证状态缓存map
     *
     * @param vchs
     *            凭证动态对象
     * @return 凭证状态map
     */
    public static Map<Long, Map<String, Object>> getVoucherStatus(final DynamicObject[] vchs) {
        // The result is stored under the fixed key "voucherStatus", not keyed by the vouchers
        // passed, so a later call in the same thread that finds the entry gets the earlier map.
        return (Map<Long, Map<String, Object>>)ThreadCache.get("voucherStatus", () -> {
            DynamicObjectCollection collection = QueryServiceHelper.query("gl_voucher",
                "id,billstatus,period",
                new QFilter[] {new QFilter("id", "in",
                    Arrays.asList(vchs).stream().map(e -> e.getPkValue()).collect(Collectors.toList()))});
            Map<Long, Map<String, Object>> info = new HashMap<>();
            collection.forEach(x -> {
                Map<String, Object> map = info.computeIfAbsent(x.getLong(ID), v -> new HashMap<>());
                map.put("billstatus", x.getString("billstatus"));
                // Period is kept as a string, matching the maps from getVchInfoFromDB.
                map.put("period", x.getString("period"));
            });
            return info;
        });
    }

    public static Set<Object> getEntryOidSet(DynamicObject vchDyn, DynamicObjectType vchDynType) {
        // The primary key snapshot lists the row ids the object held when loaded, so the set shows
        // which entry ids existed in the database.
        PkSnapshotSet vchSnapshot = vchDynType.getPkSnapshot(vchDyn);
        if (vchSnapshot != null && vchSnapshot.Snapshots != null) {
            return vchSnapshot.Snapshots.stream()
                .filter(pkSnapshot -> pkSnapshot.TableName.equalsIgnoreCase("t_gl_voucherentry")
                    && pkSnapshot.Oids != null)
                .flatMap(pkSnapshot -> Arrays.stream(pkSnapshot.Oids))
                .collect(Collectors.toSet());
        }
        // New objects without a snapshot give an empty immutable set.
        return Collections.emptySet();
    }

    public static void clearCashFlowRow(DynamicObject entryRow) {
        // Clears the main cash flow item, amount and assist group, and the supplementary item and
        // amount; amounts become zero rather than null.
        entryRow.set("maincfitem", null);
        entryRow.set("maincfamount", BigDecimal.ZERO);
        entryRow.set("maincfassgrp", null);

        entryRow.set("suppcfitem", null);
        entryRow.set("suppcfamount", BigDecimal.ZERO);
    }

    public static void voucherNumInfo(DynamicObject[] dataEntities,Map<Long, kd.fi.gl.common.Tuple<String, String>> vchIdAndNOMap)
    {

        for ( DynamicObject dataEntity : dataEntities)
        {
            // Only vouchers loaded from the database with a changed billno are tracked; item2
            // takes the new number from memory.
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            List<IDataEntityProperty> iDataEntityProperties = dataEntity.getDataEntityState().GetDirtyProperties();
            boolean billNoMatch = iDataEntityProperties.stream().anyMatch(x -> "billno".equals(x.getName()));
            if (fromDatabase && billNoMatch) {
                kd.fi.gl.common.Tuple<String, String> beforeToAfterTuple = new kd.fi.gl.common.Tuple<>();
                beforeToAfterTuple.item2 = dataEntity.getString("billno");
                vchIdAndNOMap.put(dataEntity.getLong("id"), beforeToAfterTuple);
            }
        }
        // The stored billno is read back from the database into item1 as the number before the
        // change.
        if(!vchIdAndNOMap.isEmpty()){
            String selectFields = "id, billno";
            try (DataSet vchNODt = GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(vchIdAndNOMap.keySet(), null, selectFields, null)) {
                for (Row row : vchNODt)
                {
                    Long vchId = row.getLong("id");
                    String billno = row.getString("billno");
                    kd.fi.gl.common.Tuple<String,String> beforeToAfterTuple = vchIdAndNOMap.get(vchId);
                    // Guards against ids not in the map; an entry with no database row keeps item1
                    // null.
                    if(beforeToAfterTuple!=null) {
                        beforeToAfterTuple.item1=billno;
                    }
                }
            }
        }

    }

    /**
     * 获取本期之前的 【发生了重分类业务】 的凭证
     * 需要在过滤器中添加 entries.account in accountids. 防止S-Sharding
     *
     * @param orgId 核算组织id
     * @param bookTypeId 账簿类型id
     * @param accountIdSet 账户Id
     * @param periodId 期间id
     * @param queryFields 查询字段
     * @param filters 过滤器
     * @param flexValueMap 过滤Gl_Voucher维度信息
     * @param isIncludeCurPeriod 是否包含本期
     * @return DataSet
     */
    public static DataSet getPrePeriodReClassVchByOrm(long orgId, long bookTypeId, Set<Long> accountIdSet,
                                                       long periodId, String queryFields,
                                                       List<QFilter> filters, Map<String, Set<Object>> flexValueMap,
                                                       boolean isIncludeCurPeriod) {

        // Builds a per-call ORM whose gl_voucher type includes the flex dimension fields, joined
        // by forced inner join.
        ORM orm = ORM.create();
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", flexValueMap, OrmJoinType.FORCE_INNER, true);
        orm.setDataEntityType("gl_voucher", flexDynamicOrmVO.getMainEntityType());
        // Extra select fields are added only when flex values were given; otherwise queryFields is
        // used as passed.
        if (!flexValueMap.isEmpty()) {
            queryFields = queryFields + ", " + Joiner.on(",").join(flexDynamicOrmVO.getSelectFields());
        }

        List<QFilter> filterList = new ArrayList<>(8);
        if (kd.bos.util.CollectionUtils.isNotEmpty(filters)) {
            filterList.addAll(filters);
        }
        filterList.add(new QFilter("org", "=", orgId));
        // The org, account and period filters are applied on both the header and the entries, so
        // only entries of this org and these accounts match.
        filterList.add(new QFilter("entries.eorg", "=", orgId));
        filterList.add(new QFilter("booktype", "=", bookTypeId));
        filterList.add(new QFilter("entries.account", "in", accountIdSet));

        // E.g. periodId 5 with isIncludeCurPeriod false keeps periods below 5; with true, period 5
        // is also kept.
        if (isIncludeCurPeriod) {
            filterList.add(new QFilter("period", "<=", periodId));
            filterList.add(new QFilter("entries.eperiod", "<=", periodId));
        } else {
            filterList.add(new QFilter("period", "<", periodId));
            filterList.add(new QFilter("entries.eperiod", "<", periodId));
        }

        // Source type "e" selects the reclassification vouchers.
        filterList.add(new QFilter("sourcetype", "=", "e"));
        filterList.add(new QFilter("billstatus", "in", BILL_STATUS));
        filterList.addAll(flexDynamicOrmVO.getFilters());

        // The DataSet is returned open; the caller must close it.
        return orm.queryDataSet(VoucherUtils.class.getName() + "/", "gl_voucher", queryFields, filterList.toArray(new QFilter[0]));
    }

    public static DataSet getPrePeriodReClassVchByOrm(long orgId, long bookTypeId, Set<Long> accountIdSet,
            long periodId, String queryFields,
            List<QFilter> filters, FlexDynamicOrmVO flexDynamicOrmVO,
            boolean isIncludeCurPeriod) {

        // Same query as the other overload, but with a flex VO built by the caller; select fields
        // are appended only when the VO has any.
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", flexDynamicOrmVO.getMainEntityType());
        if (!flexDynamicOrmVO.getSelectFields().isEmpty()) {
            queryFields = queryFields + ", " + Joiner.on(",").join(flexDynamicOrmVO.getSelectFields());
        }

        List<QFilter> filterList = new ArrayList<>(8);
        if (kd.bos.util.CollectionUtils.isNotEmpty(filters)) {
            filterList.addAll(filters);
        }
        filterList.add(new QFilter("org", "=", orgId));
        filterList.add(new QFilter("entries.eorg", "=", orgId));
        filterList.add(new QFilter("booktype", "=", bookTypeId));
        filterList.add(new QFilter("entries.account", "in", accountIdSet));

        if (isIncludeCurPeriod) {
            filterList.add(new QFilter("period", "<=", periodId));
            filterList.add(new QFilter("entries.eperiod", "<=", periodId));
        } else {
            filterList.add(new QFilter("period", "<", periodId));
            filterList.add(new QFilter("entries.eperiod", "<", periodId));
        }

        filterList.add(new QFilter("sourcetype", "=", "e"));
        filterList.add(new QFilter("billstatus", "in", BILL_STATUS));
        filterList.addAll(flexDynamicOrmVO.getFilters());

        return orm.queryDataSet(VoucherUtils.class.getName() + "/", "gl_voucher", queryFields, filterList.toArray(new QFilter[0]));
    }

    public static void logChangeVchNO(Map<Long, kd.fi.gl.common.Tuple<String, String>> vchIdAndNOMap) {
        // An empty map writes no log.
        if (!vchIdAndNOMap.isEmpty()) {
            List<AppLogInfo> appLogInfos = new ArrayList<>(8);
            for (Map.Entry<Long, kd.fi.gl.common.Tuple<String, String>> entry : vchIdAndNOMap.entrySet()) {
                kd.fi.gl.common.Tuple<String, String> beforeToAfterTuple = entry.getValue();
                String appId = AppMetadataCache.getAppInfo("gl").getId();
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("凭证号变更", "VoucherUtils_1", "fi-gl-common");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("变更前凭证号：%1$s。", "VoucherUtils_2",
                        "fi-gl-common");
                OpLogAppInfo info = new OpLogAppInfo();
                info.setBizAppID(appId);
                info.setBizObjID("gl_voucher");
                info.setOpTime(TimeServiceHelper.now());
                // item2 is the new voucher number and item1, from voucherNumInfo, is the old one
                // placed in the description.
                info.setModifyBillNo(beforeToAfterTuple.item2);
                info.setOpName("voucherNOChange", opNameBridge);
                info.setOpDesc(opDescBridge, new String[] {beforeToAfterTuple.item1});
                appLogInfos.add(info);
            }
            // 批量写操作日志
            OpLogHelper opLogHelper = new OpLogHelper();
            // All entries are written in one batch call after the loop.
            opLogHelper.addBatchOperateLog(appLogInfos);
        }
    }
}
