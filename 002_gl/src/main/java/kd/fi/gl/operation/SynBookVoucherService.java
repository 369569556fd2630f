/*
 * Converts general-ledger vouchers from their source account books into new vouchers in target
 * account books, following the enabled conversion rules visible to the source book's organization.
 * excute creates the reference tracker and then runs the framework operation, which calls
 * executeOperate. executeOperate groups the vouchers by source book, orders the rules, and sends
 * each rule's matching vouchers to every suitable target book. dealBySingleDestBook builds the
 * destination vouchers entry by entry, inserts them and drives save, submit, audit, check and
 * post. Per-voucher failures collect in globalErrorCache, keyed by source voucher id; excute turns
 * them into error infos and removes those ids from the success list.
 */
package kd.fi.gl.operation;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.synbook.VoucherRefTrackerService;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.VoucherStandardField;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.finalprocess.VoucherEntryDBHelper;
import kd.fi.gl.finalprocess.merge.EntryMergeOption;
import kd.fi.gl.finalprocess.merge.VoucherEntryDSMergeHelper;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;
import kd.fi.gl.model.schema.synvoucher.VoucherConvertRuleSchema;
import kd.fi.gl.service.dtxservice.AttachmentCopyParam;
import kd.fi.gl.synvoucher.AccountMapCache;
import kd.fi.gl.synvoucher.VoucherRefTrackerCollector;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MetaEntityUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * One instance serves one operation run. The caches and maps below are filled in executeOperate
 * and read by the per-book steps, so those steps depend on executeOperate having run first in the
 * same instance.
 */
public class SynBookVoucherService extends EntityOperateService {

    /**
     * Account objects keyed by account id. The map is handed to VoucherConvertUtil and
     * VoucherEntryConvertUtil, which fill it. calcCFAndSuppCfByRate later reads destination
     * accounts from it by id.
     */
    private final Map<Long, DynamicObject> accDynCache = new HashMap<>(32);
    /**
     * Source books come from cacheSrcBook, and loadTargetBooks adds target books. Keys are Long
     * values parsed from the loaded keys' text, so lookups by Long id work.
     */
    private final Map<Long, DynamicObject> bookDynCache = new HashMap<>(2);
    /**
     * Final error message per source voucher id, read by excute. A later put replaces an earlier
     * message for the same id unless the caller first checks containsKey. executeOperate clears it
     * at the start.
     */
    private final Map<Long, String> globalErrorCache = new HashMap<>(16);
    /**
     * Source voucher id to bill number, used by excute as the prefix of each error message.
     */
    private final Map<Long, String> idAndNo = new HashMap<>(16);
    /**
     * Created in excute with the number of requested ids and closed in release. Entries are added
     * here when a voucher fails for a specific target book.
     */
    private VoucherRefTrackerCollector voucherRefTrackerCollector;

    private static final VoucherConvertRuleSchema RULE_SCHEMA = VoucherConvertRuleSchema.INSTANCE;
    private static final Log logger = LogFactory.getLog(SynBookVoucherService.class.getTypeName());
    /**
     * Used by extractInvalidTargetBooks to compare the common assist dimensions of the source and
     * target account tables.
     */
    private final ISynBookCommonService synBookCommonService =
        GLServiceFactory.getService(ISynBookCommonService.class);
    /**
     * 前端选择的目标账簿类型ID
     */
    private long selectDestBookTypeId;

    /**
     * The gl_voucher entity object, loaded once per run and set as sourcebilltype on every
     * destination voucher.
     */
    private DynamicObject voucherBosType;
    /**
     * One timestamp for the whole run, used as createdate on every relation record. Destination
     * voucher createtime takes a fresh Date instead.
     */
    private Date now;
    /**
     * Metadata of gl_voucher, which filterByRule needs to turn a rule's filter JSON into a
     * QFilter.
     */
    private MainEntityType voucherMainEntityType;
    /**
     * Kept for the whole run and passed to every VoucherConvertUtil, so account mappings resolved
     * for one target book stay available to later ones.
     */
    private AccountMapCache accountMapCache = new AccountMapCache();
    // <vchId,vch>
    private Map<Long, DynamicObject> vouchers = new HashMap<>(16);
    // <srcbookid,vchid>
    private Map<Long, Set<Long>> bookIdVchIdMap = new HashMap<>(2);

    /**
     * Destination book id to the source ids that getNoRelationSrcVchs found already related in the
     * database. dealBySingleRule checks it so that a later error does not replace the "already
     * generated" message for such a pair.
     */
    private final Multimap<Long, Long> syncedVoucherIdsHistory = HashMultimap.create();

    /**
     * 本次操作中已提交协同到各目标账簿的源凭证，<目标账簿ID,源凭证ID>，避免同一源凭证重复协同到同一目标账簿
     */
    private final Multimap<Long, Object> syncedVoucherIdsCurrent = HashMultimap.create();

    /**
     * 凭证字段
     */
    private GlVoucherField glVoucherField;

    /**
     * Extends the loaded head fields with the standard head properties and with the extra head
     * fields from the voucher metadata. The extra list is trimmed and stored back into
     * glVoucherField, so later conversion steps see only the fields that are neither standard nor
     * marked as not to be related. glVoucherField stays null when the metadata gives none, and
     * appendSelectField checks for that.
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        fieldKeys.addAll(VoucherStandardField.ALL_HEAD_PROPS);
        glVoucherField = MetaEntityUtil.getGlVoucherField();
        if (null != glVoucherField) {
            List<String> allHeadFields = glVoucherField.getAllHeadFields();
            // The explicit iterator allows removal while the list is being walked.
            for (Iterator<String> iterator = allHeadFields.iterator(); iterator.hasNext(); ) {
                String field = iterator.next();
                if (VoucherStandardField.ALL_HEAD_PROPS.contains(field)
                    || VoucherStandardField.NOREL_HEAD_PROPS.contains(field)) {
                    iterator.remove();
                }
            }
            fieldKeys.addAll(allHeadFields);
            // Stores the trimmed list back; the header conversion reads this same instance later.
            glVoucherField.setAllHeadFields(allHeadFields);
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        // The voucher validator is added ahead of the validators the base class adds.
        validators.add(new SynVoucherValidator());
        super.addDefaultValidator(validators);
    }

    /**
     * Orders the rules by their creating organization. Rules created by the current organization
     * come first, in input order. Next come rules created by superior organizations, walked from
     * the end of the superior list to its start. All other rules come last. Example: current org
     * C, superior list [A, B], and rules created by A, C, X, B give the order C, B, A, X. Order
     * matters because a voucher taken to a target book by an earlier rule is excluded from that
     * book for later rules.
     */
    private Deque<DynamicObject> sortRules(long currentOrgID, DynamicObject[] rules) {
        List<Long> allParentOrgIds = PresetCashItemUtil.getAllSuperiorOrgIds(currentOrgID, false);
        Deque<DynamicObject> current = new LinkedList<>();
        Deque<DynamicObject> parents = new LinkedList<>();
        Deque<DynamicObject> other = new LinkedList<>();
        for (DynamicObject rule : rules) {
            long createOrgID = rule.getLong("createorg.id");
            if (currentOrgID == createOrgID) {
                current.add(rule);
            }
            else if (allParentOrgIds.contains(createOrgID)) {
                parents.add(rule);
            }
            else {
                other.add(rule);
            }
        }
        // Walks the superior ids backwards, and for each one appends the matching parent rules in
        // their collected order.
        for (int i = allParentOrgIds.size(); i > 0; i--) {
            for (DynamicObject parent : parents) {
                if (Objects.equals(parent.getLong("createorg.id"), allParentOrgIds.get(i - 1))) {
                    current.add(parent);
                }
            }
        }
        current.addAll(other);
        return current;
    }

    /**
     * Framework entry point with the loaded vouchers. Errors from a previous run are cleared
     * first. groupByBook must run before cacheSrcBook because it fills the book id map that
     * cacheSrcBook reads. The voucher entity object and metadata are loaded once, before the loop,
     * for every book.
     */
    protected void executeOperate(DynamicObject[] voucherList) {

        long start = System.currentTimeMillis();
        globalErrorCache.clear();

        // A missing option gives 0. A non-numeric value makes parseLong throw and ends the whole
        // operation.
        selectDestBookTypeId = Long.parseLong(getOption().getVariableValue("Option_DestBookTypeId", "0"));

        groupByBook(voucherList);
        cacheSrcBook(bookIdVchIdMap.keySet());

        now = new Date();
        voucherBosType = BusinessDataServiceHelper.loadSingle("gl_voucher", "bos_entityobject");
        voucherMainEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");

        for (Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry : bookIdVchIdMap.entrySet()) {
            dealBySingleSrcBook(bookIdVchIdSetEntry);
        }

        long end = System.currentTimeMillis();

        logger.info("SynBookVoucherService total cost: {} ms", end - start);
    }

    /**
     * Processes all vouchers of one source book. The rules are selected by the book's organization
     * and book type and then ordered by sortRules.
     */
    private void dealBySingleSrcBook(Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry) {

        Long srcBookId = bookIdVchIdSetEntry.getKey();
        DynamicObject srcBook = bookDynCache.get(srcBookId);
        long orgId = srcBook.getLong("org.id");
        long booksTypeId = srcBook.getLong("bookstype.id");

        DynamicObject[] ruleDyns = getRules(orgId, booksTypeId);
        Deque<DynamicObject> rules = sortRules(orgId, ruleDyns);

        // Starts with every voucher of the book; each rule removes the vouchers its filter
        // matched. Vouchers still here after all rules get the "no applicable rule" message,
        // unless they already carry another error.
        Set<Object> inValidpkSet = new HashSet<>(bookIdVchIdSetEntry.getValue().size());
        inValidpkSet.addAll(bookIdVchIdSetEntry.getValue());

        // Destination book type id to source ids synced in this run. It is shared by all rules of
        // this source book and read by getNoRelationSrcVchs.
        Map<Long, Set<Object>> succeedCache = new HashMap<>(2);
        for (DynamicObject rule : rules) {
            dealBySingleRule(bookIdVchIdSetEntry, rule, inValidpkSet, succeedCache);
        }

        for (Object vchedid : inValidpkSet) {
            if (globalErrorCache.containsKey(vchedid)) {
                continue;
            }

            globalErrorCache.put((Long)vchedid, ResManager.loadKDString("适用的凭证折算规则不存在。",
                "SynBookVoucherService_10", "fi-gl-mservice"));
        }
    }

