/*
 * Checks general-ledger account-book records before they are saved. validate() makes one pass per
 * entity. It rejects a bad cash-flow start period, empty related-entry rows, budget or
 * multi-local-currency changes made without a licence, and half-filled currency and rate-table
 * pairs. For a book that already has an id, it reloads the stored row and locks a set of fields
 * chosen by initialization state and references, then puts a change summary in the thread cache.
 * Numbers are then generated or checked for duplicates against the database and within the batch,
 * and the org is checked against the accounting system. Stored budget flags for the whole batch
 * are read in one query before the loop.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.util.AccountBookUtil;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.LocalCurrencyUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.CashFlowItemHelper;

/**
 * Each error is attached to its own ExtendedDataEntity through addErrorMessage or addMessage. Many
 * checks end that entity's pass with continue, so later checks only see records that passed the
 * earlier ones.
 */
public class AccountBookAddValidator extends AbstractValidator {

    /**
     * 已结束初始化、已有初始化数据或凭证引用时不允许修改的字段
     */
    private static final String[] BIZ_CHECK_FIELD = new String[]{"number", "org", "bookstype", "accounttable", "basecurrency", "exratetable", "periodtype", "startperiod", "accountingsys", "curperiod"};
    /**
     * 账簿被引用时不允许修改的基础字段
     */
    private static final String[] BASEDATA_CHECK_FIELD = new String[] {"number","org","bookstype","accounttable","accountingsys"};
    /**
     * 账簿未被引用时不允许修改的字段
     */
    private static final String[] UNBIZ_CHECK_FIELD = new String[] {"accountingsys","org","bookstype","number"};
    /**
     * 非业务单元账簿不允许修改的字段
     */
    private static final String[] NOT_LEAF_ORG_CHECK_FIELD = new String[]{"accountingsys", "org", "bookstype", "startperiod"};
    /**
     * Performance-group name passed to LicenseServiceHelper.checkPerformGroup when a book's budget
     * flag is switched.
     */
    private static final String BUDGET_GROUP = "PRO_GL_GA";
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(AccountBookAddValidator.class);

