/*
 * Builds the destination vouchers of a voucher split or merge between a source book and a
 * destination book. createDestVoucher starts a header. createNewEntry appends entries to it, and
 * once the pending vouchers hold 10000 entries in total it flushes them: it finishes the assist
 * replacers, saves in a new transaction, deletes the saved header rows, keeps header-only copies
 * in destVoucherMap and carries on with a fresh copy of the current header. initDestAccIdDynMap
 * and processAssgrpMapping resolve destination accounts and custom account/assist mappings through
 * the shared account cache. handleLocalShortBatch later balances each summarized voucher's local
 * debit and credit totals by adjusting one entry.
 */
package kd.fi.gl.operation;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.flex.FlexDefaultValueBatchReader;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.finalprocess.VoucherEntryDBHelper;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.synvoucher.AccountMapCache;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;
import kd.fi.gl.util.replace.DescAssgrpBatchReplacer;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMappingParam;
import kd.sdk.fi.gl.extpoint.syncbookvch.IAccountAssgrpMapping;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 *     凭证拆分合并的缓存和常用处理工具
 * </p>
 */
public class VoucherConvertUtil {
    /**
     * Compared with the entry count summed over every voucher in destVoucherList, not per voucher;
     * for example, pending vouchers with 6000 and 4000 entries reach the limit together and the
     * next createNewEntry flushes both.
     */
    private static final int BATCH_SAVE_SIZE = 10000;
    /**
     * The gl_voucher type, used both for new headers and for the batch save.
     */
    private DynamicObjectType voucherDT;
    /**
     * Current header that receives new entries; createDestVoucher and every flush replace it, and
     * getDestVoucherSummary, createNewEntry, initDestAccIdDynMap and clearVoucherCache dereference
     * it, so createDestVoucher must run before them.
     */
    private DynamicObject destVoucher;
    // 复制的时候可能会达到上限，达到上限会清空该列表
    private List<DynamicObject> destVoucherList = new ArrayList<>(16);
    /**
     * Header-only copies of flushed vouchers keyed by primary key in flush order; when the same
     * voucher id is flushed again, the later copy replaces the earlier one.
     */
    private Map<Object, DynamicObject> destVoucherMap = new LinkedHashMap<>(16);
    /**
     * Per destination voucher summaries read by handleLocalShortBatch; nothing here puts into it,
     * so callers fill it through getDestVoucherSummaryMap.
     */
    private Map<Object, VoucherSummary> destVoucherSummaryMap = new LinkedHashMap<>(16);
    /**
     * Source account id to destination account object from the last initDestAccIdDynMap call;
     * source accounts that found no destination are absent.
     */
    private Map<Long, DynamicObject> destAccIdDynMap;
    /**
     * Account id to account object, passed in by the caller and filled further by cacheAccDOs and
     * queryDestAccIdDynMap, so loads made here are visible to the caller.
     */
    private Map<Long, DynamicObject> accDynCache;
    private AccountMapCache accountMapCache;
    private GlVoucherField glVoucherField;
    /**
     * Flex default values loaded for the destination book's organization only.
     */
    private FlexDefaultValueBatchReader.FlexDefaultValueMatchCollection flexDefaultValueMatchCollection;
    private AssgrpBatchReplacer<DynamicEntryWrap> assgrpBatchReplacer;
    private DescAssgrpBatchReplacer<DynamicEntryWrap> descAssgrpBatchReplacer;
    private List<String> targetCommonAssistKeys;
    private static final Log logger = LogFactory.getLog(VoucherConvertUtil.class.getTypeName());
    /**
     * Filled in by initDestAccIdDynMap through updateFinalMappingTarInfo; processAssgrpMapping
     * works on the mapping info passed to it, which need not be this instance.
     */
    private final CustomAccountAssgrpMappingInfo customAccountAssgrpMappingInfo =
        new CustomAccountAssgrpMappingInfo();

    @Deprecated
    VoucherConvertUtil() {

    }

    public VoucherConvertUtil(Map<Long, DynamicObject> accDynCache, AccountMapCache accountMapCache,
                              GlVoucherField glVoucherField, VoucherConvertInfo convertInfo) {
        this.accDynCache = accDynCache;
        this.accountMapCache = accountMapCache;
        this.voucherDT = EntityMetadataCache.getDataEntityType("gl_voucher");
        this.glVoucherField = glVoucherField;

        this.flexDefaultValueMatchCollection =
            FlexDefaultValueBatchReader.init(Collections.singleton(convertInfo.getDestBook().getBookOrgId()));
        // The default-value callback looks up each row's account master id and currency id in the
        // collection assigned just above, so that assignment must come first.
        this.assgrpBatchReplacer = new AssgrpBatchReplacer<>(true,
            "assgrp",
            (row, flex) -> flexDefaultValueMatchCollection.getDefaultValue(row.getLong("account.masterid"),
                row.getLong("currency.id"), flex));
        this.descAssgrpBatchReplacer = new DescAssgrpBatchReplacer<>(true);
        // Common assist keys of the destination book's account table, exposed through
        // getTargetCommonAssistKeys.
        this.targetCommonAssistKeys =
            ComAssistTable.get(convertInfo.getDestBook().getAccTabId()).getAllCommonAssistKeys();
    }