    /**
     * Applies one rule: it filters the book's vouchers, builds the ratio per target organization,
     * loads and checks the target books, and then converts the vouchers into each remaining book.
     * Errors each book reports are copied into globalErrorCache and the tracker.
     */
    private void dealBySingleRule(Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry, DynamicObject rule,
        Set<Object> inValidpkSet, Map<Long, Set<Object>> succeedCache) {
        Long srcBookId = bookIdVchIdSetEntry.getKey();
        Set<Long> vchids = bookIdVchIdSetEntry.getValue();
        DynamicObject srcBook = bookDynCache.get(srcBookId);
        long orgId = srcBook.getLong("org.id");

        List<Object> validVoucherpkList = filterByRule(vchids, rule);
        if (validVoucherpkList.isEmpty()) {
            return;
        }

        // Matched vouchers leave the unmatched set here, before any target book checks, so a later
        // failure replaces the "no applicable rule" message with its own.
        inValidpkSet.removeAll(validVoucherpkList);

        // 是否分录合并
        boolean isMergeEntry = checkIsMerge(rule.getString("ismergeentry"));

        EntryMergeOption entryMergeOption = initEntryMergeOption(isMergeEntry, rule.getString("entrymerge"));

        // Target organization id to percentage. Cross-org rule lines count only if their source
        // organization is this book's organization and, when a destination organization was
        // chosen, their target matches it. A ratio of zero means 100. Example: lines (S→T1, 0),
        // (S→T2, 60) and (Q→T3, 50) with source S and no choice give {T1: 100, T2: 60}. A
        // non-cross rule maps the book's own organization to 100. Two lines for one target leave
        // the later one.
        Map<Long, BigDecimal> orgSynRation = new HashMap<>(16);
        boolean iscrossorgsyn = rule.getBoolean("iscrossorgsyn");
        if (iscrossorgsyn) {
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                long ruleSourceOrgId = entry.getLong("sourceorg_id");
                if (ruleSourceOrgId != orgId) {
                    continue;
                }

                long ruleTargetOrgId = entry.getLong("targetorg_id");
                long selectDestOrgId = Long.parseLong(getOption().getVariableValue("Option_DestOrgId", "0"));
                if (selectDestOrgId != 0 && ruleTargetOrgId != selectDestOrgId) {
                    continue;
                }

                BigDecimal synration = entry.getBigDecimal("synration");
                if (synration.compareTo(BigDecimal.ZERO) == 0) {
                    synration = new BigDecimal(100);
                }

                orgSynRation.put(ruleTargetOrgId, synration);
            }
        }
        else {
            orgSynRation.put(orgId, new BigDecimal(100));
        }

        Set<Long> targetOrgIds = orgSynRation.keySet();

        // 目标组织下目标账簿类型对应的账簿
        Map<Object, DynamicObject> targetBookDynMap = loadTargetBooks(rule, targetOrgIds);

        // With no target book found, every voucher of this source book without an earlier error
        // gets the maintenance message, not only the ones this rule matched.
        if (CollectionUtils.isEmpty(targetBookDynMap)) {
            for (Long vchedid : vchids) {
                if (globalErrorCache.containsKey(vchedid)) {
                    continue;
                }
                globalErrorCache.put(vchedid,
                    ResManager.loadKDString("请在“基础资料”处维护目标“会计账簿”。",
                        "SynBookVoucherService_20", "fi-gl-mservice"));
            }
            return;
        }

        // 校验目标账簿和源账簿科目表的公共维度是否为相同
        Collection<DynamicObject> targetAccountBooks = targetBookDynMap.values();
        // Books whose common dimensions differ from the source are collected from a copy and then
        // removed from the collection the loop below walks.
        List<DynamicObject> invalidTargetBooks =
            extractInvalidTargetBooks(new ArrayList<>(targetAccountBooks), srcBook, validVoucherpkList);
        targetAccountBooks.removeAll(invalidTargetBooks);