    @Override
    public void validate() {
        // Numbers already seen in this save. Only the single-org path without multiplechoiceorg
        // fills it, so two new books sharing a number in one batch are caught even though neither
        // is stored yet.
        Set<String> numberSet = new HashSet<>(dataEntities.length);
        // Stored isbudget per id, fetched once for the batch. New records have no entry and are
        // treated as stored false below.
        Map<Long, Boolean> bookIdToBudgetMap = getBookIdToBudget();
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject accountBook = dataEntity.getDataEntity();
            String number = accountBook.getString("number");
            // Stays true for records without a stored id, which decides later whether a code rule
            // may clear the typed number.
            boolean isAdd = true;
            Object id = accountBook.get("id");
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 现金流量
            long cashflowInitPeriod = dynamicObject.getLong(GLField.id_("cashinitperiod"));
            long curPeriod = dynamicObject.getLong(GLField.id_("curperiod"));
            long startperiod = dynamicObject.getLong(GLField.id_("startperiod"));
            // A cash-flow start period needs a current period. For example, curperiod 0 with
            // cashinitperiod set fails here. With both set, a start period id greater than the
            // cash-flow id fails in the next branch.
            if (curPeriod == 0 && cashflowInitPeriod != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("账簿未设置启用期间，无法设置现金流量启用期间。", "AccountBookAddValidator_3", "fi-gl-opplugin", new Object[0]));
                continue;
            } else if (cashflowInitPeriod != 0 && startperiod > cashflowInitPeriod) {
                addErrorMessage(dataEntity, ResManager.loadKDString("现金流量启用期间不得早于账簿启用期间。", "AccountBookAddValidator_7", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            // Stops at the first related-book or related-org row that is empty; the helper has
            // already recorded the message.
            if(!validateRelateBizEntry(dataEntity,accountBook)){
                continue;
            }
            // The licence is only consulted when isbudget differs from the stored value, so saving
            // an unchanged budget book needs no licence.
            if (!checkHasLicense(accountBook.getBoolean("isbudget"), bookIdToBudgetMap.getOrDefault(id, false))) {
                addMessage(dataEntity, ResManager.loadKDString("无许可，禁止修改预算会计。", "AccountBookAddValidator_10", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            // The multi-currency checks run for new and existing books alike, before the update
            // path loads anything.
            final boolean enableMulLocalCurrency = accountBook.getBoolean("enablemullocalcur");
            // Whether this flag value may be saved depends on the multi-local-currency feature
            // licence.
            if (!LocalCurrencyUtil.canUseMulLocalCurrency(enableMulLocalCurrency)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("无“多本位币”特性许可，无法保存。", "AccountBookAddValidator_22", "fi-gl-opplugin", new Object[0]));
                continue;
            }
            if (enableMulLocalCurrency) {
                // Each config entry names one currency field and its exchange-rate field on
                // gl_accountbook.
                List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook");
                List<String> curAndExRateTableFieldList = AccountBookUtil.getCurAndExRateTableFields();
                List<DynamicObject> curAndExRateTableList = new ArrayList<>(curAndExRateTableFieldList.size());
                for (final String field : curAndExRateTableFieldList) {
                    curAndExRateTableList.add(accountBook.getDynamicObject(field));
                }
                // Rejected when every currency and rate-table field is empty. The tip wraps each
                // configured name in corner quotes followed by the enumeration comma, and the last
                // comma is removed; for configs A and B the tip reads “A”、“B”.
                if (curAndExRateTableList.stream().allMatch(Objects::isNull)) {
                    StringBuilder tip = new StringBuilder();
                    configVOList.forEach(configVO -> tip.append("“").append(configVO.getName().getLocaleValue()).append("”、"));
                    tip.deleteCharAt(tip.length() - 1);
                    addErrorMessage(dataEntity, ResManager.loadKDString("开启“多本位币核算”后，%s不能同时为空。", "AccountBookAddValidator_19", "fi-gl-opplugin", tip.toString()));
                    continue;
                }
                // Each pair must be both filled or both empty. The first half-filled pair records
                // one message and ends this loop, while the rest of the record's validation
                // continues.
                for (LocalCurrencyConfigVO configVO : configVOList) {
                    final DynamicObject currency = accountBook.getDynamicObject(configVO.getCurrencyField());
                    final DynamicObject exRateTable = accountBook.getDynamicObject(configVO.getExRateField());
                    if ((Objects.isNull(currency) && Objects.nonNull(exRateTable)) || (Objects.nonNull(currency) && Objects.isNull(exRateTable))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("多本位币核算的“本位币”和“汇率表”必须同时有值。", "AccountBookAddValidator_20", "fi-gl-opplugin", new Object[0]));
                        break;
                    }
                }
            }
            // Update path: a non-zero id means the book is stored, so its stored number,
            // business-unit flag and cash-flow state are read for comparison.
            if (!Objects.isNull(id) && !id.equals(0L)) {
                isAdd = false;
                QFilter qf = new QFilter("id", "=", id);
                DynamicObject record = QueryServiceHelper.queryOne("gl_accountbook",
                        "number, isbizunit, cashinitperiod, isendinitcashflow, "
                                + "cashinitperiod.number cashinitperiodnumber",
                        new QFilter[]{qf});
                if (record != null) {
                    // Only business-unit books get the cash-flow and reference-based locks; other
                    // books only protect NOT_LEAF_ORG_CHECK_FIELD.
                    if(record.getBoolean("isbizunit")) {
                        // 判断现金流量启用期间，是否允许修改，是否已经业务数据
                        long oldCashflowInitPeriod = record.getLong("cashinitperiod");
                        if (oldCashflowInitPeriod != cashflowInitPeriod) {
                            // checkPeriod picks how far cash-flow business must be checked.
                            // Clearing the period checks up to the largest period, and moving it
                            // later checks up to the new period. Moving it earlier leaves 0, so no
                            // business check runs; old 5 and new 8 checks 8, while old 8 and new 5
                            // skips.
                            long checkPeriod = 0;
                            if (cashflowInitPeriod == 0) {
                                // 取账簿最大期间
                                checkPeriod = PeriodUtil.MAX_PERIOD;
                            } else if(oldCashflowInitPeriod < cashflowInitPeriod){
                                // 否则取新的现金流量启用期间
                                checkPeriod = cashflowInitPeriod;
                            }
                            // Once cash-flow initialization has ended, any change to this period
                            // is refused, whatever checkPeriod holds.
                            if (record.getBoolean("isendinitcashflow")) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("现金流量初始化已结束，不允许修改现金流量的“启用期间”，请先反初始化现金流量并删除“现金流量初始化”数据后再试。", "AccountBookAddValidator_5", "fi-gl-opplugin", new Object[0]));
                                continue;
                            } else if (checkPeriod != 0) {
                                // A non-null result describes cash-flow business found for this
                                // org and book type before checkPeriod and becomes part of the
                                // error text.
                                String msg = CashFlowItemHelper.hasCashflowbiz(
                                        dynamicObject.getLong(GLField.id_("org")),
                                        dynamicObject.getLong(GLField.id_("bookstype")),
                                        checkPeriod);
                                if (msg != null) {
                                    // The message names a period number, taken from the submitted
                                    // period when present and otherwise from the stored number
                                    // queried above.
                                    String periodNumber;
                                    if(dynamicObject.get("cashinitperiod") != null){
                                        // 使用修改后的值
                                        periodNumber = dynamicObject.getDynamicObject("cashinitperiod").getString("number");
                                    }else{
                                        // 没有修改，使用oldData
                                        periodNumber = record.getString("cashinitperiodnumber");
                                    }
                                    // loadKDString yields the pattern and String.format fills %1$s
                                    // with the period number and %2$s with the helper's text.
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前账簿在%1$s期之前%2$s。",
                                            "AccountBookAddValidator_6",
                                            "fi-gl-opplugin", new Object[0]), periodNumber, msg));
                                    continue;
                                }
                            }
                        }
                        // Org and book type are reloaded from storage for the reference checks, so
                        // the submitted values do not affect them.
                        DynamicObject dataObj =  BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), "gl_accountbook", "org,bookstype");
                        boolean isRefered = AccountBookHelper.checkAccountBookIsRefered(dataObj);
                        // True when general-ledger initial balances or ended reciprocal initial
                        // data exist for the book.
                        boolean isInitBalances = checkInitBalances(dynamicObject);
                        boolean isEndInit = dynamicObject.getBoolean("isendinit");
                        // 是否能修改
                        if (isEndInit || isInitBalances||AccountBookHelper.checkVoucherRef(dataObj)) {
                            // 账簿结束业务初始化，账簿业务初始化，凭证被引用
                            checkIsChangedNotChangeField(dataEntity, BIZ_CHECK_FIELD);
                        } else if (isRefered){
                            // Referenced but not initialized: only the identity fields are locked,
                            // while currency, rate table and periods may still change.
                            checkIsChangedNotChangeField(dataEntity, BASEDATA_CHECK_FIELD);
                        } else {
                            // Neither initialized nor referenced: only accountingsys, org,
                            // bookstype and number are locked.
                            checkIsChangedNotChangeField(dataEntity,
                                    UNBIZ_CHECK_FIELD);
                        }
                        // 现金流量启用期间不得早于账簿当前期间
                        if(oldCashflowInitPeriod != cashflowInitPeriod){
                            // Read again after checkIsChangedNotChangeField, which may have reset
                            // curperiod to its stored value when BIZ_CHECK_FIELD applied, so this
                            // compares against that restored period.
                            long lastCurPeriod = dataEntity.getDataEntity().getLong(GLField.id_("curperiod"));
                            if(cashflowInitPeriod != 0 && lastCurPeriod > cashflowInitPeriod){
                                addErrorMessage(dataEntity, ResManager.loadKDString("现金流量启用期间不得早于账簿当前期间。",
                                        "AccountBookAddValidator_4", "fi-gl-opplugin", new Object[0]));
                            }
                        }
                    } else {
                        // Non-business-unit books may not change accounting system, org, book type
                        // or start period, whatever their reference state.
                        checkIsChangedNotChangeField(dataEntity, NOT_LEAF_ORG_CHECK_FIELD);
                    }
                    // Multi-local-currency fields are frozen once the book has any business, for
                    // business-unit and other books alike.
                    if ((AccountBookUtil.isHaveBiz(Collections.singleton((Long)id))) && AccountBookUtil.isChangedMulLocalCurrencyFields(accountBook)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前“会计账簿”已发生业务，“多本位币”相关的字段不允许修改。", "AccountBookAddValidator_18", "fi-gl-opplugin", new Object[0]));
                        continue;
                    }
                    // Stored values of the fields summarised in the change log; the entry
                    // collections are needed by getBookEntryProp and getOrgEntryProp.
                    DynamicObject dbData = BusinessDataServiceHelper.loadSingle(id, "gl_accountbook",
                            "number,org,accounttable,basecurrency,periodtype,startperiod,curperiod,cashinitperiod,"
                            + "b_entry.b_app,b_entry.b_relatebook,o_entry.o_app,o_entry.o_relateorg");
                    // Builds the change summary even when later checks add errors for this record.
                    cacheUpdateInfo(dbData, dynamicObject);
                    // An unchanged number needs no duplicate check, so the record's pass ends
                    // here; a changed number falls through to the number checks below.
                    if (number.equals(record.getString("number"))) {
                        continue;
                    }
                }
            } else {
                // New book: the cash-flow start period may not precede the current period. For
                // example, curperiod id 10 with cashinitperiod id 8 fails.
                if (cashflowInitPeriod != 0 && curPeriod > cashflowInitPeriod) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("现金流量启用期间不得早于账簿当前期间。",
                            "AccountBookAddValidator_4", "fi-gl-opplugin", new Object[0]));
                    continue;
                }
            }

            DynamicObjectCollection orgObjects = accountBook.getDynamicObjectCollection("multiplechoiceorg");
            // 核算体系
            long accountingSysId = accountBook.getLong("accountingsys.id");
            // With more than one selected org the number is cleared and not checked; with exactly
            // one, that org's number and code rule are used.
            if (!orgObjects.isEmpty()) {
                if (orgObjects.size() > 1) {
                    // 多选组织时不校验编码
                    dataEntity.getDataEntity().set("number", null);

                } else {
                    for (DynamicObject org : orgObjects) {
                        // fbasedataid holds the selected org object of the multi-select row.
                        DynamicObject orgObj = (DynamicObject) org.get("fbasedataid");
                        String orgNumber = orgObj.getString("number");
                        Long orgId = orgObj.getLong("id");
                        // An org that is a leaf of the main view must have a start period on its
                        // book.
                        if (checkIsLeafOrg(orgId, accountingSysId) && accountBook.getDynamicObject("startperiod") == null) {
                            addMessage(dataEntity, ResManager.loadKDString("实体组织账簿，启用期间不能为空。", "AccountBookAddValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                            continue;
                        }
                        // For a new book whose fixed code rule depends on the org, the typed
                        // number is cleared and org is set. doNumberValidate then builds the
                        // number again because it is blank.
                        if (isAdd && isExistCodeRuleInfoWithOrg(orgId, accountBook, dataEntity)) {
                            dataEntity.getDataEntity().set("number", null);
                            accountBook.set("org", orgObj);
                        }
                        // doNumberValidate generates the number if blank and reports a stored book
                        // with the same number.
                        doNumberValidate(orgNumber, accountBook, dataEntity, true);
                        checkOrgInAccountingSys(accountingSysId, orgId, dataEntity);
                    }
                }
            } else {
                // Single org field path: the number is generated if blank and checked against the
                // database, then against this batch.
                String orgNumber = accountBook.getDynamicObject("org").getString("number");
                doNumberValidate(orgNumber, accountBook, dataEntity, true);
                // 检查当前提交保存编码本身是否有重复
                boolean addSucc = true;
                if (!StringUtils.isEmpty(number)) {
                    // Uses the number as submitted, before doNumberValidate may have filled it;
                    // blank numbers skip the set and never collide here.
                    addSucc = numberSet.add(number);
                }
                if (!addSucc) {
                    addMessage(dataEntity, ResManager.loadKDString("会计账簿编码重复。", "AccountBookAddValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    // The start-period and accounting-system checks run only when the batch number
                    // check passed.
                    if (checkIsLeafOrg(accountBook.getLong("org_id"), accountingSysId)
                            && accountBook.getDynamicObject("startperiod") == null) {
                        addMessage(dataEntity, ResManager.loadKDString("实体组织账簿，启用期间不能为空。", "AccountBookAddValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        checkOrgInAccountingSys(accountingSysId, accountBook.getLong("org.id"), dataEntity);
                    }
                }
            }
        }
    }

    /**
     * 缓存更新信息
     * @param dynamicObject
     */
    private void cacheUpdateInfo(DynamicObject dbData, DynamicObject dynamicObject) {
        // head holds the stored number. descBuilder gets one sentence per changed basedata field
        // and one each for a changed related-book map and a changed related-org map.
        StringBuilder descBuilder = new StringBuilder();
        StringBuilder head = new StringBuilder();
        DataEntityPropertyCollection dataEntityPropertyCollection = dbData.getDataEntityType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityPropertyCollection) {
            String property = dataEntityProperty.getName();
            // The number only goes into the head and is never compared, so a renamed book is shown
            // under its stored number.
            if ("number".equals(property)) {
                head.append(String.format(ResManager.loadKDString("账簿编码：%s", "AccountBookAddValidator_17", "fi-gl-opplugin", new Object[0]), dbData.getString(dataEntityProperty.getName())));
                continue;
            }
            // Only basedata properties are compared, by their id strings; plain fields are not
            // listed. For example, org 100 changed to 200 gives a sentence with 100 as old and 200
            // as new.
            if (dataEntityProperty instanceof BasedataProp) {
                String oldValue = dbData.getString(property+"_id");
                String newValue = dynamicObject.getString(property+"_id");
                if (!oldValue.equals(newValue)) {
                    // The first placeholder is given an empty string, so each sentence starts with
                    // the Chinese comma.
                    descBuilder.append(String.format(ResManager.loadKDString("%1$s，“%2$s”从%3$s变更为%4$s。", "AccountBookAddValidator_13", "fi-gl-opplugin", new Object[0]), "", dbData.getDataEntityType().getProperties().get(property).getDisplayName().getLocaleValue(),
                            oldValue, newValue));
                }
            }
        }
        // 比较对比关联业务账簿
        Map<String, Set<Long>> dbBookEntry = getBookEntryProp(dbData);
        Map<String, Set<Long>> importBookEntry = getBookEntryProp(dynamicObject);
        // Map equality compares app ids and sets of related ids, so row order and repeated ids are
        // not reported as changes.
        if (!dbBookEntry.equals(importBookEntry)) {
            descBuilder.append(String.format(ResManager.loadKDString("%1$s，“关联业务账簿”从%2$s变更为%3$s。", "AccountBookAddValidator_14", "fi-gl-opplugin", new Object[0]), "",
                    dbBookEntry, importBookEntry));
        }
        // 比较关联业务组织
        Map<String, Set<Long>> dbOrgEntry = getOrgEntryProp(dbData);
        Map<String, Set<Long>> importOrgEntry = getOrgEntryProp(dynamicObject);
        if (!dbOrgEntry.equals(importOrgEntry)) {
            descBuilder.append(String.format(ResManager.loadKDString("%1$s，“关联业务组织”从%2$s改为%3$s。", "AccountBookAddValidator_15", "fi-gl-opplugin", new Object[0]), "", dbOrgEntry, importOrgEntry));
        }
        // With no differences a fixed no-change sentence is appended, so the summary never holds
        // only the number.
        if (StringUtils.isEmpty(descBuilder.toString())) {
            descBuilder.append(ResManager.loadKDString("相关字段无变更。", "AccountBookAddValidator_16", "fi-gl-opplugin", new Object[0]));
        }
        head.append(descBuilder);

        Long orgId = dbData.getLong("org_id");
        // The tuple pairs the stored org id with the summary text.
        Tuple<Long, String> value = new Tuple<>(orgId, head.toString());
        // The key is derived from the stored primary key, and ThreadCache keeps the value for the
        // current thread.
        String key = AccountBookHelper.genCacheKey(dbData.getPkValue());
        // 放到线程缓存中
        ThreadCache.put(key, value);
    }

    /**
     * 获取关联业务账簿：应用ID -> 关联账簿ID集合
     *
     * @param dynamicObject 当前对象
     */
    private Map<String, Set<Long>> getBookEntryProp(DynamicObject dynamicObject) {
        // Maps each b_entry row's app id to the set of its related book ids; when an app id
        // repeats, the later row's set replaces the earlier one.
        Map<String, Set<Long>> entryInfoMap = new HashMap<>(8);
        DynamicObjectCollection bEntrys = dynamicObject.getDynamicObjectCollection("b_entry");
        for (DynamicObject bEntry : bEntrys) {
            String currAppId = bEntry.getDynamicObject("b_app").getString("id");
            DynamicObjectCollection relateBooks = bEntry.getDynamicObjectCollection("b_relatebook");
            Set<Long> currRelateBookIds = relateBooks.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            entryInfoMap.put(currAppId, currRelateBookIds);
        }
        return entryInfoMap;
    }

    public static Map<String, Set<Long>> getOrgEntryProp(DynamicObject dynamicObject) {
        // Same mapping over o_entry rows and their related org ids, with the same rule that a
        // repeated app id keeps the last row.
        Map<String, Set<Long>> entryInfoMap = new HashMap<>(8);
        DynamicObjectCollection oEntrys = dynamicObject.getDynamicObjectCollection("o_entry");
        for (DynamicObject oEntry : oEntrys) {
            String currAppId = oEntry.getDynamicObject("o_app").getString("id");
            DynamicObjectCollection relateOrgs = oEntry.getDynamicObjectCollection("o_relateorg");
            Set<Long> currRelateBookIds = relateOrgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            entryInfoMap.put(currAppId, currRelateBookIds);
        }
        return entryInfoMap;
    }

    private boolean isExistCodeRuleInfoWithOrg(Long orgId, DynamicObject accountBook,
                                               ExtendedDataEntity dataEntity) {
        // Code rule for gl_accountbook resolved for this org id.
        CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_accountbook", accountBook,
                orgId.toString());
        // Returns true only when a rule with entries exists, does not allow manual edits, and some
        // entry's value attribute contains org; every other case returns false.
        if (null == coderule || coderule.getRuleEntry().isEmpty()) {
            return false;
        } else {
            if (coderule.getIsModifiable()) {
                return false;
            }
            for (CodeRuleEntryInfo codeRuleEntryInfo : coderule.getRuleEntry()) {
                if (StringUtils.isBlank(codeRuleEntryInfo.getValueAtribute())) {
                    continue;
                }
                // A substring match, so any value attribute containing org counts.
                if (codeRuleEntryInfo.getValueAtribute().indexOf("org") != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void doNumberValidate(String orgNumber, DynamicObject accountBook,
            ExtendedDataEntity dataEntity, boolean isSetNumber) {
        String number = accountBook.getString("number");
        DynamicObject bookstype = accountBook.getDynamicObject("bookstype");
        // Without a book type no number can be built, so the method records one error and stops.
        if (bookstype == null) {
            addMessage(dataEntity, ResManager.loadKDString("请选择账簿类型。", "AccountBookAddValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            return;
        }
        String booksTypeNumber = bookstype.getString("number");
        // A blank number is generated from the org number, the book-type number and the book;
        // isSetNumber decides whether the result is written back to the entity.
        if(StringUtils.isBlank(number)) {
            number = kd.fi.gl.util.AccountBookUtil.getAccountBookNumber(
                    orgNumber, booksTypeNumber, accountBook);
            if (isSetNumber){
                dataEntity.getDataEntity().set("number", number);
            }
        }
        // Any stored gl_accountbook with this number is a duplicate. The query does not exclude
        // the record's own id, and validate() skips this step for updates that keep their stored
        // number.
        QFilter[] numberFilter = {new QFilter("number", "=", number)};
        DynamicObject obj = QueryServiceHelper.queryOne("gl_accountbook", "id", numberFilter);
        if (obj != null) {
            addMessage(dataEntity, ResManager.loadKDString("会计账簿编码重复。", "AccountBookAddValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * 检查某些字段是否有修改
     * @param dataEntity dataEntity
     * @param checkFields 待检查字段
     */
    private void checkIsChangedNotChangeField(final ExtendedDataEntity dataEntity, String... checkFields) {
        DynamicObject newAccountBook = dataEntity.getDataEntity();
        // Loads the full stored book to compare with the submitted one.
        DynamicObject oldAccountBook = BusinessDataServiceHelper.loadSingle(Long.valueOf(newAccountBook.getLong("id")), "gl_accountbook");
        DataEntityPropertyCollection dataEntityProperties = newAccountBook.getDataEntityType().getProperties();
        for (String checkField : checkFields) {
            String newData;
            String oldData;
            // Basedata fields are compared by id, with an empty string for null; other fields by
            // getString.
            if (dataEntityProperties.get(checkField) instanceof BasedataProp) {
                newData = newAccountBook.getDynamicObject(checkField) == null ? "" : newAccountBook.getDynamicObject(checkField).getString("id");
                oldData = oldAccountBook.getDynamicObject(checkField) == null ? "" : oldAccountBook.getDynamicObject(checkField).getString("id");
            } else {
                newData = newAccountBook.getString(checkField);
                oldData = oldAccountBook.getString(checkField);
            }
            if (DebugTrace.enable()) {
                logger.info("checkField:{},newData:{},oldData:{}", checkField, newData, oldData);
            }
            // Counts as changed when exactly one side is empty or the new value differs. For
            // example, old A and new B is a change, while both empty is not.
            if ((StringUtils.isEmpty(newData) && StringUtils.isNotEmpty(oldData))
                || (StringUtils.isNotEmpty(newData) && StringUtils.isEmpty(oldData))
                || (StringUtils.isNotEmpty(newData) && !newData.equals(oldData))) {
                // 当前期间被修改时不报错，恢复为原值
                if ("curperiod".equals(checkField)) {
                    newAccountBook.set("curperiod", oldAccountBook.get("curperiod"));
                } else {
                    // text: 禁止修改“%s”。
                    addMessage(dataEntity,
                            String.format(ResManager.loadKDString("禁止修改“%s”。",
                                    "AccountBookAddValidator_12",
                                    "fi-gl-opplugin", new Object[0]),
                                    newAccountBook.getDataEntityType().getProperties().get(checkField).getDisplayName()
                                            .getLocaleValue()),
                            ErrorLevel.Error);
                }
            }
        }
    }

    private boolean checkInitBalances(DynamicObject dynamicObject) {
        // Initial balances exist when any non-deleted gl_initbalance row matches this book type
        // and org.
        QFilter typeQF = new QFilter("booktype", "=", dynamicObject.getLong("bookstype_id"));
        QFilter orgQF = new QFilter("org", "=", dynamicObject.getLong("org_id"));
        QFilter delQF = new QFilter("isdeleted", "=", false);
        boolean isInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[]{typeQF, orgQF, delQF});

        // AccountBookInfo is built from the book id alone, and its org, book type and account
        // table drive the reciprocal query.
        AccountBookInfo bookInfo = new AccountBookInfo(dynamicObject.getLong("id"));
        // 判断是否存在已结束初始化的往来期初数据
        DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getAccountTableId());
        Map<String, Object> booktypeIdMap = new HashMap<>(1);
        booktypeIdMap.put("var", bookInfo.getBookTypeId());
        // Keeps rows that have an end-init value and the same book type; the result is true when
        // either source has data.
        ds = ds.filter("isendinit != null and booktype = var", booktypeIdMap);
        return isInit || ds.hasNext();
    }

    private boolean checkIsLeafOrg(long orgId, long accountingSysId) {
        // 获取核算组织体系的主核算组织视图
        DynamicObject mainView = BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id", new QFilter[] {
                new QFilter("accountingsys", "=", accountingSysId),
                new QFilter("ismainview", "=", true)
        });
        // 判断核算组织是否是当前主视图下的叶子组织
        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[] {
                new QFilter("view", "=", mainView.get("id")),
                new QFilter("isleaf", "=", true),
                new QFilter("org", "=", orgId)})) {
            return true;
        }
        return false;
    }

    /**
     * 校验关联业务账簿关联业务组织是否填写
     * @param accountBook
     */
    private boolean validateRelateBizEntry(ExtendedDataEntity dataEntity, DynamicObject accountBook) {
        // Checks b_entry rows, then o_entry rows. The first row with no related items reports its
        // 1-based row number and stops; an empty third row gives row 3.
        DynamicObjectCollection bEntry = accountBook.getDynamicObjectCollection("b_entry");
        if (bEntry != null && !bEntry.isEmpty()) {
            for(int i=0;i<bEntry.size();i++) {
                DynamicObject row = bEntry.get(i);
                DynamicObjectCollection relateCols = row.getDynamicObjectCollection("b_relatebook");
                if(relateCols == null || relateCols.isEmpty()) {
                    //第{0}行关联业务账簿不能为空
                    addErrorMessage(dataEntity,ResManager.loadKDString("第%s行关联业务账簿不能为空。",
                            "AccountBookAddValidator_8",
                            "fi-gl-opplugin", new Object[]{i+1}));
                    return false;
                }
            }
        }
        DynamicObjectCollection oEntry = accountBook.getDynamicObjectCollection("o_entry");
        if (oEntry != null && !oEntry.isEmpty()) {
            for(int i=0;i<oEntry.size();i++) {
                DynamicObject row = oEntry.get(i);
                DynamicObjectCollection relateCols = row.getDynamicObjectCollection("o_relateorg");
                if(relateCols == null || relateCols.isEmpty()) {
                    //第{0}行关联业务组织不能为空
                    addErrorMessage(dataEntity,ResManager.loadKDString("第%s行关联业务组织不能为空。",
                            "AccountBookAddValidator_9",
                            "fi-gl-opplugin", new Object[]{i+1}));
                    return false;
                }
            }
        }
        return true;
    }

    private Map<Long, Boolean> getBookIdToBudget() {
        // Collects the ids of every entity in the batch; records without a stored id contribute 0.
        Set<Long> accountBookIdSet = new HashSet<>(dataEntities.length);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            accountBookIdSet.add(dataEntity.getDataEntity().getLong("id"));
        }
        Map<Long, Boolean> bookIdToBudgetMap = new HashMap<>(dataEntities.length);
        // try-with-resources closes the DataSet after each returned id has been mapped to its
        // stored isbudget.
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "id, isbudget",
                new QFilter[] {new QFilter("id", "in", accountBookIdSet)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                bookIdToBudgetMap.put(row.getLong("id"), row.getBoolean("isbudget"));
            }
        }
        return bookIdToBudgetMap;
    }

    private boolean checkHasLicense(boolean isChecked, boolean originIsBudget) {
        // An unchanged flag passes without a licence; switching it either way needs the budget
        // performance-group licence.
        if (isChecked ==  originIsBudget) {
            return true;
        } else {
            return LicenseServiceHelper.checkPerformGroup(BUDGET_GROUP).getHasLicense();
        }
    }

    /**
     * 校验当前“核算组织”是否在“核算体系”的业务核算组织中
     * @param accountingSysId 核算体系ID
     * @param orgId 核算组织ID
     * @param dataEntity dataEntity
     */
    private void checkOrgInAccountingSys(final long accountingSysId, final long orgId, final ExtendedDataEntity dataEntity) {
        // Only records an error; validate() does not stop on it.
        if (!AccountingSysUtil.checkOrgInAccountingSys(accountingSysId, orgId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("“核算组织”不在“核算体系”对应的视图中。", "AccountBookAddValidator_21", "fi-gl-opplugin", new Object[0]));
        }
    }

}
