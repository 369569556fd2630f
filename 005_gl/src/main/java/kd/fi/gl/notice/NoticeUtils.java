/*
 * Provides static helpers for generating and maintaining notices raised from general-ledger
 * vouchers. The first group maps assist group ids to receiving organizations that own an enabled
 * main account book, paired with that book's start-period begin date; getReceiveOrgByAssgrpId then
 * picks a counterparty org from that map. The second group loads, saves, checks and deletes notice
 * records and reads check logs. The third decides which vouchers should produce notices, using the
 * per-org "timetosend" parameter, source types and extension-plugin filters. It also lists voucher
 * numbers whose qualifying entries have no gl_acnotice row yet.
 */
package kd.fi.gl.notice;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.NoticeData;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.sdk.fi.gl.extpoint.notice.INoticeVoucherIdsProvider;
import kd.sdk.fi.gl.extpoint.notice.INoticeVoucherSourceType;

public class NoticeUtils {


    private static final Log log = LogFactory.getLog(NoticeUtils.class.getName());
    /**
     * Column names of gl_assist_bd rows: hg holds the assist group id that rows are matched and
     * grouped by, asstype the flex field key, and assval the value id; internal_company is read
     * from the value's own source entity.
     */
    private static final String HG = "hg";
    private static final String ASSVAL = "assval";
    private static final String ASSTYPE = "asstype";
    private static final String GL_ASSIST_BD = "gl_assist_bd";
    private static final String INTERNAL_COMPANY = "internal_company";

    /**
     * Only static members, so instances are never created.
     */
    private NoticeUtils() {
    }