    /**
     * @param voucherConvertInfo 拆分合并数据
     * @param customMappingInfo  缓存提供第三方插件提供的数据
     * @param accDynMap          存放通用映射+第三方插件 映射和辅助项初次预处理后的科目和辅助核算
     * @param srcVchIDsToSyn     需要同步的源凭证ID，用于查询第三方开发者自定义的多维度科目映射。
     */
    public void processAssgrpMapping(VoucherConvertInfo voucherConvertInfo,
        CustomAccountAssgrpMappingInfo customMappingInfo, Map<Long, DynamicObject> accDynMap,
        Set<Object> srcVchIDsToSyn) {
        // Both book ids form the key under which the plugin's mappings are stored and later read
        // back by preliminaryRevision.
        Long srcBookId = voucherConvertInfo.getSrcBook().getBookId();
        Long destBookId = voucherConvertInfo.getDestBook().getBookId();
        // 通过扩展插件 IAccountAssgrpMapping 获取自定义的科目辅助映射
        PluginProxy<IAccountAssgrpMapping> pluginProxy =
            PluginProxy.create(null, IAccountAssgrpMapping.class,
                "kd.sdk.fi.gl.extpoint.syncbookvch.IAccountAssgrpMapping.dealMapping", null
            );
        // callReplace hands the extension plugin to the lambda, whose return value is unused,
        // hence null.
        pluginProxy.callReplace(proxyTarget -> {
            IAccountAssgrpMapping plugin = proxyTarget;

            // Each source voucher id is cast to Long, so an id of another type fails here with a
            // ClassCastException.
            List<Long> voucherIds = BDUtil.extractToList(srcVchIDsToSyn, Long.class::cast);
            // The key is the two ids' decimal strings joined with nothing between them; source 100
            // and destination 200 give "100200".
            customMappingInfo.getAccountAssgrpMappings().put(String.valueOf(srcBookId) + destBookId,
                plugin.dealMapping(
                    new AccountAssgrpMappingParam(srcBookId, destBookId, voucherIds)));
            return null;
        });
        // Runs after the plugin results are stored, since it reads them back through the same book
        // ids.
        preliminaryRevision(srcBookId, destBookId, customMappingInfo, accDynMap);
    }

    /**
     * 初次处理辅助核算
     *
     * @param customMappingInfo （行）来源科目 + （列）来源辅助 对应 目标数据
     * @param accDynMap         包括“通用映射”的科目+辅助映射
     */
    void preliminaryRevision(Long srcBookId, Long destBookId, CustomAccountAssgrpMappingInfo customMappingInfo,
        Map<Long, DynamicObject> accDynMap) {

        // Fetched before the hasCustom check; with no custom mapping for this book pair, the
        // method returns and neither the table nor accDynMap is touched.
        List<AccountAssgrpMapping> accountAssgrpMapping =
            customMappingInfo.getAccountAssgrpMapping(srcBookId, destBookId);
        if (!customMappingInfo.hasCustom(srcBookId, destBookId)) {
            return;
        }

        // Groups target assist maps by target account number, because one target account can
        // receive several assist maps; two mappings targeting account "1001" leave a list of two
        // maps under "1001".
        Map<String, List<Map<String, Object>>> tarAccNumAssgrpMap = new HashMap<>(accountAssgrpMapping.size());
        // The final mapping table is changed in place: rows are source account numbers, columns
        // are source assist group ids; a repeated row and column pair keeps the later mapping, as
        // Guava's Table.put replaces.
        Table<String, Long, TarAccountAssgrpInfo> table = customMappingInfo.getFinalMapping();
        for (AccountAssgrpMapping mapping : accountAssgrpMapping) {
            // 目标 科目 分录辅助为一对多
            List<Map<String, Object>> tarAssgrpList =
                tarAccNumAssgrpMap.getOrDefault(mapping.getTarAccNum(), new ArrayList<>());
            tarAssgrpList.add(mapping.getTarAssgrpMap());
            tarAccNumAssgrpMap.put(mapping.getTarAccNum(), tarAssgrpList);
            // 缓存每一个映射的 （行）来源科目 《map》  + （列）来源辅助 对应 目标数据  《struct》
            table.put(mapping.getSrcAccNum(), mapping.getSrcAssgrpId(),
                new TarAccountAssgrpInfo(mapping.getTarAccNum(), mapping.getTarAssgrpMap()));
        }
        customMappingInfo.setTarAccNumAssgrpMap(tarAccNumAssgrpMap);

        // Only accounts whose number appears as a row of the table are revised.
        accDynMap.values().stream()
            .filter(dynamicObject -> table.rowKeySet().contains(dynamicObject.getString("number")))
            .forEach(dynamicObject -> analysisToUseful(dynamicObject, table));
    }