        for (DynamicObject destBook : targetAccountBooks) {
            // Per target book, drops the vouchers already handed to this book earlier in the run,
            // then records the remainder before conversion. A voucher counts as taken even if its
            // conversion fails. Example: if rule 1 took {1, 2} to book 9 and rule 2 matches {2,
            // 3}, rule 2 sends only {3} to book 9.
            List<Object> bookVoucherpkList = new ArrayList<>(validVoucherpkList);
            bookVoucherpkList.removeAll(syncedVoucherIdsCurrent.get(destBook.getLong("id")));
            syncedVoucherIdsCurrent.putAll(destBook.getLong("id"), bookVoucherpkList);
            SingleBookSynResult singleBookSynResult = dealBySingleDestBook(srcBook, destBook, rule, isMergeEntry,
                entryMergeOption, bookVoucherpkList, succeedCache, orgSynRation);

            // 设置凭证级错误信息
            for (Object sourceVoucherId : bookVoucherpkList) {
                String msgBuf;
                // Only vouchers with an error for this book are handled; the assignment inside the
                // condition both reads the message and skips vouchers that have none.
                if ((msgBuf = singleBookSynResult.getErrorInfo((Long)sourceVoucherId)) == null) {
                    continue;
                }
                // Pairs already marked as previously generated keep their "already generated"
                // message; for them no tracker entry is added.
                if (!syncedVoucherIdsHistory.containsEntry(destBook.getLong("id"), sourceVoucherId)) {
                    voucherRefTrackerCollector.addTracker((Long)sourceVoucherId, destBook.getLong("id"), msgBuf);
                    globalErrorCache.put((Long)sourceVoucherId, msgBuf);
                }
            }
        }
    }

    /**
     * Returns the target books whose account table's common assist dimensions fail the check
     * against the source book's table. For each such book, every voucher in the list gets a
     * tracker entry and the "dimensions differ" message, which replaces any earlier message for
     * that voucher.
     */
    private List<DynamicObject> extractInvalidTargetBooks(List<DynamicObject> targetAccountBookList,
        DynamicObject srcAccountBook, List<Object> voucherIds) {
        List<DynamicObject> result = new ArrayList<>(1);
        long srcTableId = srcAccountBook.getLong(GLField.id_("accounttable"));
        ComAssistTable srcComAssistTable = ComAssistTable.get(srcTableId);

        for (DynamicObject targetAccountBook : targetAccountBookList) {
            long tarTableId = targetAccountBook.getLong(GLField.id_("accounttable"));
            ComAssistTable tarComAssistTable = ComAssistTable.get(tarTableId);
            if (synBookCommonService.verifyCommonAssist(srcComAssistTable, tarComAssistTable)) {
                continue;
            }

            result.add(targetAccountBook);
            String msg =
                ResManager.loadKDString("科目表的公共维度不一致时不支持折算。", "SynBookVoucherService_27",
                    GLApp.instance.mServiceModule());
            for (Object voucherId : voucherIds) {
                voucherRefTrackerCollector.addTracker((Long)voucherId, targetAccountBook.getLong("id"), msg);
                globalErrorCache.put((Long)voucherId, msg);
            }
        }

        return result;
    }

    /**
     * Converts the given source vouchers into one destination book and returns the errors per
     * source voucher. Steps: filter by type and status, optionally lock, drop already related
     * vouchers, reserve new ids, build the vouchers from the entry DataSet, recompute
     * local-currency cash flow, optionally merge entries, insert, run the status operations, save
     * relations, copy attachments and copy the operator data. Locks taken here are released in the
     * finally block on every return path and on exceptions.
     */
    private SingleBookSynResult dealBySingleDestBook(DynamicObject srcBook, DynamicObject destBook,
        DynamicObject rule, boolean isMergeEntry, EntryMergeOption entryMergeOption,
        List<Object> validVoucherpkList, Map<Long, Set<Object>> succeedCache, Map<Long, BigDecimal> orgSynRation) {

        SingleBookSynResult singleBookSynResult = new SingleBookSynResult(destBook.getLong("id"));

        // 数据锁
        List<Map<String, Object>> allLockedInfoList = new LinkedList<>();
        try {
            long srcBookId = srcBook.getLong("id");
            long destBookId = destBook.getLong("id");
            // Converting into the source book itself, or having nothing to convert, returns an
            // empty result.
            if (srcBookId == destBookId || validVoucherpkList.isEmpty()) {
                return singleBookSynResult;
            }

            // Both filters record their rejections in the result object. When the target status is
            // "D", the status filter also requires the source voucher to be posted.
            List<Object> voucherIdList =
                filterByVoucherType(validVoucherpkList, getIncludeTypes(rule), singleBookSynResult);
            voucherIdList = filterByVoucherStatus(voucherIdList, rule.getString("targetstatus"), singleBookSynResult);

            // 尝试获取锁
            boolean ignoreValidation =
                Boolean.parseBoolean(getOption().getVariableValue("ignoreValidation", "false"));
            // Locks are taken only when validation is skipped. Vouchers whose lock fails are
            // reported in globalErrorCache and leave this batch.
            if (ignoreValidation) {
                // Lock requests cover the whole matched list, including vouchers the two filters
                // just rejected. Lock data ids are strings, so the comparison uses toString on the
                // voucher ids.
                customMutex(validVoucherpkList, destBookId, allLockedInfoList, destBook.getString("bookstype.name"));
                Set<String> lockedVchIds = allLockedInfoList.stream()
                    .map(lockInfo -> String.valueOf(lockInfo.get("dataObjId"))).collect(Collectors.toSet());
                voucherIdList.removeIf(vchId -> !lockedVchIds.contains(vchId.toString()));
            }
            // 尚未协同到目标账簿的源凭证ID
            Set<Object> srcVchIDsToSyn = getNoRelationSrcVchs(destBook, voucherIdList, succeedCache);

            // sequence of vouchers
            int newVoucherListSize = srcVchIDsToSyn.size();
            // Reserves exactly one new voucher id per source voucher to sync. The entry loop draws
            // one id each time it meets a new source id, so vouchers that produce no rows draw
            // none.
            SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
            Iterator<Long> newVoucherIDItr =
                Arrays.stream(sReader.getSequences(new Long[newVoucherListSize], "T_GL_VOUCHER", newVoucherListSize))
                    .iterator();
            // Destination voucher id to its relation record. Later it maps operation results,
            // which are keyed by destination id, back to source vouchers.
            Map<Object, DynamicObject> relMap = new HashMap<>(newVoucherListSize);
            // Account ids from all entries of the vouchers to sync. initVoucherHead uses them to
            // prime the destination account cache.
            Set<Long> srcAcctIds =
                VoucherUtils.getAccountIdSetByVoucherIds(BDUtil.extractToSet(srcVchIDsToSyn, Long.class::cast));
            VoucherConvertInfo voucherConvertInfo = VoucherConvertInfo.create().init(srcBook, destBook, rule);
            // 凭证分录所需要的字段
            List<String> selectFieldList = new ArrayList<>(Arrays.asList(
                ("id,entries.seq,entries.edescription,entries.account,entries.currency,entries.measureunit,entries.creditori,entries.creditlocal"
                    + ",entries.debitori,entries.debitlocal,entries.localrate,entries.expiredate,entries.biznumrecord,entries.businessnum"
                    + ",entries.quantity,entries.assgrp,entries.assgrp.value,entries.entrydc,entries.price,entries.maincfitem,entries.maincfassgrp"
                    + ",entries.maincfamount,entries.suppcfitem,entries.suppcfamount,entries.eorg,entries.eperiod,entries.descflexes,entries.descassgrp,entries.descassgrp.value")
                    .split(",")));
            // Adds the extra entry fields from the voucher metadata to the selected columns.
            appendSelectField(selectFieldList);
            String selectFields = String.join(",", selectFieldList);
            // The loop below starts a new destination voucher whenever the row id changes, so the
            // rows of one source voucher must be adjacent in this DataSet.
            DataSet vouchersEntries = VoucherEntryDBHelper.getSrcVoucherEntries(srcVchIDsToSyn, selectFields);
            // Zero marks that no voucher has been started, so the first row always opens a
            // destination voucher.
            long currentSrcVid = 0L;
            // 初始化转换类
            VoucherConvertUtil voucherConvertUtil =
                new VoucherConvertUtil(accDynCache, accountMapCache, glVoucherField, voucherConvertInfo);
            voucherConvertUtil.processAssgrpMapping(voucherConvertInfo,
                voucherConvertUtil.getCustomAccountAssgrpMappingInfo(), accDynCache, srcVchIDsToSyn);
            // Source id to new destination id. Vouchers that fail are removed, so at the end it
            // holds only the vouchers that were built.
            Map<Long, Long> srcVidDestVidMap = new HashMap<>(srcVchIDsToSyn.size());
            // Once set, the remaining rows of the current source voucher are skipped until the
            // next voucher id arrives.
            boolean currVchExceptionFlag = false;

            boolean isDestBudget = destBook.getBoolean("isbudget");
            boolean isSrcBookBudget = srcBook.getBoolean("isbudget");
            Map<Long, Boolean> accountIsBudget = new HashMap<>(16);
            // 源账簿启用预算且目标账簿未启用预算，源凭证仅有预算科目
            if (isSrcBookBudget && !isDestBudget) {
                // Scans a copy so the main DataSet keeps its rows for the loop below. Each account
                // starts as not budget; the query then marks the budget ones, and accounts the
                // query does not return stay non-budget.
                DataSet copy = vouchersEntries.copy();
                while (copy.hasNext()) {
                    Row entryRow = copy.next();
                    accountIsBudget.put(entryRow.getLong("entries.account"), false);
                }

                if (accountIsBudget.size() > 0) {
                    List<Object> accountIds = new ArrayList<>(accountIsBudget.keySet());
                    SqlBuilder accountTypeSql = new SqlBuilder();
                    accountTypeSql.append(" select a.fid,b.faccounttype from t_bd_account a ");
                    accountTypeSql.append(" inner join T_bd_accounttype b on a.faccounttypeid=b.fid ");
                    accountTypeSql.appendIn(" where a.fid ", accountIds);

                    try (DataSet ds = DB.queryDataSet("test", DBRoute.of("fi"), accountTypeSql)) {
                        for (Row row : ds) {
                            accountIsBudget.put(row.getLong("fid"), AccountType.isBudgetProp(row.getString("faccounttype")));
                        }
                    }
                    // Checks the accounts of the whole batch, not of single vouchers. Example:
                    // accounts {A budget, B non-budget} are not all budget, so conversion goes on
                    // and the rows on A are skipped in the loop below.
                    boolean isAllAccountBudget = accountIsBudget.entrySet().stream().allMatch(x -> x.getValue());
                    if (isAllAccountBudget) {
                        // When every account is a budget account, every voucher in the batch
                        // gets the error and the whole destination book returns early.
                        for (Object srcVid : srcVchIDsToSyn) {
                            singleBookSynResult.addErrorInfo((Long)srcVid,
                                ResManager.loadKDString(
                                    "无法执行协同操作，失败原因：源账簿启用预算会计，目标账簿未启用预算会计，源凭证仅有预算科目。",
                                    "SynBookVoucherService_21", "fi-gl-mservice"));
                            srcVidDestVidMap.remove(srcVid);
                        }
                        return singleBookSynResult;
                    }
                }
            }

            // 遍历所有分录
            while (vouchersEntries.hasNext()) {
                Row entryRow = vouchersEntries.next();

                // 目标账簿需要过滤预算科目
                if (isSrcBookBudget && !isDestBudget) {
                    // Every account here was registered by the scan above, so the lookup finds a
                    // value. A voucher whose rows are all on budget accounts never starts a
                    // destination voucher and draws no new id.
                    boolean budgetType = accountIsBudget.get(entryRow.getLong("entries.account"));
                    if (budgetType) {
                        continue;
                    }
                }

                long srcVid = entryRow.getLong("id");
                if (!checkSameVoucher(currentSrcVid, srcVid)) {
                    currentSrcVid = srcVid;
                    currVchExceptionFlag = false;
                    // Takes the next reserved id; the number of distinct source ids in the DataSet
                    // cannot exceed the number reserved.
                    Long destVid = newVoucherIDItr.next();
                    srcVidDestVidMap.put(srcVid, destVid);
                    try {
                        initVoucherHead(srcVid, destVid, voucherConvertInfo, voucherConvertUtil, srcAcctIds);
                    }
                    catch (Exception e) {
                        // A header failure records the message, discards the partly built voucher
                        // and drops the id mapping. The flag then skips the rest of its rows.
                        logger.error("initVoucherHead error, srcVid: {}, voucherConvertInfo: {} : ",
                            srcVid, voucherConvertInfo, e);
                        currVchExceptionFlag = true;
                        singleBookSynResult.addErrorInfo(srcVid, e.getMessage());
                        voucherConvertUtil.clearVoucherCache();
                        srcVidDestVidMap.remove(srcVid);
                    }
                }

                if (currVchExceptionFlag) {
                    continue;
                }

                try {
                    // 增加按目标组织映射的折算比例
                    long targetOrgId = destBook.getLong("org.id");
                    BigDecimal synration = orgSynRation.get(targetOrgId);
                    if (synration == null || synration.compareTo(BigDecimal.ZERO) == 0) {
                        synration = new BigDecimal(100);
                    }
                    synration = synration.multiply(BigDecimal.valueOf(0.01));
                    // 处理单条分录
                    dealSingleEntry(entryRow, voucherConvertInfo, voucherConvertUtil, destBook, synration);
                }
                catch (Exception e) {
                    // An entry failure discards the whole voucher being built, including its
                    // earlier converted rows, and skips its remaining rows.
                    logger.error("dealSingleEntry error, srcVid: {}, voucherConvertInfo: {} : ",
                        srcVid, voucherConvertInfo, e);
                    singleBookSynResult.addErrorInfo(srcVid, e.getMessage());
                    currVchExceptionFlag = true;
                    voucherConvertUtil.clearVoucherCache();
                    srcVidDestVidMap.remove(srcVid);
                }
            }

            // Called once after every row is read and before the local-currency batch steps and
            // the destination voucher map are used.
            voucherConvertUtil.saveLastEntries();

            // 本位币不同时，批量处理本位币及现金流量
            if (!voucherConvertInfo.isSameLocCurrency()) {
                voucherConvertUtil.handleLocalShortBatch();
                // 协同期间控制现金流量和补充资料的计算
                if (!voucherConvertUtil.getDestVoucherSummaryMap().isEmpty()
                    && CashFlowItemHelper.permitDesignCashflowByPeriod(
                    destBook.getLong(GLField.id_("cashinitperiod")),
                    voucherConvertUtil.getDestVoucher().getLong(GLField.id_("period")))) {
                    // 本位币不同时的目标本位币的现金流量和补充资料处理
                    calcCFAndSuppCfByRate(voucherConvertUtil.getDestVoucherSummaryMap(),
                        voucherConvertInfo.getDestBook().getLocCurrency());
                }
                voucherConvertUtil.handleCfShortBatch();
            }

            Map<Object, DynamicObject> destVoucherMap = voucherConvertUtil.getDestVoucherMap();
            // If no voucher could be built, the errors already in the result are returned.
            if (destVoucherMap.size() == 0) {
                return singleBookSynResult;
            }

            if (isMergeEntry) {
                try {
                    long mergeStart = System.currentTimeMillis();
                    // The merge helper maps each built destination id to the id that survives
                    // merging. Each source's mapping and the voucher object's id are rewritten to
                    // it. Example: built vouchers 11 and 12 merged into 20 leave both sources
                    // pointing at 20 and one map entry under 20, holding the voucher put last.
                    Map<Long, Long> mergedDestVidMap =
                        VoucherEntryDSMergeHelper.create().init(entryMergeOption, glVoucherField)
                            .merge(destVoucherMap.keySet());
                    long mergeEnd = System.currentTimeMillis();
                    logger.info("SynBookVoucherService VoucherEntryDSMergeHelper.merge cost: {} ms",
                        mergeEnd - mergeStart);
                    Map<Object, DynamicObject> mergedDestVoucherMap = new LinkedHashMap<>(mergedDestVidMap.size());
                    for (Map.Entry<Long, Long> srcVidDestVid : srcVidDestVidMap.entrySet()) {
                        Long destVid = srcVidDestVid.getValue();
                        Long mergedDestVid = mergedDestVidMap.get(destVid);
                        srcVidDestVidMap.put(srcVidDestVid.getKey(), mergedDestVid);
                        DynamicObject destVoucher = destVoucherMap.get(destVid);
                        destVoucher.set("id", mergedDestVid);
                        mergedDestVoucherMap.put(mergedDestVid, destVoucher);
                    }
                    destVoucherMap = mergedDestVoucherMap;
                }
                catch (Exception e) {
                    // When merging fails, the entries stored under the built ids are deleted, and
                    // every source voucher still mapped gets the merge error with its stack trace.
                    // Clearing both maps makes the next check return.
                    logger.error("VoucherEntryDSMergeHelper.merge error: ", e);
                    deleteFailedVoucherEntriesInException(destVoucherMap.keySet());
                    // 合并失败时，本次协同的所有凭证都报错
                    destVoucherMap.clear();
                    for (Long srcVid : srcVidDestVidMap.keySet()) {
                        singleBookSynResult.addErrorInfo(srcVid, "VoucherEntryDSMergeHelper.merge error: "
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                    srcVidDestVidMap.clear();
                }
            }

            // 没有生成凭证，直接返回
            if (destVoucherMap.size() == 0) {
                return singleBookSynResult;
            }

            // 构建协同关系记录
            for (Map.Entry<Long, Long> e : srcVidDestVidMap.entrySet()) {
                DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("gl_voucher_relation");
                rel.set("srcvoucherid", e.getKey());
                rel.set("destvoucherid", e.getValue());
                rel.set("createdate", now);
                rel.set("srcbook_id", srcBookId);
                rel.set("destbook_id", destBookId);
                rel.set("ruleid", rule.getLong("id"));
                relMap.put(e.getValue(), rel);
            }

            // save vouchers(insert)
            DynamicObjectType vchDType = voucherConvertUtil.getVoucherDT();
            // The destination vouchers are written directly first; the operations below then run
            // on the stored ids.
            BusinessDataWriter.save(vchDType, destVoucherMap.values().toArray());
            Long[] ids = destVoucherMap.keySet().toArray(new Long[0]);
            String vchStatus = rule.getString("targetstatus");
            long saveOrSubmitStart = System.currentTimeMillis();
            // One option object is shared by every operation run below.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isdap", "true");
            operateOption.setVariableValue("sysvoucher", "true");
            operateOption.setVariableValue("isFirstOperation", "true");
            operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
            // 用于存放每个操作生成的操作结果
            Map<String, OperationResult> operationResultMap = new HashMap<>(4);
            // The target status picks the chain: "A" only saves; "B" submits; any other status
            // submits and audits the submitted ones, then checks the audited ones whose source is
            // checked, and "D" also posts.
            if ("A".equalsIgnoreCase(vchStatus)) {
                operationResultMap.put("save",
                    OperationServiceHelper.executeOperate("save", "gl_voucher", ids, operateOption));
            }
            else {
                // submit
                OperationResult operationResult =
                    OperationServiceHelper.executeOperate("submit", "gl_voucher", ids, operateOption);
                operationResultMap.put("submit", operationResult);
                List<Object> successPkIds = operationResult.getSuccessPkIds();

                // audit
                if (!CollectionUtils.isEmpty(successPkIds) && !"B".equals(vchStatus)) {
                    operationResult = OperationServiceHelper.executeOperate("audit", "gl_voucher",
                        successPkIds.toArray(), operateOption);
                    operationResultMap.put("audit", operationResult);
                    // 审核成功的pk
                    successPkIds = operationResult.getSuccessPkIds();
                    // 源凭证为已查看状态的审核成功凭证id
                    List<Object> needCheckVchIdList = getCheckVoucherIds(successPkIds, relMap);
                    if (!CollectionUtils.isEmpty(needCheckVchIdList)) {
                        operationResult = OperationServiceHelper.executeOperate("vouchercheck", "gl_voucher",
                            needCheckVchIdList.toArray(), operateOption);
                        operationResultMap.put("vouchercheck", operationResult);
                    }
                    successPkIds.remove(needCheckVchIdList.remove(operationResult.getSuccessPkIds()));

                    // post
                    if (!CollectionUtils.isEmpty(successPkIds) && "D".equals(vchStatus) && !CollectionUtils.isEmpty(
                        successPkIds)) {
                        operationResult = OperationServiceHelper.executeOperate("post", "gl_voucher",
                            successPkIds.toArray(), operateOption);
                        operationResultMap.put("post", operationResult);
                    }
                }
            }
            long saveOrSubmitEnd = System.currentTimeMillis();
            logger.info("SynBookVoucherService saveOrSubmit cost: {} ms", saveOrSubmitEnd - saveOrSubmitStart);

            // 统一收集所有阶段的操作成功的dst凭证id
            Set<Object> succids = new HashSet<>(8);
            operationResultMap.values().forEach(result -> succids.addAll(result.getSuccessPkIds()));
            for (Map.Entry<String, OperationResult> operationResultEntry : operationResultMap.entrySet()) {
                String opKey = operationResultEntry.getKey();
                OperationResult operationResult = operationResultEntry.getValue();
                String tipMsg = getTipMsgByOp(opKey);
                if (!operationResult.isSuccess()) {
                    List<IOperateInfo> errs = operationResult.getAllErrorOrValidateInfo();
                    Set<Object> failedVids = new HashSet<>(8); // all failed dst vid

                    // <vid,errmsg>
                    for (IOperateInfo err : errs) {
                        // Error infos carry destination ids, and the relation turns each one back
                        // into the source voucher the message is filed under.
                        DynamicObject rel = relMap.get(err.getPkValue());
                        failedVids.add(err.getPkValue());
                        singleBookSynResult.addErrorInfo(rel.getLong("srcvoucherid"), tipMsg + err.getMessage());
                    }

                    // 如果报错了,但是一个errinfo都没有
                    if (!operationResult.isSuccess() && errs.isEmpty()) {
                        // 所有的错误的凭证都存入到报错列表中
                        Arrays.stream(ids).filter(pk -> !succids.contains(pk)).forEach(pkFailed -> {
                            failedVids.add(pkFailed);
                            long srcVoucherID = relMap.get(pkFailed).getLong("srcvoucherid");
                            singleBookSynResult.addErrorInfo(srcVoucherID, tipMsg + operationResult.getMessage());
                        });
                    }

                    // Only failures in save or submit delete the destination vouchers. Failures in
                    // audit, check or post leave them stored at their lower status.
                    if (!"save".equals(opKey) && !"submit".equals(opKey)) {
                        continue;
                    }
                    // 操作为save或submit时，除了记录错误之外，还要删除失败的目标凭证
                    deleteFailedVouchers(vchDType, failedVids);
                }
            }

            // 按账簿类型记录协同成功的源凭证
            Long bookTypeid = destBook.getLong("bookstype.id");
            // Sources synced here are stored under the destination book type. getNoRelationSrcVchs
            // then skips the "already generated" message for them on other books of the same type
            // during this source book's rules.
            Set<Object> succsrcids = succeedCache.computeIfAbsent(bookTypeid, k -> new HashSet<>(32));

            // save
            DynamicObject[] rels = new DynamicObject[succids.size()];
            int m = 0;
            for (Object succid : succids) {
                rels[m++] = relMap.get(succid);
                succsrcids.add(relMap.get(succid).getLong("srcvoucherid"));
            }
            // Relations are saved only for successful destination vouchers, then attachment
            // copying is queued, and the stale tracker records for these source and book pairs are
            // deleted.
            SaveServiceHelper.save(rels);
            registerAttachmentsCopyDtx(rels);
            // 协同成功后删除对应的凭证跟踪记录
            List<Tuple<Long, Long>> voucherIdTargetBookIdTupleList = Arrays.stream(rels).map(
                    rel -> Tuple.<Long, Long>create(rel.getLong("srcvoucherid"), rel.getLong("destbook_id")))
                .collect(Collectors.toList());
            VoucherRefTrackerService.deleteBySrcVoucherAndTargetBook(voucherIdTargetBookIdTupleList);

            // 更新目标凭证的审核人、审核日期、出纳和过账信息
            OperationResult auditResult = operationResultMap.get("audit");
            // Operator and time data are copied only when the audit step ran and reported
            // successes.
            if (Objects.nonNull(auditResult) && !CollectionUtils.isEmpty(auditResult.getSuccessPkIds())) {
                updateOperatorAndTime(auditResult.getSuccessPkIds(), relMap);
            }
        }
        finally {
            // 释放锁
            DataMutex.create().batchRelease(allLockedInfoList);
        }

        return singleBookSynResult;
    }

    /**
     * Keeps every id unless the target status is "D". For "D" only posted source vouchers pass,
     * and each rejected one gets an error in the result. For other statuses the input list itself
     * is returned.
     */
    private List<Object> filterByVoucherStatus(List<Object> voucherIdList, String targetStatus,
        SingleBookSynResult singleBookSynResult) {
        List<Object> validVchIdList = new ArrayList<>(8);
        if ("D".equals(targetStatus)) {
            for (Object voucherId : voucherIdList) {
                DynamicObject voucherDyn = vouchers.get(voucherId);
                boolean post = voucherDyn.getBoolean("ispost");
                if (!post) {
                    singleBookSynResult.addErrorInfo((Long)voucherId,
                        ResManager.loadKDString("当前凭证为“已审核”状态，不允许生成“已过账”状态的凭证。",
                            "SynBookVoucherService_22", "fi-gl-mservice"));
                    continue;
                }
                validVchIdList.add(voucherId);
            }
            return validVchIdList;
        }

        return voucherIdList;
    }

    /**
     * Queues attachment copying for relations whose source voucher has a positive attachment
     * count. If two relations share a source, the later destination id wins. Nothing starts when
     * no such relation exists. Otherwise an asynchronous global session is opened on the fi route,
     * and the copy service is registered with the source to destination map.
     */
    private void registerAttachmentsCopyDtx(DynamicObject[] relations) {
        final Map<Long, Long> effectiveRelationMap = Arrays.stream(relations)
            .filter(r -> vouchers.get(r.getLong("srcvoucherid")).getInt("attachment") > 0).collect(
                Collectors.toMap(r -> r.getLong("srcvoucherid"), r -> r.getLong("destvoucherid"), (o, n) -> n));
        if (effectiveRelationMap.isEmpty()) {
            return;
        }
        logger.info("Initiating kdtx for copying attachments.");
        ECGlobalSession.begin("copy_vch_attachments", DBRoute.of("fi"), true);
        ECGlobalSession.setBusinessType("gl_voucher");
        ECGlobalSession.setAsync(true);
        final AttachmentCopyParam param = new AttachmentCopyParam();
        param.setRelationMap(effectiveRelationMap);
        ECGlobalSession.register("fi", "gl", "AttachmentsCopyService", param);
    }

    /**
     * Adds the metadata's extra entry fields to the select list. It also removes from
     * glVoucherField the fields that are already selected or not to be related and stores that
     * trimmed list back. The select list is new for each destination book, so the retained fields
     * are added again on every call.
     */
    private void appendSelectField(List<String> selectFieldList) {
        if (null != glVoucherField) {
            List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
            for (Iterator<EntryFieldInfo> iterator = allEntryFieldInfos.iterator(); iterator.hasNext(); ) {
                EntryFieldInfo entryFieldInfo = iterator.next();
                String fullName = entryFieldInfo.getFullName();
                if (selectFieldList.contains(fullName) || VoucherStandardField.NOREL_ENTRY_PROPS.contains(fullName)) {
                    iterator.remove();
                }
                else {
                    selectFieldList.add(fullName);
                }
            }
            glVoucherField.setAllEntryFieldInfos(allEntryFieldInfos);
        }
    }

    /**
     * Builds one destination entry from one source row and adds it to the voucher summary. With
     * rate-by-business-date on, the rate date is the entry's business date, or the voucher's
     * business date when the entry has none. Otherwise it is the voucher's booking date. The
     * account is set first, because the final summary calls read the new entry's account.
     */
    private void dealSingleEntry(Row srcEntryRow, VoucherConvertInfo voucherConvertInfo,
        VoucherConvertUtil voucherConvertUtil, DynamicObject destBook, BigDecimal synration) throws Exception {
        // 汇总值归集
        VoucherSummary voucherSummary = voucherConvertUtil.getDestVoucherSummary();
        Date rateEffectiveDate = voucherConvertInfo.isRateByBizDate() ? Optional.ofNullable(
                VoucherSchema.instance.entryBizDate.dateOf(srcEntryRow))
            .orElse(voucherSummary.bizDate) : voucherSummary.bookDate;
        // 创建分录
        DynamicObject newEntry = voucherConvertUtil.createNewEntry();
        // 科目转换
        VoucherEntryConvertUtil.setAccount(newEntry, srcEntryRow, voucherConvertUtil, voucherConvertInfo, accDynCache);
        // 业务日期设置
        VoucherEntryConvertUtil.setBizDate(newEntry, srcEntryRow, voucherSummary.bizDate);
        // 本位币字段设置
        VoucherEntryConvertUtil.setLocal(newEntry, srcEntryRow, voucherConvertInfo, voucherSummary.srcVid,
            rateEffectiveDate, synration);
        // 原币字段设置
        VoucherEntryConvertUtil.setOri(newEntry, srcEntryRow, voucherConvertInfo, synration);
        // 现金流量设置
        if (CashFlowItemHelper.permitDesignCashflowByPeriod(destBook.getLong(GLField.id_("cashinitperiod")),
            voucherConvertUtil.getDestVoucher().getLong(GLField.id_("period")))) {
            // Cash flow is converted only when the destination book's cash-flow start period
            // permits it for the destination voucher's period.
            VoucherEntryConvertUtil.setMainAndSuppCf(newEntry, srcEntryRow, voucherConvertInfo, voucherSummary.srcVid,
                rateEffectiveDate, synration);
        }
        // 业务维度设置
        VoucherEntryConvertUtil.setAssGrp(newEntry, srcEntryRow, voucherConvertUtil);
        // 数量、单价字段赋值
        VoucherEntryConvertUtil.setPriceQtyUnit(newEntry, srcEntryRow, synration);
        // 分录到期日处理
        VoucherEntryConvertUtil.setExpireDate(newEntry, voucherSummary.bizDate);
        // 其它分录自定义字段设置
        VoucherEntryConvertUtil.setOtherEntryFields(newEntry, srcEntryRow, voucherSummary.orgId, voucherSummary.periodId,
            glVoucherField);
        // 描述辅助核算
        VoucherEntryConvertUtil.setDescAssGrp(newEntry, srcEntryRow, voucherConvertUtil);
        // 公共维度分录转换
        VoucherEntryConvertUtil.setCommonAssistFields(voucherConvertUtil.getTargetCommonAssistKeys(), newEntry,
            srcEntryRow);
        VoucherEntryConvertUtil.setCommonAssistFields(voucherConvertUtil.getTargetCommonAssistKeys(), newEntry,
            srcEntryRow);
        // 对账户类型的金额汇总，记录本币本位币最大分录和金额合计
        voucherSummary.recordAccountType(newEntry.getDynamicObject("account"));
        long destLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");
        voucherSummary.recordMaxEntryAndTotal(srcEntryRow, newEntry, destLocCurrencyId, accDynCache);
    }

    /**
     * Starts a destination voucher under the reserved id. It copies the source header, applies the
     * header rules and registers a summary under the destination id. Any exception propagates to
     * the entry loop, which marks the source voucher failed. The destination account cache is
     * primed with the accounts of all vouchers in the batch.
     */
    private void initVoucherHead(long srcVid, Long destVid, VoucherConvertInfo voucherConvertInfo,
        VoucherConvertUtil voucherConvertUtil, Set<Long> srcAcctIds) throws Exception {
        DynamicObject srcVoucher = vouchers.get(srcVid);
        DynamicObject destVoucher = voucherConvertUtil.createDestVoucher(destVid, srcVoucher);
        setDestVoucherValue(destVoucher, srcVid, voucherConvertInfo);
        voucherConvertUtil.getDestVoucherSummaryMap().put(destVid, new VoucherSummary(destVoucher, srcVid));
        // 按源凭证科目初始化目标科目缓存
        voucherConvertUtil.initDestAccIdDynMap(srcAcctIds, voucherConvertInfo);
    }

    /**
     * Compares the ids as boxed Long values, which gives the same result as comparing them with
     * ==.
     */
    private boolean checkSameVoucher(long currentVoucherId, long vid) {
        return Objects.equals(currentVoucherId, vid);
    }

    /**
     * Resets the status fields so the destination voucher starts as an unaudited, unposted draft
     * in status "A" with no bill number. It links the voucher to its source as the source bill and
     * sets the destination book, organization, local currency and book type.
     */
    private void setDestVoucherValue(DynamicObject destVoucher, long srcVid, VoucherConvertInfo voucherConvertInfo)
        throws Exception {
        // 错误状态和错误信息
        destVoucher.set("errorstatus", "0");
        destVoucher.set("errormsg", "");
        // 是否冲销凭证
        destVoucher.set("isreverse", Boolean.FALSE);
        // 单据编号
        destVoucher.set("billno", null);
        // 来源系统
        destVoucher.set("sourcesys_id", "83bfebc8000017ac");
        // 源单类型=Voucher
        destVoucher.set("sourcebilltype", voucherBosType);
        // 源单ID
        destVoucher.set("sourcebill", srcVid);
        // 凭证来源
        destVoucher.set("sourcetype", "a");
        // 审核人
        destVoucher.set("auditor", null);
        // 过账人
        destVoucher.set("poster", null);
        // 出纳
        destVoucher.set("cashier", null);
        // 出纳状态
        destVoucher.set("ischeck", "a");
        // 创建时间
        destVoucher.set("createtime", new Date());
        // 审核日期
        destVoucher.set("auditdate", null);
        // 过账时间
        destVoucher.set("posttime", null);
        // 是否过账
        destVoucher.set("ispost", Boolean.FALSE);
        // 单据状态
        destVoucher.set("billstatus", "A");
        DynamicObject newLocCurrency = voucherConvertInfo.getDestBook().getLocCurrency();
        long newLocCurrencyID = newLocCurrency.getLong("id");
        // 本位币
        destVoucher.set("localcur", newLocCurrency);
        destVoucher.set("localcur_id", newLocCurrencyID);
        // 账簿
        DynamicObject destBook = voucherConvertInfo.getDestBook().getBook();
        long destBookId = voucherConvertInfo.getDestBook().getBookId();
        destVoucher.set("book", destBook);
        destVoucher.set("book_id", destBookId);
        // 账簿所属组织
        long destOrgId = voucherConvertInfo.getDestBook().getBookOrgId();
        DynamicObject destOrg = BusinessDataServiceHelper.loadSingle(destOrgId, "bos_org");
        destVoucher.set("org", destOrg);
        destVoucher.set("org_id", destOrgId);
        // 会计账簿类型
        destVoucher.set("booktype", destBook.getDynamicObject("bookstype"));
        destVoucher.set("booktype_id", destBook.getLong("bookstype.id"));
        // 期间与账簿的期间类型不同时需要重新映射期间
        if (!voucherConvertInfo.isSamePeriodType()) {
            DynamicObject period = Optional
                .ofNullable(
                    GLUtil.getPeriodByDate(destVoucher.getDate("bookeddate"),
                        destBook.getLong("periodtype.id"), Boolean.FALSE))
                .orElseThrow(() -> new KDBizException(
                    ResManager.loadKDString("“会计期间”映射失败，请检查“目标账簿”的“期间”类型下是否已建立相应的“会计期间”。",
                        "SynBookVoucherService_19", GLApp.instance.mServiceModule())));
            destVoucher.set("period", period);
            destVoucher.set("period_id", period.getLong("id"));
        }
        // 凭证类型
        long srcBookOrgId = voucherConvertInfo.getSrcBook().getBookOrgId();
        String vchTypeName = destVoucher.getString("vouchertype.name");
        DynamicObject vouchertype = getVchTypeNameDynMap(srcBookOrgId).get(vchTypeName);
        if (vouchertype == null) {
            vouchertype =
                BusinessDataServiceHelper.loadSingleFromCache(destBook.getLong("defaultvouchertype_id"),
                    "gl_vouchertype", String.join(",", "number", "name", "isdefault", "islimitmultdc"));
        }
        if (vouchertype == null) {
            String errorMsg = String.format(ResManager.loadKDString("目标账簿不存在同名凭证类型“%s”，也未设置账簿默认凭证类型。",
                "SynBookVoucherService_3", GLApp.instance.mServiceModule()), vchTypeName);
            throw new Exception(errorMsg);
        }
        destVoucher.set("vouchertype", vouchertype);
        destVoucher.set("vouchertype_id", vouchertype.getPkValue());
    }

    /**
     * Recomputes main cash flow and supplementary amounts in the destination local currency from
     * the stored destination entries, then balances rounding differences. Rows come grouped by
     * voucher id; a new id resets the per-voucher maximum trackers. Updates are queued in
     * batchUpdateEntriesUtil and flushed at the end. The summaries must come from this run, since
     * every row's voucher id must find one.
     */
    private void calcCFAndSuppCfByRate(Map<Object, VoucherSummary> destVoucherSummaryMap,
        DynamicObject destLocCurrency) {
        DataSet destEntriesDS = VoucherEntryDBHelper.getDestVoucherEntries(destVoucherSummaryMap.keySet());
        BigDecimal maxSuppCfAmount = BigDecimal.ZERO;
        BigDecimal maxMainCfAmount = BigDecimal.ZERO;
        BatchUpdateEntriesUtil batchUpdateEntriesUtil = new BatchUpdateEntriesUtil();
        long currentVid = 0L;
        VoucherSummary voucherSummary = null;
        while (destEntriesDS.hasNext()) {
            Row entryRow = destEntriesDS.next();
            long vid = entryRow.getLong("fid");
            if (!checkSameVoucher(currentVid, vid)) {
                currentVid = vid;
                voucherSummary = destVoucherSummaryMap.get(vid);
                // 重置为0
                maxSuppCfAmount = BigDecimal.ZERO;
                maxMainCfAmount = BigDecimal.ZERO;
            }
            long entryid = entryRow.getLong("fentryid");
            // 科目对象
            long account = entryRow.getLong("faccountid");
            DynamicObject acct = accDynCache.get(account);
            long maincfitemId = entryRow.getLong("fmaincfitemid");
            BigDecimal mainCfAmount = entryRow.getBigDecimal("fmaincfamount");
            BigDecimal suppCfAmount = entryRow.getBigDecimal("fsuppcfamount");
            String direction = "";
            boolean isdealactivity = false;
            if (maincfitemId != 0L) {
                DynamicObject maincfitem = BusinessDataServiceHelper.loadSingleFromCache(maincfitemId,
                    "gl_cashflowitem", "isdealactivity,direction");
                isdealactivity = maincfitem.getBoolean("isdealactivity");
                direction = maincfitem.getString("direction");
            }
            if (null == voucherSummary) {
                throw new RuntimeException("voucherSummary is null");
            }
            BigDecimal cashLocalAmount = voucherSummary.cashLocalAmount;
            // 本位币分录的主表现金流量处理--开始
            BigDecimal newMainCfAmount = null;
            if (maincfitemId != 0L) {
                // Shares the new cash total by the source ratio when the source cash total is not
                // zero and the match-entry parameter is off. Example: source cash 1000, entry cash
                // flow 300, new cash 7000 and precision 2 give rate 0.3 and 2100.00. Otherwise the
                // absolute local debit plus credit takes the source sign; a credit of 500 with
                // negative source cash flow gives -500.
                if (cashLocalAmount.signum() != 0
                    && !GLBillParamEnum.VOUCHER_SYNC_CFAMT_MATCH_ENTRY.getBooleanValue()) {
                    // 按源主表现金流量占源现金本位币合计的比例分摊目标现金本位币合计
                    BigDecimal newCashLocalAmount = voucherSummary.newCashLocalAmount;
                    BigDecimal rate =
                        mainCfAmount != null && mainCfAmount.compareTo(BigDecimal.ZERO) != 0 ? mainCfAmount.divide(
                            cashLocalAmount, 15, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    newMainCfAmount =
                        newCashLocalAmount.multiply(rate).setScale(destLocCurrency.getInt("amtprecision"),
                            RoundingMode.HALF_UP);
                }
                else {
                    // 直接使用本位币的借贷金额，正负与源主表现金流量一致
                    BigDecimal localAmtAbs =
                        entryRow.getBigDecimal("flocaldebit").add(entryRow.getBigDecimal("flocalcredit"))
                            .abs();
                    newMainCfAmount = localAmtAbs.multiply(new BigDecimal(mainCfAmount.signum()));
                }
                // 累计主表现金流量合计，流出方向取反
                if ("o".equals(direction)) {
                    voucherSummary.newMainCfAmountTotal =
                        voucherSummary.newMainCfAmountTotal.subtract(newMainCfAmount);
                }
                else {
                    voucherSummary.newMainCfAmountTotal = voucherSummary.newMainCfAmountTotal.add(newMainCfAmount);
                }
                // 如果是单个大于最大金额则记录下来
                if (maxMainCfAmount.compareTo(newMainCfAmount.abs()) < 0) {
                    maxMainCfAmount = newMainCfAmount.abs();
                    voucherSummary.maxLocalMaincfEntry.setMainCfInfo(vid, entryid, acct, newMainCfAmount, direction,
                        isdealactivity);
                }
            }
            // 本位币分录的主表现金流量处理--结束

            // 本位币的补充资料处理
            BigDecimal newSuppcfAmount = null;
            // Supplementary amounts are recomputed only for entries that have a supplementary item
            // and whose account is not a cash account. Which formula applies depends on the
            // voucher's flags for cash and profit-and-loss accounts.
            if (entryRow.getLong("fsuppcfitemid").longValue() != 0L && !GLUtil.isCashAcct(acct)) {
                if (voucherSummary.isHasCash) {
                    // 有现金时：损益类科目且非处置活动按本位币借贷差额，非损益类科目且为处置活动按主表现金流量
                    if (GLUtil.isPLAcct(acct) && !isdealactivity) {
                        newSuppcfAmount =
                            entryRow.getBigDecimal("flocaldebit").subtract(entryRow.getBigDecimal("flocalcredit"));
                    }
                    else if (!GLUtil.isPLAcct(acct) && isdealactivity) {
                        if ("o".equals(direction)) {
                            if (newMainCfAmount != null) {
                                newSuppcfAmount = newMainCfAmount.negate();
                            }
                        }
                        else {
                            newSuppcfAmount = newMainCfAmount;
                        }
                    }
                }
                else if (!voucherSummary.isHasPL && voucherSummary.isNoCashAndPL) {
                    // 无现金无损益时，源补充资料有值则按本位币借贷差额
                    if (suppCfAmount.compareTo(BigDecimal.ZERO) != 0) {
                        newSuppcfAmount =
                            entryRow.getBigDecimal("flocaldebit").subtract(entryRow.getBigDecimal("flocalcredit"));
                    }
                }
                else if (voucherSummary.isHasPL && voucherSummary.isNoCashAndPL
                    && (voucherSummary.cashSuppcfAmount.signum() == 0
                    || GLBillParamEnum.VOUCHER_SYNC_CFAMT_MATCH_ENTRY.getBooleanValue())) {
                    // 使用借贷绝对值来计算，正负与源补充资料一致
                    BigDecimal localAmtAbs =
                        entryRow.getBigDecimal("flocaldebit").add(entryRow.getBigDecimal("flocalcredit"))
                            .abs();
                    newSuppcfAmount = localAmtAbs.multiply(new BigDecimal(suppCfAmount.signum()));
                }
                else if (voucherSummary.isHasPL && voucherSummary.isNoCashAndPL) {
                    // 按源补充资料占比分摊目标补充资料合计
                    BigDecimal cashSuppcfAmount = voucherSummary.cashSuppcfAmount;
                    // The int 4 is the legacy BigDecimal rounding code for HALF_UP. Example:
                    // source supplementary total 200, entry 50 and new total 1400 give rate 0.25
                    // and 350.
                    BigDecimal rate =
                        suppCfAmount != null && suppCfAmount.compareTo(BigDecimal.ZERO) != 0 ? suppCfAmount.divide(
                            cashSuppcfAmount, 15, 4) : BigDecimal.ZERO;
                    BigDecimal newcashSuppcfAmount = voucherSummary.newcashSuppcfAmount;
                    newSuppcfAmount =
                        newcashSuppcfAmount.multiply(rate).setScale(destLocCurrency.getInt("amtprecision"), 4);
                    // 累加用于尾差调整
                    voucherSummary.newSuppcfAmountTotal =
                        voucherSummary.newSuppcfAmountTotal.add(newSuppcfAmount);
                    // 记录绝对值最大的补充资料分录，用于尾差调整
                    if (maxSuppCfAmount.compareTo(newSuppcfAmount.abs()) < 0) {
                        maxSuppCfAmount = newSuppcfAmount.abs();
                        voucherSummary.maxLocalSuppcfEntry.setSuppCfInfo(vid, entryid, newSuppcfAmount);
                    }
                }
                // If this entry is the current largest main cash flow entry, its new supplementary
                // amount is stored so that the balancing step can adjust both together.
                if (null != newSuppcfAmount
                    && Objects.equals(entryid, voucherSummary.maxLocalMaincfEntry.entryId)) {
                    // 同步最大主表现金流量分录的补充资料金额
                    voucherSummary.maxLocalMaincfEntry.suppcfamount = newSuppcfAmount;
                }
            }
            // Queues the new values for this entry, passing null for any amount the branches above
            // did not compute.
            batchUpdateEntriesUtil.addToBatchUpdateEntries(vid, entryid, newMainCfAmount, newSuppcfAmount);
        }

        // 最后一批更新数据
        batchUpdateEntriesUtil.lastBatchUpdate();

        // Balances main cash flow per voucher. When the total is non-zero and its absolute value
        // differs from the new cash total, the difference goes to the largest entry, subtracted
        // for outflow items. Example: new cash 7000 and entries 2100 + 4899.99 give a difference
        // of 0.01, so 4899.99 becomes 4900.00.
        for (VoucherSummary vchSummary : destVoucherSummaryMap.values()) {
            BigDecimal newMainCfAmountTotal = vchSummary.newMainCfAmountTotal;
            BigDecimal newCashLocalAmount = vchSummary.newCashLocalAmount;
            // 主表现金流量合计与现金本位币合计不一致时，将差额调整到最大主表现金流量分录上
            if (newMainCfAmountTotal != null && newMainCfAmountTotal.compareTo(BigDecimal.ZERO) != 0
                && newMainCfAmountTotal.abs().compareTo(newCashLocalAmount.abs()) != 0
                && null != vchSummary.maxLocalMaincfEntry.entryId) {
                BigDecimal subtract = newCashLocalAmount.subtract(newMainCfAmountTotal);
                BigDecimal maincfamount = vchSummary.maxLocalMaincfEntry.maincfamount;
                BigDecimal newmaincfamount;
                if ("o".equals(vchSummary.maxLocalMaincfEntry.maincfitemDirection)) {
                    newmaincfamount = maincfamount.subtract(subtract);
                }
                else {
                    newmaincfamount = maincfamount.add(subtract);
                }
                BigDecimal newSuppcfAmount = null;
                if (vchSummary.maxLocalMaincfEntry.suppcfamount != null) {
                    DynamicObject acct = vchSummary.maxLocalMaincfEntry.account;
                    boolean isdealactivity = vchSummary.maxLocalMaincfEntry.maincfitemIsdealactivity;
                    String direction = vchSummary.maxLocalMaincfEntry.maincfitemDirection;
                    // 有现金时，非现金、非损益类科目且为处置活动的分录，补充资料随主表现金流量调整
                    if (!GLUtil.isCashAcct(acct) && vchSummary.isHasCash && !GLUtil.isPLAcct(acct) && isdealactivity) {
                        if ("o".equals(direction)) {
                            newSuppcfAmount = newmaincfamount.negate();
                        }
                        else {
                            newSuppcfAmount = newmaincfamount;
                        }
                        // 以新值替换旧值同步到补充资料合计中
                        vchSummary.newSuppcfAmountTotal =
                            vchSummary.newSuppcfAmountTotal.subtract(vchSummary.maxLocalMaincfEntry.suppcfamount)
                                .add(newSuppcfAmount);
                    }
                }
                batchUpdateEntriesUtil.addToBatchUpdateEntries(vchSummary.maxLocalMaincfEntry.id,
                    vchSummary.maxLocalMaincfEntry.entryId, newmaincfamount, newSuppcfAmount);
            }

            BigDecimal newSuppcfAmountTotal = vchSummary.newSuppcfAmountTotal;
            BigDecimal cashSuppcfAmount = vchSummary.newcashSuppcfAmount;
            // 无现金有损益时，补充资料合计的尾差调整到最大补充资料分录上
            if (!vchSummary.isHasCash && vchSummary.isHasPL && vchSummary.isNoCashAndPL
                && newSuppcfAmountTotal.compareTo(BigDecimal.ZERO) != 0
                && newSuppcfAmountTotal.abs().compareTo(cashSuppcfAmount.abs()) != 0
                && null != vchSummary.maxLocalSuppcfEntry.entryId) {
                BigDecimal newSuppcfAmount = vchSummary.maxLocalSuppcfEntry.suppcfamount.add(cashSuppcfAmount.subtract(newSuppcfAmountTotal));
                batchUpdateEntriesUtil.addToBatchUpdateEntries(vchSummary.maxLocalSuppcfEntry.id,
                    vchSummary.maxLocalSuppcfEntry.entryId, null, newSuppcfAmount);
            }
            // Flushes after each voucher's adjustments, so queued updates do not wait for the end
            // of the loop.
            batchUpdateEntriesUtil.lastBatchUpdate();
        }
    }

    /**
     * Returns the source ids that have no relation to this destination book yet. Each already
     * related id not synced in this run for the book's type is recorded in the history and gets
     * the "already generated" message naming the book type. Example: ids {1, 2, 3} with a relation
     * for 2 return {1, 3}.
     */
    private Set<Object> getNoRelationSrcVchs(DynamicObject destBook, List<Object> srcVchIDs,
        Map<Long, Set<Object>> succeedCache) {

        // 查找已经协同到目标账簿的源凭证ID数组
        DataSet srcidSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher_relation", "srcvoucherid",
            new QFilter[] {new QFilter("destbook", "=", destBook.getPkValue()),
                new QFilter("srcvoucherid", "in", srcVchIDs)}, null);

        Set<Object> hasVched = new HashSet<>(4);
        for (Row row : srcidSet) {
            hasVched.add(row.get("srcvoucherid"));
        }

        // 待协同的源凭证ID
        Set<Object> bookVL = new HashSet<>(srcVchIDs);
        // 已经过协同的源凭证不再参与本次协同
        bookVL.removeAll(hasVched);


        Set<Object> suids = succeedCache.get(destBook.getLong("bookstype.id"));
        for (Object vchedid : hasVched) {
            if (suids != null && suids.contains(vchedid)) {
                continue;
            }
            // 已经协同过，就直接加入到历史协同过中
            syncedVoucherIdsHistory.put(destBook.getLong("id"), (Long)vchedid);
            // 记录已协同过的错误信息
            globalErrorCache.put((Long)vchedid,
                String.format(ResManager.loadKDString("已生成过账簿“%s”的折算凭证。",
                    "SynBookVoucherService_16", "fi-gl-mservice"), destBook.getString("bookstype.name")));
        }

        return bookVL;
    }

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        // The tracker must exist before the base operation runs executeOperate, which adds to it.
        voucherRefTrackerCollector = new VoucherRefTrackerCollector(ids.length);
        OperationResult sr = super.excute(ids);

        if (!globalErrorCache.isEmpty()) {
            // Each collected error becomes an error info with the bill number as prefix, and its
            // id is removed from the success list. A voucher can therefore be reported failed even
            // if part of its processing succeeded.
            for (Map.Entry<Long, String> me : globalErrorCache.entrySet()) {
                OperateErrorInfo eo = new OperateErrorInfo();
                eo.setPkValue(me.getKey());
                eo.setMessage(idAndNo.get(me.getKey()) + "：" + me.getValue());
                eo.setTitle(getOpName());
                eo.setErrorLevel(ErrorLevel.Error.toString());
                sr.addErrorInfo(eo);
                sr.getSuccessPkIds().remove(me.getKey());
            }
        }

        return sr;
    }

    /**
     * 按源账簿分组凭证
     */
    private void groupByBook(DynamicObject[] voucherArr) {
        // Indexes the vouchers by id, keeps their bill numbers for error messages and groups their
        // ids by source book. A voucher id given twice is stored once.
        for (DynamicObject dy : voucherArr) {
            vouchers.put(dy.getLong("id"), dy);
            idAndNo.put(dy.getLong("id"), dy.getString("billno"));
            long bookID = dy.getLong("book.id");
            bookIdVchIdMap.putIfAbsent(bookID, new HashSet<>());
            Set<Long> vchids = bookIdVchIdMap.get(bookID);
            vchids.add(dy.getLong("id"));
        }
    }

    private void cacheSrcBook(Set<Long> srcBookIds) {
        // Keys of the loaded map are converted through their text to Long so that lookups in
        // bookDynCache by Long id match.
        Map<Object, DynamicObject> bookIdDynMap =
            BusinessDataServiceHelper.loadFromCache(srcBookIds.toArray(), "gl_accountbook");
        bookDynCache.putAll(bookIdDynMap.entrySet().stream()
            .collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
    }

    /**
     * Loads the enabled rules for the source book type that the organization may use, restricted
     * to real-time rules when the real-time option is present. Cross-org rules must have a line
     * from this organization, and to the chosen destination organization when one was given.
     * Non-cross rules are added only when no destination organization was chosen or it is this
     * organization. A chosen destination book type narrows both queries.
     */
    private DynamicObject[] getRules(long orgId, long booksTypeId) {
        boolean realTime = getOption().containsVariable(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName());
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFBuilder ruleFilterBuilder = new QFBuilder();
        ruleFilterBuilder.add(baseFilter);
        ruleFilterBuilder.add(enableFilter);
        if (realTime) {
            ruleFilterBuilder.add(RULE_SCHEMA.exeWay.toFilter("ontime"));
        }
        ruleFilterBuilder.add("sourceaccbooktype.id", "=", booksTypeId);
        ruleFilterBuilder.add("iscrossorgsyn", "=", true);
        // 源组织一致
        ruleFilterBuilder.add("entryentity.sourceorg", "=", orgId);
        // 目标组织一致
        long selectDestOrgId = Long.parseLong(getOption().getVariableValue("Option_DestOrgId", "0"));
        if (selectDestOrgId != 0) {
            ruleFilterBuilder.add("entryentity.targetorg", "=", selectDestOrgId);
        }
        // 目标账簿类型 == 前端选择的目标账簿类型
        if (selectDestBookTypeId > 0) {
            ruleFilterBuilder.add("targetaccbooktype.fbasedataid", "=", selectDestBookTypeId);
        }
        DynamicObject[] ruleDyns =
            BusinessDataServiceHelper.load("gl_voucher_rulecondition",
                "voucherfilterjson,targetaccbooktype.id,targetstatus,entrymerge,org.id,createorg.id,ismergeentry,"
                    + "iscrossorgsyn,entryentity.sourceorg,entryentity.targetorg,"
                    + "entryentity.synration,includetype,ratebybizdate",
                ruleFilterBuilder.toArray());
        // 未指定目标组织或目标组织为本组织时，再加载非跨组织规则
        if (selectDestOrgId == 0 || orgId == selectDestOrgId) {
            ruleFilterBuilder = new QFBuilder();
            ruleFilterBuilder.add(baseFilter);
            ruleFilterBuilder.add(enableFilter);
            if (realTime) {
                ruleFilterBuilder.add(RULE_SCHEMA.exeWay.toFilter("ontime"));
            }
            ruleFilterBuilder.add("sourceaccbooktype.id", "=", booksTypeId);
            ruleFilterBuilder.add("iscrossorgsyn", "=", false);
            // 目标账簿类型 == 前端选择的目标账簿类型
            if (selectDestBookTypeId != 0) {
                ruleFilterBuilder.add("targetaccbooktype.fbasedataid", "=", selectDestBookTypeId);
            }
            DynamicObject[] ruleDynsOld = BusinessDataServiceHelper.load("gl_voucher_rulecondition",
                "voucherfilterjson,targetaccbooktype.id,targetstatus,entrymerge,org.id,createorg.id,ismergeentry,"
                    + "iscrossorgsyn,entryentity.sourceorg,entryentity.targetorg,"
                    + "entryentity.synration,includetype,ratebybizdate",
                ruleFilterBuilder.toArray());
            // Cross-org rules come before non-cross ones. sortRules keeps this order among rules
            // from the same creating organization.
            ruleDyns = Stream.concat(Arrays.stream(ruleDyns), Arrays.stream(ruleDynsOld)).toArray(DynamicObject[]::new);
        }

        return ruleDyns;
    }

    /**
     * Returns every given id when the rule has no filter JSON or the filter has no rows. Otherwise
     * it returns the ids of gl_voucher rows that match both the rule filter and the given ids.
     * JSON that cannot be parsed throws and ends the operation.
     */
    private List<Object> filterByRule(Set<Long> vchids, DynamicObject rule) {
        List<Object> validVoucherpkList = new ArrayList<>(vchids);
        String filterJson = rule.getString("voucherfilterjson");
        if (filterJson != null && !filterJson.trim().equals("")) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                FilterBuilder filterBuilder = new FilterBuilder(voucherMainEntityType, filterCondition);
                filterBuilder.buildFilter();
                QFilter qFilter = filterBuilder.getQFilter();
                QFilter idFilter = new QFilter("id", "in", vchids);
                validVoucherpkList = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[] {qFilter, idFilter},
                    null, -1);
            }
        }
        return validVoucherpkList;
    }

    /**
     * Source types other than "1" and "2" pass. Those two pass only when the rule lists them in
     * its include types; otherwise each gets its own error in the result. Example: include types
     * {"1"} let a type "1" voucher through and reject a type "2" one.
     */
    private List<Object> filterByVoucherType(List<Object> validVoucherPkList, Set<String> includeTypes,
        SingleBookSynResult singleBookSynResult) {
        List<Object> vchIdList = new ArrayList<>(8);
        for (Object vchId : validVoucherPkList) {
            DynamicObject voucherDyn = vouchers.get(vchId);
            String voucherType = voucherDyn.getString("sourcetype");
            if (!("1".equals(voucherType) || "2".equals(voucherType))) {
                vchIdList.add(vchId);
                continue;
            }
            // 包含了结转损益或期末调汇类型凭证
            if (includeTypes.contains(voucherType)) {
                vchIdList.add(vchId);
                continue;
            }
            // 提示结转损益凭证不支持凭证折算
            if ("1".equals(voucherType)) {
                singleBookSynResult.addErrorInfo((Long)vchId,
                    ResManager.loadKDString("“结转损益”类型凭证不支持凭证折算。",
                        "SynBookVoucherService_25", "fi-gl-mservice"));
                continue;
            }
            // 提示期末调汇凭证不支持凭证折算
            singleBookSynResult.addErrorInfo((Long)vchId,
                ResManager.loadKDString("“期末调汇凭证”不支持“凭证折算”。",
                    "SynBookVoucherService_26", "fi-gl-mservice"));
        }
        return vchIdList;
    }

    /**
     * Keeps only the values "1" and "2" from the comma-separated field. Example: "1,3,2" gives
     * {"1", "2"}.
     */
    private Set<String> getIncludeTypes(DynamicObject rule) {
        Set<String> includeTypeSet = new HashSet<>(8);
        String[] includeTypes = rule.getString("includetype").split(",");
        for (String includeType : includeTypes) {
            if ("1".equalsIgnoreCase(includeType) || "2".equalsIgnoreCase(includeType)) {
                includeTypeSet.add(includeType);
            }
        }
        return includeTypeSet;
    }

    /**
     * Merging is on when the rule value is missing or equals "A". Example: "B" turns it off.
     */
    private boolean checkIsMerge(String ismergeentry) {
        return ismergeentry == null || ismergeentry.equals("A");
    }

    /**
     * Reads the three merge switches from the rule's JSON when merging is on. With merging off or
     * blank JSON, the options keep the defaults of a new EntryMergeOption.
     */
    private EntryMergeOption initEntryMergeOption(boolean isMergeEntry, String mergeJson) {
        EntryMergeOption entryMergeOption = new EntryMergeOption();
        if (isMergeEntry && StringUtils.isNotBlank(mergeJson)) {
            Map entryMap = SerializationUtils.fromJsonString(mergeJson, Map.class);
            entryMergeOption.setDcMerge((Boolean)entryMap.get("dcdiff"));
            entryMergeOption.setDescriptionMerge((Boolean)entryMap.get("despdiff"));
            entryMergeOption.setPriceMerge((Boolean)entryMap.get("pricediff"));
        }
        return entryMergeOption;
    }

    /**
     * A chosen destination book type overrides the rule's target types. The books of those types
     * in the target organizations are loaded and also added to bookDynCache.
     */
    private Map<Object, DynamicObject> loadTargetBooks(DynamicObject rule, Set<Long> targetOrgIds) {
        Set<Long> targetBookTypeIdSet;
        // 指定了目标账簿类型时只取该类型，否则取规则上的目标账簿类型
        if (selectDestBookTypeId > 0) {
            targetBookTypeIdSet = new HashSet<>(Collections.singleton(selectDestBookTypeId));
        }
        else {
            targetBookTypeIdSet = rule.getDynamicObjectCollection("targetaccbooktype").stream()
                .map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        }

        // 目标组织下目标账簿类型的账簿
        QFBuilder bookFilterBuilder = new QFBuilder();
        bookFilterBuilder.add("org", "in", targetOrgIds);
        bookFilterBuilder.add("bookstype", "in", targetBookTypeIdSet);
        Map<Object, DynamicObject> targetBookDynMap =
            BusinessDataServiceHelper.loadFromCache("gl_accountbook", bookFilterBuilder.toArray());
        bookDynCache.putAll(targetBookDynMap.entrySet().stream()
            .collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
        return targetBookDynMap;
    }

    /**
     * Requests one lock per source voucher, grouped by the destination book id, under the current
     * operation key. The result is keyed by the requested data id strings. Granted locks are
     * rebuilt with the same keys into the shared list so batchRelease can free them. A refused
     * lock stores an error under the voucher id.
     */
    private void customMutex(List<Object> validVoucherpkList, long destBookID,
        List<Map<String, Object>> allLockedInfoList, String bookstypeName) {
        List<Map<String, Object>> lockInfoList = validVoucherpkList.stream().map(srcVch -> {
            Map<String, Object> lockInfo = new HashMap<>();
            lockInfo.put("dataObjId", srcVch.toString());
            lockInfo.put("operationKey", getOperationContext().getOperationKey());
            lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
            lockInfo.put("groupId", destBookID + "");
            return lockInfo;
        }).collect(Collectors.toList());

        Map<String, Boolean> batchRequired = DataMutex.create().batchrequire(lockInfoList);
        batchRequired.forEach((pk, isSuccess) -> {
            if (isSuccess) {
                Map<String, Object> lockInfo = new HashMap<>();
                lockInfo.put("dataObjId", pk);
                lockInfo.put("operationKey", getOperationContext().getOperationKey());
                lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
                lockInfo.put("groupId", destBookID + "");
                allLockedInfoList.add(lockInfo);
            }
            else {
                // 获取锁失败，记录错误信息
                if (DebugTrace.enable()) {
                    logger.info("vch id %s is on syn.", pk);
                }
                globalErrorCache.put(Long.parseLong(pk),
                    ResManager.loadKDString("正在协同到账簿【】，无需重复协同。", "SynBookVoucherService_15",
                        "fi-gl-mservice", bookstypeName));
            }
        });
    }

    /**
     * Voucher type name to type for the types visible to an organization, cached in the thread
     * cache per organization. When two types share a name, the one read last wins.
     */
    private Map<String, DynamicObject> getVchTypeNameDynMap(long orgId) {
        return (Map<String, DynamicObject>)ThreadCache.get("SynBookVoucherService_getAllVoucherTypes_" + orgId, () -> {
            QFilter vchTypeFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            Map<Object, DynamicObject> vchTypeDynMap =
                BusinessDataServiceHelper.loadFromCache("gl_vouchertype", vchTypeFilter.toArray());
            return vchTypeDynMap.values().stream()
                .collect(Collectors.toMap(x -> x.getString("name"), x -> x, (oldVal, newVal) -> newVal));
        });
    }

    /**
     * Deletes the entries already written under the built destination ids after a merge failure,
     * since those vouchers are never saved.
     */
    private void deleteFailedVoucherEntriesInException(Set<Object> destVids) {
        String sqlTag = "deleteFailedVoucherEntriesInException";
        VoucherEntryDBHelper.deleteEntryById(destVids, sqlTag);
    }

    /**
     * Deletes destination vouchers that failed save or submit inside a required transaction. On
     * any error it marks the transaction for rollback and rethrows, so the exception leaves
     * dealBySingleDestBook.
     */
    private void deleteFailedVouchers(DynamicObjectType vchDType, Set<Object> failedVids) {
        if (CollectionUtils.isEmpty(failedVids)) {
            return;
        }
        logger.info("deleteFailedVouchers failedVids: {}", failedVids);
        try (TXHandle h = TX.required("deleteFailedVouchers")) {
            try {
                BusinessDataWriter.delete(vchDType, failedVids.toArray());
            }
            catch (Throwable e) {
                h.markRollback();
                logger.error("deleteFailedVouchers error, failedVids: {}", failedVids, e);
                throw e;
            }
        }
    }

    @Override
    protected void release() {
        super.release();
        // The null check covers a release without a prior excute call.
        if (voucherRefTrackerCollector != null) {
            voucherRefTrackerCollector.close();
        }
    }

    /**
     * Prefix for failures of each operation. The check operation has no case and gets an empty
     * prefix.
     */
    private String getTipMsgByOp(String op) {
        switch (op) {
            case "save":
                return ResManager.loadKDString("折算凭证保存失败：", "SynBookVoucherService_8",
                    "fi-gl-mservice");
            case "submit":
                return ResManager.loadKDString("折算凭证提交失败：", "SynBookVoucherService_9",
                    "fi-gl-mservice");
            case "audit":
                return ResManager.loadKDString("折算凭证审核失败：", "SynBookVoucherService_23",
                    "fi-gl-mservice");
            case "post":
                return ResManager.loadKDString("折算凭证过账失败：", "SynBookVoucherService_24",
                    "fi-gl-mservice");
            default:
                return "";
        }
    }

    /**
     * Returns the audited destination ids whose source voucher has cashier status "c". Example:
     * relations 20→1 and 21→2 with both audited and only source 1 checked return [20].
     */
    private List<Object> getCheckVoucherIds(List<Object> successPkIds, Map<Object, DynamicObject> relMap) {
        // key: 源凭证id；value: 审核成功的目标凭证id
        Map<Long, Set<Long>> srcToDestVchIdMap = new HashMap<>(8);
        for (Map.Entry<Object, DynamicObject> relEntry : relMap.entrySet()) {
            // 只取审核成功的目标凭证
            if (!successPkIds.contains(relEntry.getKey())) {
                continue;
            }
            long srcVchId = relEntry.getValue().getLong("srcvoucherid");
            Set<Long> destVchIdSet = srcToDestVchIdMap.computeIfAbsent(srcVchId, k -> new HashSet<>(8));
            destVchIdSet.add((Long)relEntry.getKey());
        }
        // 1、已查看的凭证，才需要继续处理
        List<Object> checkSrcVchIdList = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
            new QFilter[] {new QFilter("id", "in", srcToDestVchIdMap.keySet()),
                new QFilter("ischeck", "=", "c")}, null, -1);

        // 2、返回审核成功的目标凭证id
        List<Object> needCheckIdList = new ArrayList<>(8);
        for (Object checkSrcVchId : checkSrcVchIdList) {
            if (CollectionUtils.isEmpty(srcToDestVchIdMap.get(checkSrcVchId))) {
                continue;
            }
            needCheckIdList.addAll(srcToDestVchIdMap.get(checkSrcVchId));
        }

        return needCheckIdList;
    }

    /**
     * Loads the vouchers of both sides that are audited or posted, then copies the source's
     * auditor, cashier and poster data onto each paired destination. Only destination ids from the
     * success list are loaded, so other pairs drop out at the null check, as do pairs whose source
     * is neither audited nor posted.
     */
    private void updateOperatorAndTime(List<Object> succVchIdSet, Map<Object, DynamicObject> relMap) {
        // key: 目标凭证id；value: 源凭证id
        Map<Long, Long> destToSrcVchIdMap = new HashMap<>(8);
        for (Map.Entry<Object, DynamicObject> relEntry : relMap.entrySet()) {
            destToSrcVchIdMap.put((Long)relEntry.getKey(), relEntry.getValue().getLong("srcvoucherid"));
        }
        Set<Long> allVchIdSet = new HashSet<>(destToSrcVchIdMap.values());
        succVchIdSet.forEach(id -> allVchIdSet.add((Long)id));
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        statusFilter.or(new QFilter("ispost", "=", true));
        // 筛选出已审核或已过账凭证的字段
        DynamicObject[] voucherDyns =
            BusinessDataServiceHelper.load("gl_voucher", String.join(",", "id", "auditor", "auditdate", "poster",
                "posttime", "cashier", "billstatus", "ischeck", "ispost"), new QFilter[] { new QFilter("id", "in", allVchIdSet), statusFilter });
        // key: 凭证id；value: 该凭证
        Map<Long, DynamicObject> idToVoucherMap = new HashMap<>(8);
        for (DynamicObject voucherDyn : voucherDyns) {
            idToVoucherMap.put(voucherDyn.getLong("id"), voucherDyn);
        }
        Set<DynamicObject> updateDynSet = new HashSet<>(8);
        for (Map.Entry<Long, Long> destToSrcVchIdEntry : destToSrcVchIdMap.entrySet()) {
            Long destVchId = destToSrcVchIdEntry.getKey();
            Long srcVchId = destToSrcVchIdEntry.getValue();
            DynamicObject destVchDyn = idToVoucherMap.get(destVchId);
            DynamicObject srcVchDyn = idToVoucherMap.get(srcVchId);
            // 未审核或未过账的凭证不在查询结果中，跳过
            if (destVchDyn == null || srcVchDyn == null) {
                continue;
            }
            setOperatorAndTime(destVchDyn, srcVchDyn);
            updateDynSet.add(destVchDyn);
        }
        SaveServiceHelper.save(updateDynSet.toArray(new DynamicObject[0]));
    }

    /**
     * 设置目标凭证的用户和时间字段，与源凭证保持一致
     *
     * @param destVchDyn
     *            待更新的目标凭证
     * @param srcVchDyn
     *            源凭证
     */
    private void setOperatorAndTime(DynamicObject destVchDyn, DynamicObject srcVchDyn) {
        // 过账人，过账时间
        boolean post = destVchDyn.getBoolean("ispost");
        // The destination's own status decides what is copied, so a destination that was not
        // posted keeps its cleared poster fields.
        if (post) {
            destVchDyn.set("poster", srcVchDyn.get("poster"));
            destVchDyn.set("posttime", srcVchDyn.get("posttime"));
        }

        // 出纳
        String check = destVchDyn.getString("ischeck");
        // The cashier is copied only when the destination voucher itself has cashier status "c".
        if ("c".equals(check)) {
            destVchDyn.set("cashier", srcVchDyn.get("cashier"));
        }

        // 审核人，审核时间
        String billStatus = destVchDyn.getString("billstatus");
        // Audit data are copied only for destination vouchers in status "C", the audited state the
        // loading filter also selects.
        if ("C".equals(billStatus)) {
            destVchDyn.set("auditor", srcVchDyn.get("auditor"));
            destVchDyn.set("auditdate", srcVchDyn.get("auditdate"));
        }
    }
}