    /**
     * Returns main-book vouchers among the given ids whose sourcetype is not "c", ordered by id;
     * the caller owns the returned DataSet and must close it.
     */
    public static DataSet getMainBookVoucherDataSet(List<Long> voucherIds, String selectFields) {
        QFilter mainBookFilter = new QFilter("booktype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue());
        QFilter idFilter = new QFilter("id", "in", voucherIds);
        QFilter notBalanceCarryOver = new QFilter("sourcetype", "!=", "c");
        return QueryServiceHelper.queryDataSet(NoticeUtils.class.getName() + ".getMainBookVoucherDataSet", "gl_voucher", selectFields, new QFilter[]{mainBookFilter, idFilter, notBalanceCarryOver}, "id");
    }

    /**
     * Result shape is entity number -> assist group id -> org id -> main book begin date. It needs
     * three queries in order: assist values, value-to-org translation per entity, then main-book
     * lookup. Empty ids or no matching flex fields give an immutable empty map without querying
     * further.
     */
    public static Map<String, Map<Long, Map<Long, Date>>> batchGetOrgByAssgrp(List<Long> assistIds) {
        if (assistIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> noticeSendFlexFields = getNoticeSendFlexFields();
        if (noticeSendFlexFields.isEmpty()) {
            return Collections.emptyMap();
        }
        // Sized by the number of configured entities, since the outer map has at most one key per
        // entity.
        Map<String, Map<Long, List<Long>>> entity2assistId2assistValues = new HashMap<>(NoticeData.getAcEntity().size());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ASSTYPE, "in", noticeSendFlexFields.keySet());
        qfBuilder.add(HG, "in", assistIds);
        try (DataSet assistValueSet = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), GL_ASSIST_BD, String.join(",", HG, ASSTYPE, ASSVAL), qfBuilder.toArray(), HG)) {
            assistValueSet.forEach(row -> {
                // The query filters asstype to the keys of noticeSendFlexFields, so every row's
                // type resolves to a source entity.
                String entity = noticeSendFlexFields.get(row.getString(ASSTYPE));
                entity2assistId2assistValues.compute(entity, (entityKey, assistId2assistValues) -> {
                    if (null == assistId2assistValues) {
                        assistId2assistValues = new HashMap<>(16);
                    }
                    // One assist group can hold several values; rows (hg 10, assval 7) and (hg 10,
                    // assval 9) of one entity build 10 -> [7, 9].
                    assistId2assistValues.compute(row.getLong(HG), (assistIdKey, assistValues) -> {
                        if (null == assistValues) {
                            assistValues = new ArrayList<>(10);
                        }
                        assistValues.add(row.getLong(ASSVAL));
                        return assistValues;
                    });
                    return assistId2assistValues;
                });
            });
            Map<String, Map<Long, List<Long>>> entity2assistId2orgs = new HashMap<>(NoticeData.getAcEntity().size());
            entity2assistId2assistValues.forEach((entity, assistId2assistValues) -> {
                // Values from bos_org are already org ids; values of any other entity are
                // translated through that entity's internal_company field.
                if (!"bos_org".equals(entity)) {
                    assistId2assistValues = castAssistValueToOrg(entity, assistId2assistValues);
                }
                // Groups whose values map to no org were dropped by castAssistValueToOrg, so an
                // entity can end up empty and is then left out.
                if (!assistId2assistValues.isEmpty()) {
                    entity2assistId2orgs.put(entity, assistId2assistValues);
                }
            });
            if (entity2assistId2orgs.isEmpty()) {
                return Collections.emptyMap();
            }
            return getMainBookOrgs(entity2assistId2orgs);
        }
    }

    /**
     * Loads internal_company for all values of one entity in a single query and rewrites each
     * group's value list into org ids. Values whose internal_company is null or 0 are dropped,
     * e.g. 10 -> [7, 9] with 7 -> 100 and 9 -> 0 becomes 10 -> [100]; a group left with no org is
     * omitted.
     */
    private static Map<Long, List<Long>> castAssistValueToOrg(String entityName, Map<Long, List<Long>> assistId2assistValues) {
        if (assistId2assistValues.isEmpty()) {
            return assistId2assistValues;
        }
        List<Long> allAssistValues = assistId2assistValues.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", allAssistValues);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), entityName, String.join(",", "id", INTERNAL_COMPANY), qfBuilder.toArray(), "id")) {
            Map<Long, Long> assistValue2org = new HashMap<>(allAssistValues.size());
            for (Row row : dataSet) {
                Long org = row.getLong(INTERNAL_COMPANY);
                if (null != org && org.longValue() != 0L) {
                    assistValue2org.put(row.getLong("id"), org);
                }
            }
            if (assistValue2org.isEmpty()) {
                // Returns an immutable empty map; the caller only tests it with isEmpty.
                return Collections.emptyMap();
            }
            Map<Long, List<Long>> assistId2orgs = new HashMap<>(assistId2assistValues.size());
            for (Map.Entry<Long, List<Long>> entry : assistId2assistValues.entrySet()) {
                List<Long> assistValues = entry.getValue();
                List<Long> orgs = assistValues.stream().map(assistValue2org::get).filter(Objects::nonNull).collect(Collectors.toList());
                if (!orgs.isEmpty()) {
                    assistId2orgs.put(entry.getKey(), orgs);
                }
            }
            return assistId2orgs;
        }
    }

    /**
     * Dotted path to the begin date of the book's start period, used both in the select list and
     * as the row column name.
     */
    private static final String BOOK_BEGINDATE = String.join(".", "startperiod", "begindate");

    /**
     * Keeps only orgs that own an enabled main book marked as a business unit and attaches that
     * book's start-period begin date. For example 10 -> [100, 200] where only 100 has such a book
     * becomes 10 -> {100: begin date}; groups and entities left empty are dropped.
     */
    private static Map<String, Map<Long, Map<Long, Date>>> getMainBookOrgs(Map<String, Map<Long, List<Long>>> entity2assistId2orgs) {
        List<Long> allOrgIds = new ArrayList<>(10);
        for (Map<Long, List<Long>> assistId2orgs : entity2assistId2orgs.values()) {
            for (List<Long> orgs : assistId2orgs.values()) {
                allOrgIds.addAll(orgs);
            }
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "in", allOrgIds);
        qfBuilder.add("isbizunit", "=", Boolean.TRUE);
        qfBuilder.add("enable", "=", Boolean.TRUE);
        qfBuilder.add("bookstype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue());
        Map<Long, Date> allOrg2date = new HashMap<>(allOrgIds.size());
        try (DataSet accountBookSet = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), "gl_accountbook", String.join(",", "org", NoticeUtils.BOOK_BEGINDATE), qfBuilder.toArray(), null)) {
            // The list is reused to hold only org ids returned by the book query, which the
            // retainAll below intersects with.
            allOrgIds.clear();
            for (Row row : accountBookSet) {
                Long orgId = row.getLong("org");
                // Rows with a non-positive org id are skipped.
                if (orgId > 0) {
                    allOrgIds.add(orgId);
                    allOrg2date.put(orgId, row.getDate(NoticeUtils.BOOK_BEGINDATE));
                }
            }
        }
        Map<String, Map<Long, Map<Long, Date>>> entity2assistId2org2date = new HashMap<>(entity2assistId2orgs.size());
        for (Map.Entry<String, Map<Long, List<Long>>> element : entity2assistId2orgs.entrySet()) {
            Map<Long, List<Long>> assistId2orgs = element.getValue();
            Map<Long, Map<Long, Date>> assistId2org2date = new HashMap<>(assistId2orgs.size());
            for (Map.Entry<Long, List<Long>> entry : assistId2orgs.entrySet()) {
                List<Long> orgs = entry.getValue();
                // retainAll changes the caller's lists in place, so the input map from
                // batchGetOrgByAssgrp is modified as well.
                orgs.retainAll(allOrgIds);
                if (!orgs.isEmpty()) {
                    Map<Long, Date> org2date = new HashMap<>(orgs.size());
                    // An org listed twice in a group collapses into one map key.
                    for (long org : orgs) {
                        org2date.put(org, allOrg2date.get(org));
                    }
                    assistId2org2date.put(entry.getKey(), org2date);
                }
            }
            if (!assistId2org2date.isEmpty()) {
                entity2assistId2org2date.put(element.getKey(), assistId2org2date);
            }
        }
        return entity2assistId2org2date;
    }

    /**
     * Maps each flex field to the entity number of its value source, limited to assist types whose
     * source is one of NoticeData.getAcEntity() and whose valuetype is "1". Collectors.toMap
     * throws IllegalStateException if two rows share a flex field.
     */
    private static Map<String, String> getNoticeSendFlexFields() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("valuesource.number", "in", NoticeData.getAcEntity());
        qfBuilder.add("valuetype", "=", "1");
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bd_asstacttype", String.join(",", "flexfield", "valuesource.number"), qfBuilder.toArray());
        return dimensions.stream().collect(Collectors.toMap(x -> x.getString("flexfield"), x -> x.getString("valuesource.number")));
    }

    /**
     * Loads notices of the given vouchers and groups them by voucher entry id. A noticetype of "1"
     * fills the send slot, any other value the receive slot. If two notices of the same kind share
     * an entry, the one handled later replaces the other.
     */
    public static Map<Long, NoticeTuple> batchGetNoticesByVoucherIds(String noticeEntity, List<Long> voucherIds) {
        QFilter voucherIdFilter = new QFilter("voucher", "in", voucherIds);
        Map<Object, DynamicObject> noticeDyns = BusinessDataServiceHelper.loadFromCache(noticeEntity, voucherIdFilter.toArray());
        Map<Long, NoticeTuple> result = new HashMap<>(noticeDyns.size());
        noticeDyns.values().forEach(x -> {
            Long key = x.getLong("voucherentry");
            result.compute(key, (k, v) -> {
                if (v == null) {
                    v = new NoticeTuple();
                }
                if ("1".equals(x.getString("noticetype"))) {
                    v.setSendNotice(x);
                } else {
                    v.setReceiveNotice(x);
                }
                return v;
            });
        });
        return result;
    }

    /**
     * Tries each configured entity type in the order NoticeData.getAcEntity() returns them and
     * stops at the first type that yields an org; returns null when none does.
     */
    public static Long getReceiveOrgByAssgrpId(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Long assgrpId, Long sendOrgId, Date bookedDate) {
        Long receiveOrg = null;
        for (String type : NoticeData.getAcEntity()) {
            receiveOrg = getReceiveOrgByAssgrpIdAndEntityType(receiveOrgs, assgrpId, sendOrgId, type, bookedDate);
            if (receiveOrg != null) {
                return receiveOrg;
            }
        }
        return receiveOrg;
    }

    /**
     * Same lookup restricted to one entity type; a null type gives null before any map access.
     */
    public static Long getReceiveOrgByAssgrpIdWithGivenType(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Long assgrpId, Long sendOrgId, Date bookedDate, String type) {
        if (type == null) {
            return null;
        }
        return getReceiveOrgByAssgrpIdAndEntityType(receiveOrgs, assgrpId, sendOrgId, type, bookedDate);
    }

    /**
     * For each account, reads its check-item entries ordered by seq and keeps the first whose
     * value source is in NoticeData.getAcEntity(). For example, seq 1 with another source, seq 2
     * with flexfield f2 and seq 3 with f3 gives f2. Accounts with no such entry are absent from
     * the result; null or empty input returns an immutable empty map.
     */
    public static Map<Long, String> batchGetAsspRecvTypesByAccount(List<Long> accountIds, String prop) {
        if (accountIds == null || accountIds.isEmpty()) {
            return Collections.emptyMap();
        }
        log.info("batchGetAsspRecvTypesByAccount 入参,科目id: " + accountIds);
        Map<Long, String> asspRecvTypes = new HashMap<>(accountIds.size());
        // The aliases source and flexfield are the column names the rows expose, so prop should
        // name one of them (or id) for row.getString(prop) to resolve.
        String selectField = "id,checkitementry.asstactitem.valuesource.number source, checkitementry.asstactitem.flexfield flexfield";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", accountIds);
        String orderBy = "checkitementry.seq";
        try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName() + "#batchGetAsspRecvTypesByAccount()", "bd_accountview", selectField, qfBuilder.toArray(), orderBy)) {
            List<String> acEntity = NoticeData.getAcEntity();
            accountDataSet.forEach(row -> {
                String sourceEntity = row.getString("source");
                if (acEntity.contains(sourceEntity)) {
                    Long accountId = row.getLong("id");
                    // 每个科目只支持单个核算维度，以最小顺序号的为准
                    if (!asspRecvTypes.containsKey(accountId)) {
                        asspRecvTypes.put(accountId, row.getString(prop));
                    }
                }
            });
        }
        if (DebugTrace.enable()) {
            log.info("batchGetAsspRecvTypesByAccount 输出: " + asspRecvTypes);
        }
        return asspRecvTypes;
    }

    /**
     * Returns an org of the given group that is not the sending org and whose main book begin date
     * is non-null and not after bookedDate. For example, with the sender at 100 and org2date {100,
     * 200} where 200's book begins after bookedDate, 100 is skipped as the sender, 200 is skipped
     * by date, and the result is null. When several orgs qualify, the one returned follows HashMap
     * iteration order. sendOrgId and bookedDate are dereferenced, so both must be non-null.
     */
    private static Long getReceiveOrgByAssgrpIdAndEntityType(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Long assgrpId, Long sendOrgId, String type, Date bookedDate) {
        log.info("getReceiveOrg 入参[核算维度id,核算维度值来源]: [" + assgrpId + "," + type + "]");
        Map<Long, Map<Long, Date>> hg2org2date = receiveOrgs.get(type);
        if (hg2org2date == null) {
            return null;
        }
        Map<Long, Date> org2date = hg2org2date.get(assgrpId);
        if (org2date == null) {
            return null;
        }
        log.info("getReceiveOrg 内部单元id: " + org2date);
        for (Map.Entry<Long, Date> entry : org2date.entrySet()) {
            Long org = entry.getKey();
            Date date = entry.getValue();
            if (!sendOrgId.equals(org) && (date != null && bookedDate.compareTo(date) >= 0)) {
                return org;
            }
        }
        return null;
    }

    /**
     * Removes notices whose voucherentry is one of the given entry ids.
     */
    public static void deleteNoticeByVoucherEntryIds(String entityName, List<Long> entryIds) {
        QFilter filter = new QFilter("voucherentry", "in", entryIds);
        deleteNotice(entityName, filter.toArray());
    }

    /**
     * Removes notices whose voucher is one of the given voucher ids.
     */
    public static void deleteNoticeByVoucherIds(String entityName, List<Long> voucherIds) {
        QFilter filter = new QFilter("voucher", "in", voucherIds);
        deleteNotice(entityName, filter.toArray());
    }

    /**
     * Collects matching primary keys first, then runs the entity's "delete" operation and
     * afterwards deletes the same ids through the data entity type. Nothing is executed when no
     * notice matches.
     */
    private static void deleteNotice(String entityName, QFilter[] filters) {
        List<Object> noticeIds = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        if (!noticeIds.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", entityName, noticeIds.toArray(), OperateOption.create());
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), noticeIds.toArray());
        }
    }

    /**
     * Runs the save operation, then runs checkstatus with checktype "checktype_semi_auto" only on
     * the ids that saved successfully, so failed saves are never checked. The return value is the
     * number of saved notices.
     */
    public static int saveAndAutoCheckNotice(String entityName, List<DynamicObject> notices) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", entityName, notices.toArray(new DynamicObject[0]), OperateOption.create());
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        OperateOption option = OperateOption.create();
        option.setVariableValue("checktype", "checktype_semi_auto");
        OperationServiceHelper.executeOperate("checkstatus", entityName, successPkIds.toArray(new Object[0]), option);
        return successPkIds.size();
    }

    /**
     * Looks up the check log from both sides. First it treats the given entry as the own side and
     * returns the opposite voucher ids. If that finds nothing, it treats the entry as the opposite
     * side and returns the own-side voucher ids. The second query runs only when the first returns
     * no rows.
     */
    public static List<Long> getTheOtherCheckVoucherIds(long ownNoticeEntryId, String checkLogEntity) {
        List<Long> theOtherCheckVoucherIds = new ArrayList<>(10);
        QFilter entryIdFilter = new QFilter(NoticeData.ENTRY_ID_FIELD, "=", ownNoticeEntryId);
        try (DataSet ds = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), checkLogEntity, NoticeData.OP_VOUCHER_ID_FIELD, entryIdFilter.toArray(), null)) {
            for (Row row : ds) {
                theOtherCheckVoucherIds.add(row.getLong(NoticeData.OP_VOUCHER_ID_FIELD));
            }
        }
        if (theOtherCheckVoucherIds.isEmpty()) {
            QFilter opEntryIdFilter = new QFilter(NoticeData.OP_ENTRY_ID_FIELD, "=", ownNoticeEntryId);
            try (DataSet ds = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), checkLogEntity, NoticeData.VOUCHER_ID_FIELD, opEntryIdFilter.toArray(), null)) {
                for (Row row : ds) {
                    theOtherCheckVoucherIds.add(row.getLong(NoticeData.VOUCHER_ID_FIELD));
                }
            }
        }
        return theOtherCheckVoucherIds;
    }

    // 获取往来通知单已核对的凭证ID集合
    public static Set<Long> getNoticeCheckedVoucherIdSet(Collection<Long> voucherIds) {
        // Null or empty input returns an immutable empty set without querying.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return Collections.emptySet();
        }
        Set<Long> voucherIdSet = new HashSet<>(voucherIds);
        // Id 0 is removed before it reaches the "in" filter.
        voucherIdSet.remove(0L);
        Set<Long> checkedVoucherIdSet = new HashSet<>(voucherIdSet.size());
        // Only notices with checkstatus "1" count as checked; the same filter is reused for both
        // notice entities.
        QFilter checkedFilter = new QFilter("voucher", "in", voucherIdSet).and(new QFilter("checkstatus", "=", "1"));
        try (DataSet ds = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), "gl_acnotice", "voucher", checkedFilter.toArray(), null)) {
            for (Row row : ds) {
                checkedVoucherIdSet.add(row.getLong("voucher"));
            }
        }
        // When only id 0 was passed, voucherIdSet is empty here and the gl_cfnotice query is
        // skipped.
        if (CollectionUtils.isEmpty(voucherIdSet)) {
            return checkedVoucherIdSet;
        }
        // Results from gl_cfnotice are added to those from gl_acnotice, so the set is their union.
        try (DataSet ds = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), "gl_cfnotice", "voucher", checkedFilter.toArray(), null)) {
            for (Row row : ds) {
                checkedVoucherIdSet.add(row.getLong("voucher"));
            }
        }
        return checkedVoucherIdSet;
    }

    /**
     * 语法糖，将一个集合按照一定的长度分成n个集合
     *
     * @param list
     * @param len
     * @param <T>
     * @return java.util.List<java.util.List < T>>
     */
    public static <T> List<List<T>> splitList(List<T> list, int len) {
        // The count is a ceiling division: size 10 with len 3 gives count 4 and sublists [0,3),
        // [3,6), [6,9), [9,10). An empty list gives an empty result, and len 0 throws
        // ArithmeticException. The sublists are views of the source list, so structural changes to
        // it afterwards invalidate them.
        int size = list.size();
        int count = (size + len - 1) / len;
        List<List<T>> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            List<T> subList = list.subList(i * len, Math.min((i + 1) * len, size));
            result.add(subList);
        }
        return result;
    }

    /**
     * 判断所传入的状态凭证集合中是否有未生成往来通知单的凭证，有则返回其单号集合，否则返回空的list集合
     *
     * @param status
     *            凭证状态
     * @param orgId
     *            核算主体ID
     * @return list
     */
    public static List<String> getNonNoticeVchs(List<String> status, Long orgId) {
        // 查询符合专门条件的凭证
        QFBuilder qfBuilder = new QFBuilder();
        // Loads only entry account, assist group and bill number, which is all
        // filterNoAcnoticeVchs reads.
        String selectProperties = "entries.account,billno, entries.assgrp ";
        long mainBookTypeId = AccSysUtil.getMainBookTypeId();
        // Vouchers are limited to the org's main book from its current period onward.
        long curPeriodId = new AccountBookInfo(orgId, mainBookTypeId).getCurPeriodId();
        qfBuilder.add("booktype.id", "=", mainBookTypeId);
        qfBuilder.add("billstatus", "in", status);
        qfBuilder.add("org.id", "=", orgId);
        qfBuilder.add("period.id", ">=", curPeriodId);
        // When the audit trigger state is among the requested statuses, only unposted vouchers are
        // included.
        if (status.contains(NoticeTriggerTiming.AUDIT.getValue())) {
            qfBuilder.add("ispost", "=", "0");
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", selectProperties, qfBuilder.toArray());
        return filterNoAcnoticeVchs(vouchers);
    }

    /**
     * Finds vouchers with an entry that should have a notice but has no gl_acnotice row. An entry
     * qualifies when its account has the acnotice flag and its value in the account's chosen flex
     * field is an org, or a record with a non-zero internal_company. It returns each such
     * voucher's billno once, in array order, and null or empty input gives an immutable empty
     * list.
     */
    public static List<String> filterNoAcnoticeVchs(DynamicObject[] vchs) {
        if (vchs == null || vchs.length == 0) {
            return Collections.emptyList();
        }
        List<DynamicObject> entryList = Arrays.stream(vchs).flatMap(x -> x.getDynamicObjectCollection("entries").stream())
                .filter(x -> x.getBoolean("account.acnotice")).collect(Collectors.toList());
        // Accounts are de-duplicated so each is looked up once.
        List<Long> accounts = entryList.stream().map(x -> x.getLong("account_id")).distinct().collect(Collectors.toList());
        List<Long> assgrps = entryList.stream().map(x -> x.getLong("assgrp_id")).collect(Collectors.toList());
        //（科目ID，核算项标识）
        Map<Long, String> acc2flex = NoticeUtils.batchGetAsspRecvTypesByAccount(accounts, "flexfield");
        //（核算项标识，[资料]id）
        Map<String, List<Long>> flex2AssIds = new HashMap<>(16);
        // （核算组ID，核算项标识，核算项值ID）
        Table<Long, String, Long> table = HashBasedTable.create();
        // Only assist rows whose flex field was chosen for some account are kept. The table holds
        // one value per (assist group, flex field), and flex2AssIds collects all values of a flex
        // field for one query per source.
        BusinessDataServiceHelper.loadFromCache(GL_ASSIST_BD, "hg_id,asstype,assval",
                new QFilter[]{new QFilter("hg_id", "in", assgrps)}).values().forEach(result -> {
                    String flexField = result.getString("asstype");
                    if (acc2flex.containsValue(flexField)) {
                        long hg_id = result.getLong("hg_id");
                        long assval = result.getLong("assval");
                        table.put(hg_id, flexField, assval);
                        if (flex2AssIds.containsKey(flexField)) {
                            flex2AssIds.get(flexField).add(assval);
                        } else {
                            List<Long> assIds = new ArrayList<>(20);
                            assIds.add(assval);
                            flex2AssIds.put(flexField, assIds);
                        }
                    }
                });
        //（核算项标识，核算类型来源）
        Map<String, String> flex2source = new HashMap<>(16);
        // Resolves each used flex field to the entity number of its value source.
        BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "flexfield, valuesource.number",
                new QFilter[]{new QFilter("flexfield", "in", flex2AssIds.keySet())}).values().forEach(result -> {
                    flex2source.put(result.getString("flexfield"), result.getString("valuesource.number"));
                });
        // 满足专用条件的核算项ID
        Set<Long> legalAssIds = new HashSet<>(32);
        // Values from bos_org or bos_adminorg qualify if the record exists; other sources also
        // need a non-zero internal_company. The ids found in the source entity form legalAssIds.
        flex2source.forEach((flex, source) -> {
            List<Long> ids = flex2AssIds.get(flex);
            QFBuilder qfBuilder1 = new QFBuilder();
            qfBuilder1.add("id", "in", ids);
            if (!source.equals("bos_org") && !source.equals("bos_adminorg")) {
                qfBuilder1.add(INTERNAL_COMPANY, "!=", 0L);
            }
            legalAssIds.addAll(BusinessDataServiceHelper.loadFromCache(source, "id", qfBuilder1.toArray()).values().stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet()));
        });
        // 得到符合条件却未生成往来通知单的分录ID
        Set<Long> illegalEntryIds = new HashSet<>(64);
        // table.get returns null when the entry's group has no value for the account's flex field,
        // and a HashSet holds no null here, so such entries are not collected.
        entryList.forEach(entry -> {
            long accountId = entry.getLong("account_id");
            long assgrpId = entry.getLong("assgrp_id");
            String flexfield = acc2flex.get(accountId);
            Long assval = table.get(assgrpId, flexfield);
            if (legalAssIds.contains(assval)) {
                illegalEntryIds.add((Long) entry.getPkValue());
            }
        });
        // Entries that already have a gl_acnotice row are removed, leaving only those still
        // missing a notice.
        Set<Long> legalEntryIds = Arrays.stream(BusinessDataServiceHelper.load("gl_acnotice", "voucherentry", new QFilter[]{new QFilter("voucherentry", "in", illegalEntryIds)})).map(x -> x.getLong("voucherentry")).collect(Collectors.toSet());
        illegalEntryIds.removeAll(legalEntryIds);
        List<String> illegalVchNos = new ArrayList<>(vchs.length);
        for (DynamicObject vch : vchs) {
            DynamicObjectCollection entries = vch.getDynamicObjectCollection("entries");
            for (DynamicObject row : entries) {
                // The loop breaks after the first missing entry so each voucher's billno is added
                // once.
                if (illegalEntryIds.contains((Long) row.getPkValue())) {
                    illegalVchNos.add(vch.getString("billno"));
                    break;
                }
            }
        }
        return illegalVchNos;

    }

    /**
     * 获取字符串字节长度（汉字算2个字节）
     * @param str 字符串
     * @return 字节长度
     */
    public static int getChineseStrLen(String str) {
        // Estimates from the UTF-8 byte count: a BMP character outside ASCII takes 3 bytes, so
        // (ULen - len) / 2 counts such characters. For "ab汉", len 3 and ULen 5 give CLen 1 and a
        // result of 1 + (3 - 1 + 1) / 2 = 2; for "汉字", len 2 and ULen 6 give CLen 2 and a result
        // of 2. A null str throws NullPointerException.
        int ULen = 0;
        try {
            ULen = str.getBytes("utf-8").length;
        } catch (UnsupportedEncodingException e) {
            log.error(ResManager.loadKDString("获取字符串字节长度出错。", "AbstractNoticeCheckService_3",
                    "fi-gl-opplugin", new Object[0]) + GLUtil.printError(e));
        }
        int len = str.length();
        int CLen = (ULen - len) / 2;
        return CLen + (len - CLen + 1) / 2;

    }

    /**
     * 获取系统参数中设置的往来通知单生成时机
     *
     * @param orgId
     *            核算组织ID
     * @return 往来通知单生成时机
     */
    public static NoticeTriggerTiming getTriggerTiming(Long orgId) {
        // Single-org form of batchGetTriggerTiming; it returns null only if the batch result has
        // no entry for orgId.
        return batchGetTriggerTiming(new Long[]{orgId}).get(orgId);
    }

    /**
     * Reads the "timetosend" system parameter for each org and converts each value through
     * String.valueOf and NoticeTriggerTiming.fromValue. SUBMIT's value is passed to the lookup
     * along with the key.
     */
    public static Map<Long, NoticeTriggerTiming> batchGetTriggerTiming(Long[] orgIds) {
        return GLUtil.batchGetSystemParam("timetosend", orgIds, NoticeTriggerTiming.SUBMIT.getValue()).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> NoticeTriggerTiming.fromValue(String.valueOf(e.getValue()))));
    }

    /**
     * 根据操作时的单据对象筛选出可以生成往来通知单的凭证ID集合
     *
     * @param voucherDynArray
     *            凭证对象集合
     * @param voucherAction
     *            操作key {@link NoticeTriggerTiming#getTriggerOperationKeys()}
     * @return voucherIdSet
     */
    public static Set<Long> preFilterVouchersForNotice(DynamicObject[] voucherDynArray, String voucherAction) {
        // A null or empty array, or a null action, yields an immutable empty set.
        if (ArrayUtils.isEmpty(voucherDynArray) || voucherAction == null) {
            return Collections.emptySet();
        }
        // The sourcetype property is taken from the first voucher's type and then read from every
        // voucher, so all vouchers are expected to share one entity type.
        DynamicProperty sourceTypeProp = voucherDynArray[0].getDynamicObjectType().getProperty("sourcetype");
        Map<Long, List<DynamicObject>> orgIdVoucherDynsMap = VoucherUtils.groupVoucherDynsByOrg(voucherDynArray);
        // 筛出当前操作需要生成往来通知单的财务组织和对应的凭证对象
        Map<Long, NoticeTriggerTiming> orgIdTimingMap = batchGetTriggerTiming(orgIdVoucherDynsMap.keySet().toArray(new Long[0]));
        // Drops whole orgs whose configured timing does not list the current operation key, so
        // their vouchers are never considered.
        orgIdVoucherDynsMap.entrySet().removeIf(e -> !orgIdTimingMap.get(e.getKey()).getTriggerOperationKeys().contains(voucherAction));
        // 此属性代表此类凭证不生成往来通知单
        Set<String> noSendSourceTypes = new HashSet<>(1);
        // 来源类型为1的凭证不生成往来通知单
        noSendSourceTypes.add("1");
        // Source types contributed by extension plugins are excluded together with "1".
        noSendSourceTypes.addAll(NoticeUtils.addExtendPluginSourceTypes());
        Set<Long> sourceTypeFilterIdSet = orgIdVoucherDynsMap.entrySet().stream()
                .flatMap(e -> e.getValue().stream())
                .filter(v -> !noSendSourceTypes.contains(sourceTypeProp.getValueFast(v)))
                .map(v -> (Long) v.getPkValue()).collect(Collectors.toSet());
        Set<Long> customFilterVchIdSet = NoticeUtils.extendPluginVchIdsFilter(sourceTypeFilterIdSet);
        // Keeps only ids that the plugin result also contains. With no plugin result,
        // extendPluginVchIdsFilter returns this same set, so every id is kept.
        sourceTypeFilterIdSet.retainAll(customFilterVchIdSet);
        return sourceTypeFilterIdSet;
    }

    /**
     * 获取扩展插件扩展的原始单据类型，这些类型的凭证不会生成往来通知单
     *
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> addExtendPluginSourceTypes() {
        // Collects the source types returned by every registered plugin into one set; with no
        // plugin or empty answers the set is empty.
        PluginProxy<INoticeVoucherSourceType> pluginProxy = PluginProxy.create(null, INoticeVoucherSourceType.class, "kd.sdk.fi.gl.extpoint.notice.INoticeVoucherSourceType.noSendType", null);
        List<List<String>> sourceTypesList = pluginProxy.callReplace(plugin -> plugin.noSendNoticeSourceType());
        Set<String> extendNoSendSourceTypes = new HashSet<>(2);
        if (!sourceTypesList.isEmpty()) {
            extendNoSendSourceTypes.addAll(sourceTypesList.stream().flatMap(Collection::stream).collect(Collectors.toSet()));
            if (DebugTrace.enable()) {
                log.info("noSendNotice_voucherSourceTypes:{}", extendNoSendSourceTypes.toString());
            }
        }
        return extendNoSendSourceTypes;
    }

    /**
     * 返回扩展插件过滤自定义过滤或维护的凭证
     *
     * @param sourceTypeFilterIdSet
     *            sourceTypeFilterIdSet
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> extendPluginVchIdsFilter(Set<Long> sourceTypeFilterIdSet) {
        // Passes the candidate ids to each plugin and returns the union of their sets. When the
        // plugin call yields no sets, the input set itself is returned unchanged.
        PluginProxy<INoticeVoucherIdsProvider> pluginProxy = PluginProxy.create(null, INoticeVoucherIdsProvider.class, "kd.sdk.fi.gl.extpoint.notice.INoticeVoucherIdsProvider.customFilterVchIds", null);
        List<Set<Long>> customFilterVchIds = pluginProxy.callReplace(plugin -> plugin.customFilterVchIds(sourceTypeFilterIdSet));
        if (!customFilterVchIds.isEmpty()) {
            Set<Long> customFilterVchIdSet = customFilterVchIds.stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (DebugTrace.enable()) {
                log.info("noSendNotice_sourceTypeFilterIdSet:{}，customFilterVchIds：{}", sourceTypeFilterIdSet.toString(), customFilterVchIdSet.toString());
            }
            return customFilterVchIdSet;
        }
        return sourceTypeFilterIdSet;
    }

}