    /**
     * 将包含所有系统辅助字段映射修改至只包含实际存在系统辅助字段映射 达到最终辅助映射目标
     */
    void analysisToUseful(DynamicObject curAccount, Table<String, Long, TarAccountAssgrpInfo> table) {
        // Rewrites the table's columns for one account from source assist group ids to ids of
        // assist groups holding only the account's own flex fields, so lookups by trimmed assist
        // values hit.
        String curAccountNumber = curAccount.getString("number");
        if (!table.rowKeySet().contains(curAccountNumber)) {
            return;
        }
        Set<String> flexFields;
        // An account without assist accounting has no flex fields, which sends it to the column-0
        // branch below.
        if (!curAccount.getBoolean("isassist")) {
            flexFields = Collections.emptySet();

        } else {
            // Assist type ids come from the account's check item entries and are resolved to flex
            // field keys in one batch call.
            List<Long> assistTypeIdList =
                curAccount.getDynamicObjectCollection("checkitementry").stream()
                    .map(x -> x.getLong(GLField.id_("asstactitem"))).collect(Collectors.toList());
            flexFields = new HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
        }

        Set<Long> assgrpIds = table.row(curAccountNumber).keySet();
        // Every mapping for the account moves to column 0, the key for "no assist"; with columns
        // 11 and 12 under one account, both land on 0 and only the one moved last survives.
        if (CollectionUtils.isEmpty(assgrpIds) || CollectionUtils.isEmpty(flexFields)) {
            // The column ids are copied because the row's key set is a live view changed by the
            // remove and put below.
            for (Long assgrpId : new ArrayList<>(assgrpIds)) {
                TarAccountAssgrpInfo removed = table.remove(curAccountNumber, assgrpId);
                table.put(curAccountNumber, 0L, removed);
            }
            return;
        }

        // Loads the gl_assist records of all source assist groups for this account in one call.
        Object[] oldAssgrpIds = assgrpIds.toArray();
        Map<Object, DynamicObject> assgrpMap = BusinessDataServiceHelper.loadFromCache(oldAssgrpIds, "gl_assist");

        // Only the first loaded group is compared; when its field keys already equal the account's
        // flex fields, the method returns and leaves every column as it is.
        String assvals = assgrpMap.get(oldAssgrpIds[0]).getString("assvals");
        if (flexFields.equals(new FlexValueJson(assvals).getValueMap().keySet())) {
            return;
        }

        // Trimmed assist values to source group id; two groups that trim to the same values
        // collide and the later id wins, for example {a:1,b:2} and {a:1,b:3} with flex fields {a}
        // both become {a:1}.
        Map<Map<String, Object>, Long> listForBatchSave = new HashMap<>(assgrpMap.size());
        for (DynamicObject value : assgrpMap.values()) {
            Map<String, Object> tempAssgrpMap = new FlexValueJson(value.getString("assvals"))
                .getValueMap();
            // Iterates over a copy of the keys because entries are removed from the map inside the
            // loop.
            for (String assistId : new HashSet<>(tempAssgrpMap.keySet())) {
                if (!flexFields.contains(assistId)) {
                    tempAssgrpMap.remove(assistId);
                }
            }
            listForBatchSave.put(tempAssgrpMap, value.getLong("id"));
        }
        // Saves each distinct trimmed value map as an assist group and returns its id; each table
        // cell then moves from its old source group column to that id.
        Map<Map<String, Object>, Long> mapAfterBatchSave = FlexUtils.batchSaveFlexData(listForBatchSave.keySet(), true);
        for (Map.Entry<Map<String, Object>, Long> entry : mapAfterBatchSave.entrySet()) {
            TarAccountAssgrpInfo removed = table.remove(curAccountNumber, listForBatchSave.get(entry.getKey()));
            table.put(curAccountNumber, entry.getValue(), removed);
        }
    }

    /**
     * Same flex-field derivation as in analysisToUseful: empty for a non-assist account, otherwise
     * the fields of its check item entries.
     */
    public Set<String> getFlexFields(DynamicObject curAccount) {
        if (!curAccount.getBoolean("isassist")) {
            return Collections.emptySet();
        }
        List<Long> assistTypeIdList =
            curAccount.getDynamicObjectCollection("checkitementry").stream()
                .map(x -> x.getLong(GLField.id_("asstactitem"))).collect(Collectors.toList());
        return new HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
    }

    public CustomAccountAssgrpMappingInfo getCustomAccountAssgrpMappingInfo() {
        return customAccountAssgrpMappingInfo;
    }

    public DynamicObjectType getVoucherDT() {
        return voucherDT;
    }

    public Map<Object, DynamicObject> getDestVoucherMap() {
        return destVoucherMap;
    }

    public VoucherSummary getDestVoucherSummary() {
        // Looks up the summary by the current header's primary key; null when none was registered.
        return destVoucherSummaryMap.get(destVoucher.getPkValue());
    }

    public Map<Object, VoucherSummary> getDestVoucherSummaryMap() {
        return destVoucherSummaryMap;
    }

    /**
     * 创建复制的凭证对象
     */
    public DynamicObject createDestVoucher(Long destVid, DynamicObject srcVoucher) {
        // 将重要字段从旧凭证复制到新凭证头中
        destVoucher = new DynamicObject(voucherDT);
        // Added to the pending list first, since that list is both what gets saved and what
        // sumTotalEntrySize counts.
        destVoucherList.add(destVoucher);
        destVoucher.set("id", destVid);
        copyHeadFromSrc(srcVoucher, destVoucher);
        return destVoucher;
    }

    /**
     * 只复制凭证头的必要字段
     */
    private void copyHeadFromSrc(DynamicObject srcVoucher, DynamicObject destVoucher) {
        // Copies the fields shared by new headers and flush copies; reference fields such as
        // submitter and creator are copied both as objects and as their "_id" values.
        destVoucher.set("bizdate", srcVoucher.get("bizdate"));
        destVoucher.set("bookeddate", srcVoucher.get("bookeddate"));
        // 摘要
        destVoucher.set("description", srcVoucher.get("description"));
        destVoucher.set("vdescription", srcVoucher.get("vdescription"));
        destVoucher.set("mainstatus", srcVoucher.get("mainstatus"));
        destVoucher.set("suppstatus", srcVoucher.get("suppstatus"));
        destVoucher.set("debitlocamount", srcVoucher.get("debitlocamount"));
        destVoucher.set("creditlocamount", srcVoucher.get("creditlocamount"));
        destVoucher.set("attachment", srcVoucher.get("attachment"));
        destVoucher.set("creator", srcVoucher.get("creator")); // 创建人
        destVoucher.set("submitter", srcVoucher.get("submitter")); // 提交人
        destVoucher.set("vouchertype", srcVoucher.get("vouchertype")); // 凭证字
        destVoucher.set("period", srcVoucher.get("period"));
        // 凭证提交人
        destVoucher.set("submitter_id", srcVoucher.get("submitter_id"));
        // 凭证创建人
        destVoucher.set("creator_id", srcVoucher.get("creator_id"));
        // 业务凭证头扩展字段
        setExpandField(srcVoucher, destVoucher);
    }

    private void setExpandField(DynamicObject srcVoucher, DynamicObject destVoucher) {
        // With no field configuration, extension head fields are skipped; for base data head
        // fields the "_id" column is copied too.
        if (glVoucherField != null) {
            // 自定义字段在复制的时候要特殊处理
            List<String> allHeadFields = glVoucherField.getAllHeadFields();
            for (String headField : allHeadFields) {
                destVoucher.set(headField, srcVoucher.get(headField));
                if (glVoucherField.getAllHeadBaseDateFields().contains(headField)) {
                    destVoucher.set(headField + "_id", srcVoucher.get(headField + "_id"));
                }
            }
        }
    }

    /**
     * Full header copy, used after a flush and for the cached header-only copies.
     */
    private void copyHead(DynamicObject srcVoucher, DynamicObject destVoucher) {
        // 将重要字段从旧凭证复制到新凭证头中
        copyHeadFromSrc(srcVoucher, destVoucher);

        // Keeping the source id means entries added after a flush are saved under the same voucher
        // id as the entries already saved.
        destVoucher.set("id", srcVoucher.get("id"));
        destVoucher.set("errorstatus", srcVoucher.get("errorstatus"));
        destVoucher.set("errormsg", srcVoucher.get("errormsg"));
        destVoucher.set("isreverse", srcVoucher.get("isreverse"));
        destVoucher.set("billno", srcVoucher.get("billno"));
        destVoucher.set("sourcesys_id", srcVoucher.get("sourcesys_id"));
        destVoucher.set("sourcebilltype", srcVoucher.get("sourcebilltype"));
        destVoucher.set("sourcebill", srcVoucher.get("sourcebill"));
        destVoucher.set("sourcetype", srcVoucher.get("sourcetype"));

        // 凭证提交人
        destVoucher.set("submitter_id", srcVoucher.get("submitter_id"));
        // 凭证创建人
        destVoucher.set("creator_id", srcVoucher.get("creator_id"));

        destVoucher.set("auditor", srcVoucher.get("auditor"));
        destVoucher.set("poster", srcVoucher.get("poster"));
        destVoucher.set("cashier", srcVoucher.get("cashier"));
        destVoucher.set("ischeck", srcVoucher.get("ischeck"));
        destVoucher.set("createtime", srcVoucher.get("createtime"));
        destVoucher.set("auditdate", srcVoucher.get("auditdate"));
        destVoucher.set("posttime", srcVoucher.get("posttime"));
        destVoucher.set("ispost", srcVoucher.get("ispost"));
        destVoucher.set("billstatus", srcVoucher.get("billstatus"));
        destVoucher.set("localcur", srcVoucher.get("localcur"));
        destVoucher.set("localcur_id", srcVoucher.get("localcur_id"));
        destVoucher.set("book", srcVoucher.get("book"));
        destVoucher.set("book_id", srcVoucher.get("book_id"));
        destVoucher.set("org", srcVoucher.get("org"));
        destVoucher.set("org_id", srcVoucher.get("org_id"));
        destVoucher.set("booktype", srcVoucher.get("booktype"));
        destVoucher.set("booktype_id", srcVoucher.get("booktype_id"));
        destVoucher.set("period", srcVoucher.get("period"));
        destVoucher.set("period_id", srcVoucher.get("period_id"));
        destVoucher.set("vouchertype", srcVoucher.get("vouchertype"));
        destVoucher.set("vouchertype_id", srcVoucher.get("vouchertype_id"));
    }

    /**
     * 处理分录合并拆分部分通用逻辑：
     * 判断分录的数量是否达到合并保存上限.
     */
    public DynamicObject createNewEntry() {
        // Checked before adding, so a flush runs exactly when 10000 entries are pending: at 9999
        // the entry is just added, at 10000 everything pending is saved and the new entry goes on
        // a fresh header.
        DynamicObjectCollection entries = destVoucher.getDynamicObjectCollection("entries");
        if (sumTotalEntrySize() >= BATCH_SAVE_SIZE) {
            // 如果分录的数量达到合并保存上限，先将当前凭证保存，然后重新复制一张新的凭证头到内存中（只复制部分字段）
            // 然后将自己的成员变量替换为新的凭证头，并设定新的分录集合为当前分录集合，再往当前分录集合中添加一个新的分录
            saveEntriesAndCopyHead();
            // The collection is read again because the flush replaced destVoucher with a new
            // header.
            entries = destVoucher.getDynamicObjectCollection("entries");
        }
        // The new entry takes the entry type of the collection it joins.
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entries.add(entry);
        return entry;
    }

    /**
     * 如果事务回滚，删除已经保存过的凭证
     */
    private void saveEntries(List<DynamicObject> destVoucherList) {

        // Ids are taken before saving so that both the rollback listener and the header delete can
        // use them.
        List<Object> vids =
            destVoucherList.stream().map(voucher -> voucher.getPkValue()).collect(Collectors.toList());
        // Registered before requiresNew opens, so it listens to the transaction current at the
        // call; if that one rolls back, the vouchers saved by the independent transaction below
        // are deleted by id.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if (rollbacked) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("gl_voucher"),
                        vids.toArray());
                }
            }
        });
        // Runs in its own transaction: the save writes headers and entries, then the header rows
        // are deleted so only entries stay stored while the headers live on in destVoucherMap.
        try (TXHandle tx = TX.requiresNew("VoucherConvertUtil.saveEntries")) {
            try {
                BusinessDataWriter.save(voucherDT, destVoucherList.toArray(new DynamicObject[0]));

                // 只保留分录，删除随保存一起写入的凭证头
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_voucher where ");
                sqlBuilder.appendIn("fid", vids);
                DB.execute(DBRoute.of("gl"), sqlBuilder);
            } catch (Exception e) {
                // Marks the new transaction for rollback and rethrows, so the caller sees the
                // failure and nothing from this batch is committed.
                tx.markRollback();
                throw e;
            }
        }
    }

    public void saveLastEntries() {
        // Flushes only when at least one entry is pending; afterwards a fresh copy of the current
        // header is again the pending voucher.
        if (sumTotalEntrySize() >= 1) {
            this.saveEntriesAndCopyHead();
        }
    }

    /**
     * Counts entries over every pending voucher, not just the current one.
     */
    private int sumTotalEntrySize() {
        return destVoucherList.stream()
            .mapToInt(e -> e.getDynamicObjectCollection("entries").size())
            .sum();
    }

    private void saveEntriesAndCopyHead() {
        // 先把辅助项设置完毕
        if (assgrpBatchReplacer != null) {
            assgrpBatchReplacer.finish();
        }
        if (descAssgrpBatchReplacer != null) {
            descAssgrpBatchReplacer.finish();
        }

        // 保存分录
        saveEntries(destVoucherList);
        // 把凭证头缓存下来，并清空待保存列表
        copyHeadsToCache();
        // 复制新的凭证头，并添加到list
        DynamicObject newVoucher = new DynamicObject(voucherDT);
        copyHead(destVoucher, newVoucher);
        destVoucher = newVoucher;
        destVoucherList.add(destVoucher);
    }

    private void copyHeadsToCache() {
        // Each saved voucher's header copy is stored by primary key, and the list is emptied so
        // sumTotalEntrySize restarts from zero.
        for (DynamicObject destVoucher : destVoucherList) {
            DynamicObject newVoucher = new DynamicObject(voucherDT);
            copyHead(destVoucher, newVoucher);
            destVoucherMap.put(destVoucher.getPkValue(), newVoucher);
        }
        destVoucherList.clear();
    }

    public List<String> getTargetCommonAssistKeys() {
        return targetCommonAssistKeys;
    }

    public DynamicObject getDestVoucher() {
        return destVoucher;
    }

    public void initDestAccIdDynMap(Set<Long> srcAcctIds, VoucherConvertInfo voucherConvertInfo) {
        // Requires the current header's period to be loaded with its end date.
        Date destPeriodEndDate = destVoucher.getDynamicObject("period").getDate("enddate");
        // Destination accounts are resolved before the custom mapping targets are updated against
        // the current header.
        destAccIdDynMap = queryDestAccIdDynMap(srcAcctIds, voucherConvertInfo, destPeriodEndDate);
        // 更新 最终映射表格中 辅助数据
        customAccountAssgrpMappingInfo.updateFinalMappingTarInfo(destVoucher, voucherConvertInfo);
    }

    public Map<Long, DynamicObject> getDestAccIdDynMap() {
        return destAccIdDynMap;
    }

    public AssgrpBatchReplacer<DynamicEntryWrap> getAssgrpBatchReplacer() {
        return assgrpBatchReplacer;
    }

    public DescAssgrpBatchReplacer<DynamicEntryWrap> getDescAssgrpBatchReplacer() {
        return descAssgrpBatchReplacer;
    }

    /**
     * 查找源科目对应的目标科目：
     * 1. 源、目标科目表不同或存在科目映射时，按科目映射（主档ID）查找目标科目
     * 2. 否则，目标科目表中在期末日期有效的源科目直接对应，其余按主档ID在目标科目表中查找启用的明细科目
     *
     * @param srcAcctIds         需要查询的账号
     * @param voucherConvertInfo 凭证合并拆分的基本信息
     * @param destPeriodEndDate  目标凭证对应期间的期末日期
     * @return Map<srcAccountId, destAccountDo> 源凭证账号和目标凭证账号Map
     */
    private Map<Long, DynamicObject> queryDestAccIdDynMap(Set<Long> srcAcctIds,
        VoucherConvertInfo voucherConvertInfo, Date destPeriodEndDate) {

        // All source accounts are loaded into the cache first, since both branches read them from
        // it.
        cacheAccDOs(srcAcctIds);
        VoucherConvertInfo.GLBook destBook = voucherConvertInfo.getDestBook();
        Long orgId = destBook.getBookOrgId();
        long destPeriodId = destVoucher.getLong("period.id");
        // Destination account table in force for the destination organization, its book type and
        // the destination period.
        long accTabId =
            AccSysUtil.getCurPeriodAccountTableId(orgId, destBook.getBook().getLong("bookstype.id"), destPeriodId);
        // Ids of destination accounts valid at the destination period's end date.
        Set<Long> destAccountIds = AccountUtils.getAccountIdSet(orgId, accTabId, destPeriodEndDate, null);
        // 这里把最终的源凭证账号和目标凭证账号记录map保留下来
        Map<Long, DynamicObject> destAccIdDynMap = new HashMap<>(srcAcctIds.size());

        Long destAccId;
        Date endDate;
        Date beginDate;
        Long srcAccMasterId;

        Map<Long, Long> srcAccDestAccMap = new HashMap<>(srcAcctIds.size());
        Long srcBookOrgId = voucherConvertInfo.getSrcBook().getBookOrgId();
        // The source account table is also looked up with the destination period id.
        long srcCurPeriodAccTableId = AccSysUtil.getCurPeriodAccountTableId(srcBookOrgId,
            voucherConvertInfo.getSrcBook().getBook().getLong("bookstype.id"), destPeriodId);
        // 以源科目表、目标科目表、目标期末日期为键值的源目标套账的科目对应情况
        Map<Long, Long> mapCache =
            accountMapCache.getAccountMap(srcBookOrgId, srcCurPeriodAccTableId, orgId, accTabId,
                destPeriodEndDate);
        // 科目表不同或存在科目映射时，按映射查找目标科目
        if (accTabId != srcCurPeriodAccTableId || !mapCache.isEmpty()) {
            for (Long srcAcctId : srcAcctIds) {
                DynamicObject srcAccDO = accDynCache.get(srcAcctId);
                if (srcAccDO == null) {
                    logger.info("not found account: {}", srcAcctId);
                    throw new KDBizException("not found account: " + srcAcctId);
                }
                srcAccMasterId = srcAccDO.getLong("masterid");
                destAccId = mapCache.get(srcAccMasterId);
                if (destAccId == null) {
                    logger.warn("not found dest account, src account: {}, src account masterid: {}", srcAcctId,
                        srcAccMasterId);
                    continue;
                }
                srcAccDestAccMap.put(srcAcctId, destAccId);
            }
        } else {
            // After retainAll, destAccountIds holds the source accounts that are also valid
            // destination accounts; the subtraction leaves the source accounts that must be
            // matched by master id.
            Map<Long, Long> srcAccMasterIdMap = new HashMap<>(srcAcctIds.size());
            // 凭证上的账号是目标科目表中可用的科目
            destAccountIds.retainAll(srcAcctIds);
            // 取得的是在源表中有，在目标表中没有的源凭证科目ids
            Collection<Long> removedSrcAccIds = CollectionUtils.subtract(srcAcctIds, destAccountIds);
            for (Long removedSrcAccId : removedSrcAccIds) {
                DynamicObject srcAccDyn = accDynCache.get(removedSrcAccId);
                srcAccMasterIdMap.put(removedSrcAccId, srcAccDyn.getLong("masterid"));
            }
            for (Long accountId : destAccountIds) {
                DynamicObject srcAccDO = accDynCache.get(accountId);
                endDate = srcAccDO.getDate("enddate");
                beginDate = srcAccDO.getDate("startdate");

                // A source account whose start and end dates bracket the period end date, both
                // ends inclusive, maps to itself; otherwise it is matched by master id.
                if (beginDate.getTime() <= destPeriodEndDate.getTime() && endDate.getTime() >= destPeriodEndDate
                    .getTime()) {
                    srcAccDestAccMap.put(accountId, accountId);
                } else {
                    srcAccMasterId = srcAccDO.getLong("masterid");
                    srcAccMasterIdMap.put(accountId, srcAccMasterId);
                }
            }
            if (!srcAccMasterIdMap.isEmpty()) {
                // Finds enabled leaf accounts in the destination table sharing a master id and
                // valid at the period end date, plus the destination book's base data filter.
                QFBuilder accFilterBuilder = new QFBuilder();
                accFilterBuilder.add("masterid", "in", srcAccMasterIdMap.values());
                accFilterBuilder.add("accounttable", "=", accTabId);
                accFilterBuilder.add("enable", "=", true);
                accFilterBuilder.add("isleaf", "=", true);
                accFilterBuilder.add("startdate", "<=", destPeriodEndDate);
                accFilterBuilder.add("enddate", ">=", destPeriodEndDate);
                accFilterBuilder.add(destBook.getAccBaseDataFilter());
                Map<Object, DynamicObject> accDynMap =
                    BusinessDataServiceHelper.loadFromCache("bd_accountview", accFilterBuilder.toArray());
                // Loaded accounts also go into the shared cache keyed by numeric id.
                accDynCache.putAll(accDynMap.entrySet().stream()
                    .collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
                // If several loaded accounts share a master id, the one met last in the map
                // replaces the others.
                Map<Long, DynamicObject> masterIdDynMap = accDynMap.entrySet().stream()
                    .collect(Collectors.toMap(x -> x.getValue().getLong("masterid"), Map.Entry::getValue,
                        (oldVal, newVal) -> newVal));
                Long srcAccId;
                for (Map.Entry<Long, Long> entry : srcAccMasterIdMap.entrySet()) {
                    srcAccId = entry.getKey();
                    srcAccMasterId = entry.getValue();
                    DynamicObject descAccDO = masterIdDynMap.get(srcAccMasterId);
                    if (null == descAccDO) {
                        logger.info("not found dest account, src account: {}, src account masterid: {}", srcAccId,
                            srcAccMasterId);
                        continue;
                    }
                    destAccId = descAccDO.getLong("id");
                    srcAccDestAccMap.put(srcAccId, destAccId);
                }
            }
        }

        // Destination accounts are cached too, so each source id can be paired with its
        // destination account object.
        cacheAccDOs(new HashSet<>(srcAccDestAccMap.values()));
        for (Map.Entry<Long, Long> entry : srcAccDestAccMap.entrySet()) {
            destAccIdDynMap.put(entry.getKey(), accDynCache.get(entry.getValue()));
        }
        return destAccIdDynMap;
    }

    /**
     * 将给定的集合复制一份，然后从缓存中剔除后加载到缓存中
     *
     * @param accIds 科目ID集合
     */
    private void cacheAccDOs(Set<Long> accIds) {
        // Works on a copy so the caller's set is left unchanged, and loads only the ids not yet
        // cached.
        Set<Long> copyIds = new HashSet<>(accIds);
        copyIds.removeAll(accDynCache.keySet());
        if (!copyIds.isEmpty()) {
            Map<Object, DynamicObject> accMap =
                BusinessDataServiceHelper.loadFromCache(copyIds.toArray(), "bd_accountview");
            Map<Long, DynamicObject> accIdMap = accMap.entrySet().stream()
                .collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue));
            accDynCache.putAll(accIdMap);
        }
    }

    /**
     * 保存本位币短少
     */
    public void handleLocalShortBatch() {
        // One batch updater collects the corrections of all summaries; the final call writes the
        // ones still queued.
        BatchUpdateEntriesUtil batchUpdateEntriesUtil = new BatchUpdateEntriesUtil();
        for (VoucherSummary voucherSummary : destVoucherSummaryMap.values()) {
            handleLocalShort(voucherSummary, batchUpdateEntriesUtil);
        }
        batchUpdateEntriesUtil.lastBatchUpdateLocalShort();
    }

    private void handleLocalShort(VoucherSummary voucherSummary, BatchUpdateEntriesUtil batchUpdateEntriesUtil) {

        BigDecimal creditTotal = voucherSummary.creditTotal;
        BigDecimal debitTotal = voucherSummary.debitTotal;
        // 借贷相等直接返回
        if (debitTotal.compareTo(creditTotal) == 0) {
            return;
        }

        DynamicObject maxOriCreditEntry = voucherSummary.maxOriCreditEntry;
        DynamicObject maxOriDebitEntry = voucherSummary.maxOriDebitEntry;
        DynamicObject maxLocalCreditEntry = voucherSummary.maxLocalCreditEntry;
        DynamicObject maxLocalDebitEntry = voucherSummary.maxLocalDebitEntry;

        DynamicObject updatedEntry = null;
        BigDecimal newCreditLoc = BigDecimal.ZERO;
        BigDecimal newDebitLoc = BigDecimal.ZERO;

        // 情况一：不存在外币分录
        if (maxOriDebitEntry == null && maxOriCreditEntry == null) {
            // 直接处理最大的本位币分录，借贷分录差额一一对应。
            if (maxLocalDebitEntry != null && (maxLocalCreditEntry == null || maxLocalDebitEntry
                .getBigDecimal("debitlocal").compareTo(maxLocalCreditEntry.getBigDecimal("creditlocal")) >= 0)) {
                newDebitLoc =
                    maxLocalDebitEntry.getBigDecimal("debitlocal").add(creditTotal.subtract(debitTotal));
                updatedEntry = maxLocalDebitEntry;
                // 批量修改
                batchUpdateEntriesUtil.addToBatchUpdateMaxLocalDebitEntries(voucherSummary.vid, updatedEntry.getLong(
                    "id"), newDebitLoc);
            } else if (maxLocalCreditEntry != null) {
                // Credit side mirror: debit 100.03 against credit 100.00 turns a biggest credit
                // entry of 70.00 into 70.03.
                newCreditLoc =
                    maxLocalCreditEntry.getBigDecimal("creditlocal").add(debitTotal.subtract(creditTotal));
                updatedEntry = maxLocalCreditEntry;
                // 批量修改
                batchUpdateEntriesUtil.addToBatchUpdateMaxLocalCreditEntries(voucherSummary.vid, updatedEntry.getLong(
                    "id"), newCreditLoc);
            }
            // 情况二：存在外币分录
        } else {
            // The credit entry is chosen when there is no foreign debit entry or its local debit
            // is strictly smaller; when it is not chosen the outer condition guarantees a foreign
            // debit entry exists.
            if (maxOriCreditEntry != null && (maxOriDebitEntry == null || maxOriDebitEntry
                .getBigDecimal("debitlocal").compareTo(maxOriCreditEntry.getBigDecimal("creditlocal")) < 0)) {
                // 处理最大的贷方外币分录
                newCreditLoc =
                    maxOriCreditEntry.getBigDecimal("creditlocal").add(debitTotal.subtract(creditTotal));
                updatedEntry = maxOriCreditEntry;

                BigDecimal creditori = maxOriCreditEntry.getBigDecimal("creditori");
                int localrateScale = maxOriCreditEntry.getBigDecimal("localrate").scale();

                if (creditori == null || creditori.compareTo(BigDecimal.ZERO) == 0) {
                    batchUpdateEntriesUtil.addToBatchUpdateMaxOriCreditEntries(voucherSummary.vid, updatedEntry.getLong(
                        "id"), newCreditLoc);
                } else {
                    // The rate is recomputed as new local over original amount at the existing
                    // rate's scale, HALF_UP; 700.03 over 100 at scale 4 gives 7.0003, and a null
                    // or zero original amount leaves the rate unchanged.
                    BigDecimal localrate = newCreditLoc.divide(creditori, localrateScale, RoundingMode.HALF_UP);
                    batchUpdateEntriesUtil.addToBatchUpdateMaxOriCreditEntries(voucherSummary.vid, updatedEntry.getLong(
                        "id"), newCreditLoc, localrate);
                }
            } else {
                // 处理最大的借方外币分录
                newDebitLoc =
                    maxOriDebitEntry.getBigDecimal("debitlocal").add(creditTotal.subtract(debitTotal));
                updatedEntry = maxOriDebitEntry;

                BigDecimal debitori = maxOriDebitEntry.getBigDecimal("debitori");
                int localrateScale = maxOriDebitEntry.getBigDecimal("localrate").scale();
                if (debitori == null || debitori.compareTo(BigDecimal.ZERO) == 0) {
                    batchUpdateEntriesUtil.addToBatchUpdateMaxOriDebitEntries(voucherSummary.vid, updatedEntry.getLong(
                        "id"), newDebitLoc);
                } else {
                    // Debit side mirror of the rate recalculation, again skipped for a null or
                    // zero original amount.
                    BigDecimal localrate = newDebitLoc.divide(debitori, localrateScale, RoundingMode.HALF_UP);
                    batchUpdateEntriesUtil.addToBatchUpdateMaxOriDebitEntries(voucherSummary.vid, updatedEntry.getLong(
                        "id"), newDebitLoc, localrate);
                }
            }

        }

        // Reached with a null entry when no entry was selected, for example no local entries at
        // all; updateVoucherSummary then does nothing.
        updateVoucherSummary(updatedEntry, newDebitLoc, newCreditLoc, voucherSummary);
    }

    /*
     * 更新voucherSummary
     *
     * @param updatedEntry  修改了本位币的分录对象
     * @param newDebitLoc   修改后的借方本位币金额
     * @param newCreditLoc  修改后的贷方本位币金额
     * @param voucherSummary 当前分组对应的Summary对象
     */
    private void updateVoucherSummary(DynamicObject updatedEntry, BigDecimal newDebitLoc, BigDecimal newCreditLoc,
        VoucherSummary voucherSummary) {
        if (null == updatedEntry) {
            return;
        }
        DynamicObject destAccDO = updatedEntry.getDynamicObject("account");

        // The entry object still holds its old amounts, since only the batch updater got the new
        // ones, so the change is new net minus old net: debit 60.00 to 60.03 gives 0.03, credit
        // 70.00 to 70.03 gives -0.03.
        BigDecimal localAmountV1 =
            updatedEntry.getBigDecimal("debitlocal").subtract(updatedEntry.getBigDecimal("creditlocal"));
        BigDecimal localAmountV2 = newDebitLoc.subtract(newCreditLoc);
        BigDecimal localAmount = localAmountV2.subtract(localAmountV1);

        // The change is added to the cash amount for a cash account and to the supplementary cash
        // flow amount for a profit and loss account; an account in both sets gets both.
        if (GLUtil.isCashAcct(destAccDO)) {
            voucherSummary.newCashLocalAmount = voucherSummary.newCashLocalAmount.add(localAmount);
        }
        if (GLUtil.isPLAcct(destAccDO)) {
            voucherSummary.newcashSuppcfAmount = voucherSummary.newcashSuppcfAmount.add(localAmount);
        }
    }

    public void handleCfShortBatch() {

    }

    /**
     * 清理内存中的副本
     */
    public void clearVoucherCache() {
        // Drops the current voucher from the summaries, the pending list and the header cache,
        // then deletes its entry rows already written by earlier flushes.
        Long destVid = destVoucher.getLong("id");
        this.destVoucherSummaryMap.remove(destVid);
        this.destVoucherList.remove(destVoucher);
        this.destVoucherMap.remove(destVid);
        VoucherEntryDBHelper.deleteEntryById(destVid, this.getClass().getName() + ".clearVoucherCache");
    }

}
