/*
 * Checks account books before their initialization is ended. It adds error messages to a book that
 * is disabled, already ended, has unbalanced debit and credit totals, or whose opening balances
 * disagree with its current-account (往来) opening entries. validate runs every check for each book:
 * equalsDebitCredit uses getInitBalanceSum to sum gl_initbalance rows by balanced common-assist
 * dimension and currency type, and checkReci compares gl_initacccurrent with gl_initbalance per
 * account, currency, checked flex values and common assists. The balanced-dimension table and its
 * name cache are built lazily once per validator instance and shared by all books. The user format
 * object is overwritten before each amount is formatted.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.CommonDimensionValue;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * Each data entity is an account book, and messages are attached to it through addMessage and
 * addErrorMessage; only the two state checks in validate stop further checks for a book.
 */
public class CloseInitBalanceValidator extends AbstractValidator {

    /**
     * Format of the current user, held per instance; formatBigDeciml overwrites its currency
     * precision and symbol on every call.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    private static final Log logger = LogFactory.getLog(CloseInitBalanceValidator.class);
    /**
     * Fixed order of all common-assist keys; a position in this list is the slot in
     * CommonDimensionValue.commonAssists used by getBalanceDimensionNameCache and
     * getCommonAssistPreMsg, and it also orders the select columns built in
     * addAllCommonAssistFields.
     */
    private final List<String> maxCommonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();

    @Override
    public void validate() {
        // Disabled or already-ended books get one error each and skip every later check; all other
        // books run every balance check, so their problems are reported together.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            if (!book.getBoolean("enable")) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("账簿已禁用，无法结束初始化。", "CloseInitBalanceValidator_0", "fi-gl-opplugin", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            if (book.getBoolean("isendinit")) {
                this.addMessage(dataEntity, ResManager.loadKDString("已结束初始化，不能重复执行。", "CloseInitBalanceValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            long orgId = book.getLong(GLField.id_("org"));
            long bookTypeId = book.getLong(GLField.id_("bookstype"));
            // The debit/credit check runs once for non-budget accounts; when the accounting system
            // marks the book as a budget book, a second pass checks only budget account types, and
            // a label in the messages tells the two passes apart.
            boolean enableBudget = AccSysUtil.getBookFromAccSys(orgId, bookTypeId).isBudget();
            equalsDebitCredit(dataEntity, enableBudget, false);
            if (enableBudget) {
                equalsDebitCredit(dataEntity, enableBudget, true);
            }
            logger.info("余额:checkReci-begin");
            // Reconciliation errors follow the balance errors; checkReci stops after collecting 20
            // mismatched keys.
            List<String> msgList = checkReci(book);
            logger.info("余额:checkReci-end");
            if (!msgList.isEmpty()) {
                for (String s : msgList) {
                    addMessage(dataEntity, s, ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Returns one message per mismatch between current-account opening entries and opening
     * balances, for accounts whose current-account initialization ended in the book's current
     * period. Both sides are summed into maps keyed by InitKey with the same key shape and then
     * compared; messages are sorted by account number and name.
     */
    private List<String> checkReci(DynamicObject book) {
        long org = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org, bookType);
        long curPeriodId = bookInfo.getCurPeriodId();
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
        QFilter periodFilter = new QFilter("endinitperiod", "=", curPeriodId);
        QFilter isEndInit = new QFilter("isendinit", "=", true);
        DynamicObjectCollection initAccDyn = QueryServiceHelper.query("gl_reci_init_state", "account.masterid account,account.name name,account.number number",
                new QFilter[] {orgFilter, bookTypeFilter, periodFilter, isEndInit});
        // The toMap merge function keeps the last number and name when several state rows share
        // one master id.
        List<Long> accMasterIds = initAccDyn.stream().mapToLong(x -> x.getLong("account")).boxed().collect(Collectors.toList());
        Map<Long, String> masterIdNameMap = initAccDyn.stream()
                .collect(Collectors.toMap(x -> x.getLong("account"), x -> String.join(" ", x.getString("number"), x.getString("name")), (v1, v2) -> v2));

        String sel = "masterid,checkitementry.asstactitem,checkitementry.enaccheck";
        QFilter idFilter = new QFilter("masterid", "in", accMasterIds);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
        DynamicObject[] accDyns = BusinessDataServiceHelper.load("bd_accountview", sel, new QFilter[] {idFilter, baseDataFilter});
        // Maps an account master id to the flex fields of its assist items that have enaccheck
        // set; an account with no such item gets no entry, so its keys carry an empty flex value.
        Map<Long, List<String>> accFlexMap = new HashMap<>();
        for (DynamicObject accDyn : accDyns) {
            DynamicObjectCollection assEntry = accDyn.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assDyn : assEntry) {
                String flexField = assDyn.getString("asstactitem.flexfield");
                boolean isAccCheck = assDyn.getBoolean("enaccheck");
                if (isAccCheck) {
                    accFlexMap.computeIfAbsent(accDyn.getLong("masterid"), x -> new ArrayList<>()).add(flexField);
                }
            }
        }
        logger.info("余额:checkReci-获取往来余额");
        Map<InitKey, Value> reciMap = new HashMap<>();
        final QFilter accFilter = new QFilter("account.masterid", "in", accMasterIds);
        String acccurrentInitFields =
                "account.masterid account,currency,assgrp.value assvals,amountfor,amountlocal";
        String initBalanceFields =
                "account.masterid account,account.dc dc,currency,assgrp.value assvals,begindebitfor,begindebitlocal,begincreditfor,begincreditlocal";
        ComAssistTable comAssistTable = null;
        List<String> comAssistFields = null;
        long accountTableId = bookInfo.getAccountTableId();
        // With common assists, both queries also select the checked common-assist columns, and
        // comAssistFields keeps the checked keys in table order; getComAssistIds reads them in
        // that order, which matches the index j used when the messages are built.
        if (CommonAssistUtil.existCommonAssist(org, bookType)) {
            comAssistTable = ComAssistTable.get(accountTableId);
            comAssistFields = comAssistTable.getCommonAssists().stream().filter(CommonAssist::isAccheck).map(CommonAssist::getKey).collect(Collectors.toList());

            String acccurrentComAssFieldStr = CommonAssistUtil.getAccheckKeys("gl_initacccurrent", accountTableId);
            if (StringUtils.isNotEmpty(acccurrentComAssFieldStr)) {
                acccurrentInitFields += "," + acccurrentComAssFieldStr;
            }

            String initBalanceComAssFieldStr = CommonAssistUtil.getAccheckKeys("gl_initbalance", accountTableId);
            if (StringUtils.isNotEmpty(initBalanceComAssFieldStr)) {
                initBalanceFields += "," + initBalanceComAssFieldStr;
            }
        }

        DataSet accCurrentInit = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initacccurrent", acccurrentInitFields,
                new QFilter[] {orgFilter, bookTypeFilter, accFilter}, null);
        while (accCurrentInit.hasNext()) {
            Row next = accCurrentInit.next();
            long accId = next.getLong("account");
            long curId = next.getLong("currency");
            BigDecimal amtFor = next.getBigDecimal("amountfor");
            BigDecimal amtLocal = next.getBigDecimal("amountlocal");
            String assvalsStr = next.getString("assvals");
            // Rows with no assist-group value are left out of the comparison altogether; the
            // balance loop below does the same.
            if (assvalsStr == null) {
                continue;
            }
            Map<String, Object> assvals = SerializationUtils.fromJsonString(assvalsStr, Map.class);
            FFValue ffValue = new FFValue();
            for (Map.Entry<String, Object> entry : assvals.entrySet()) {
                ffValue.add(entry.getKey(), entry.getValue());
            }
            List<String> validFlexField = accFlexMap.get(accId);
            // Flex values outside the account's checked fields are dropped before keying, so rows
            // that differ only there collapse: two rows for one account and currency with the same
            // checked customer but different unchecked projects, worth 100 and 50, sum into one
            // key worth 150.
            InitKey key = new InitKey(getComAssistIds(comAssistFields, next), accId, curId, ffValue.filter(validFlexField));
            Value value = new Value(amtFor, amtLocal);
            // The first row of a key is stored as is, and each later row replaces it with a new
            // Value holding the added foreign and local amounts.
            reciMap.compute(key, (k, v) -> {
                if (v == null) {
                    return value;
                }
                return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
            });
        }
        logger.info("余额:checkReci-获取余额初始化数据");
        Map<InitKey, Value> initBalMap = new HashMap<>();
        DataSet initBalDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", initBalanceFields,
                new QFilter[] {orgFilter, bookTypeFilter, accFilter}, null);
        while (initBalDs.hasNext()) {
            Row next = initBalDs.next();
            long accId = next.getLong("account");
            long curId = next.getLong("currency");
            // The opening balance is signed by the account's dc value read as a number: with begin
            // debit 100, begin credit 30 and dc -1, the amount is (100 - 30) * -1 = -70, which is
            // the value compared with the current-account sum.
            BigDecimal dc = new BigDecimal(next.getString("dc"));
            BigDecimal amtFor = next.getBigDecimal("begindebitfor").subtract(next.getBigDecimal("begincreditfor")).multiply(dc);
            BigDecimal amtLocal = next.getBigDecimal("begindebitlocal").subtract(next.getBigDecimal("begincreditlocal")).multiply(dc);
            String assvalsStr = next.getString("assvals");
            if (assvalsStr == null) {
                continue;
            }
            Map<String, Object> assvals = SerializationUtils.fromJsonString(assvalsStr, Map.class);
            FFValue ffValue = new FFValue();
            for (Map.Entry<String, Object> entry : assvals.entrySet()) {
                ffValue.add(entry.getKey(), entry.getValue());
            }
            List<String> validFlexField = accFlexMap.get(accId);
            InitKey key = new InitKey(getComAssistIds(comAssistFields, next), accId, curId, ffValue.filter(validFlexField));
            Value value = new Value(amtFor, amtLocal);
            initBalMap.compute(key, (k, v) -> {
                if (v == null) {
                    return value;
                }
                return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
            });
        }
        // Each balance key missing from reciMap gets a zero current-account sum, so a balance with
        // no matching current-account rows is compared against zero and reported when nonzero.
        initBalMap.keySet().forEach(initKey -> reciMap.putIfAbsent(initKey, new Value(BigDecimal.ZERO, BigDecimal.ZERO)));
        List<InitKey> errorList = new ArrayList<>();
        for (Map.Entry<InitKey, Value> entry : reciMap.entrySet()) {
            InitKey reciKey = entry.getKey();
            Value reciValue = entry.getValue();
            Value balValue = initBalMap.get(reciKey);
            // A null balance here means only current-account rows exist for the key; such keys are
            // skipped when both sums are zero and reported otherwise.
            if (balValue == null) {
                if (reciValue.amtFor.compareTo(BigDecimal.ZERO) == 0 && reciValue.amtLocal.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                errorList.add(reciKey);
            } else if (reciValue.amtFor.compareTo(balValue.amtFor) != 0 || reciValue.amtLocal.compareTo(balValue.amtLocal) != 0) {
                errorList.add(reciKey);
            } else {
                continue;
            }
            // Scanning stops once 20 mismatches are collected, and HashMap iteration order decides
            // which keys they are.
            if (errorList.size() >= 20) {
                break;
            }
        }
        List<String> msgList = new ArrayList<>();
        if (!errorList.isEmpty()) {
            Map<Long, String> curToNameMap = getCurrentNameMap();
            Map<String, Set<Object>> flexMap = new HashMap<>();
            // Collects every flex field together with all values seen in the error keys, so
            // flexToName needs one name query per value-source entity.
            List<Map.Entry<String, Object>> collect = errorList.stream().flatMap(x -> x.ffValue.ffMap.entrySet().stream()).collect(Collectors.toList());
            Map<Long, String> comAssistNameMap = getComAssistNameMap(errorList, comAssistTable);// 辅助核算id to 名称
            for (Map.Entry<String, Object> entry : collect) {
                flexMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
            }
            Map<TupleK2<String, Object>, TupleK2<String, String>> assgrpIdToNameMap = flexToName(flexMap); // key: 流水字段/值 value: 字段名称/值名称
            // Errors are ordered by the account's "number name" string taken from the state query.
            List<InitKey> sortedErrList = errorList.stream().sorted(Comparator.comparing(x -> masterIdNameMap.get(x.account))).collect(Collectors.toList());
            for (InitKey key : sortedErrList) {
                StringBuilder sb = new StringBuilder();
                StringBuilder comAssistSb = new StringBuilder();

                // Common-assist names are printed in the table's checked-assist order, the same
                // order key.comAssistIds was filled in, as "name:value-" pieces ahead of the
                // account.
                if (comAssistTable != null) {
                    List<CommonAssist> commonAssists = comAssistTable.getCommonAssists().stream().filter(CommonAssist::isAccheck).collect(Collectors.toList());
                    for (int j = 0; j < commonAssists.size(); j++) {
                        CommonAssist commonAssist = commonAssists.get(j);
                        String comAssitName = comAssistNameMap.get(key.comAssistIds.get(j));

                        comAssistSb.append(commonAssist.getName()).append(':').append(comAssitName).append('-');
                    }
                }
                String accName = masterIdNameMap.get(key.account);
                String printableFlex = getPrintableFlex(key.ffValue, assgrpIdToNameMap);
                // Each message reads: the fixed prefix, the common-assist pieces, the account
                // number and name, the currency name, then the readable flex values, ending with a
                // newline.
                msgList.add(sb.append(ResManager.loadKDString("与“往来余额初始化”的数据不一致：", "CloseInitBalanceValidator_2", "fi-gl-opplugin", new Object[0])).append(comAssistSb)
                        .append(accName).append("-").append(curToNameMap.get(key.currency)).append("-").append(printableFlex).append("\n").toString());
            }
        }
        return msgList;
    }

    /**
     * 获取groupid to 辅助资料名称
     */
    private Map<Long, String> getComAssistNameMap(List<InitKey> errorList, ComAssistTable comAssistTable) {
        // For each checked assist position i, gathers the i-th id of every error key, queries that
        // assist's value-source entity once for number and name, and stores them by id; the id set
        // is cleared before the next position.
        Map<Long, String> comAssitNameMap = new HashMap<>(16);
        if (comAssistTable != null) {
            Set<Long> comAssistIdSet = new HashSet<>(16);
            List<CommonAssist> commonAssists = comAssistTable.getCommonAssists().stream().filter(CommonAssist::isAccheck).collect(Collectors.toList());
            for (int i = 0; i < commonAssists.size(); i++) {
                CommonAssist commonAssist = commonAssists.get(i);
                for (InitKey initKey : errorList) {
                    List<Long> comAssistIds = initKey.comAssistIds;
                    // Keys built without common assists hold a null list and add nothing here.
                    if (comAssistIds != null) {
                        comAssistIdSet.add(comAssistIds.get(i));
                    }
                }
                String valueSource = commonAssist.getValueSource();
                BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                String numberProperty = dataEntityType.getNumberProperty();
                String nameProperty = dataEntityType.getNameProperty();
                try (DataSet comAssistDt=
                        QueryServiceHelper.queryDataSet(this.getClass().getName(), valueSource, "id," + numberProperty + "," + nameProperty,
                        new QFilter[] {new QFilter("id", "in", comAssistIdSet)}, null)) {
                        for (Row row : comAssistDt) {
                            // Number and name are joined with no separator; for example, number 01
                            // and name Retail give 01Retail.
                            comAssitNameMap.put(row.getLong("id"), row.getString(numberProperty) + row.getString(nameProperty));
                        }
                }
                comAssistIdSet.clear();
            }
        }
        return comAssitNameMap;
    }

    /**
     * 获取币别id to 币别名称
     */
    private Map<Long, String> getCurrentNameMap() {
        Map<Long, String> result = new HashMap<>();
        // Loads every currency with no filter; the result only supplies currency names for the
        // messages.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency", "id,name", null, null)) {
            for (Row d : ds) {
                result.put(d.getLong("id"), d.getString("name"));
            }
        }
        return result;
    }

    /**
     * 将 flex to value set 映射转换为 flex+value to name 二元组映射
     */
    private Map<TupleK2<String, Object>, TupleK2<String, String>> flexToName(Map<String, Set<Object>> flexMap) {
        // Reads all assist-item types once and maps each flex field to its display name and to the
        // entity holding its values; a bos_assistantdatagroup value source is replaced by
        // bos_assistantdata_detail, which is then the entity queried for names.
        Map<String, String> flexToEntityNameMap = new HashMap<>();
        Map<String, String> flexToNameMap = new HashMap<>();
        try (DataSet asstypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "flexfield,name,valuesource", null, null)) {
            for (Row asstypeD : asstypeDs) {
                String flexfield = asstypeD.getString("flexfield");
                String name = asstypeD.getString("name");
                String entityName = asstypeD.getString("valuesource");

                flexToNameMap.put(flexfield, name);
                if ("bos_assistantdatagroup".equals(entityName)) {
                    flexToEntityNameMap.put(flexfield, "bos_assistantdata_detail");
                } else {
                    flexToEntityNameMap.put(flexfield, entityName);
                }
            }
        }
        Map<Long, String> valueToNameMap = new HashMap<>(flexMap.size());// 流水值to名称
        Map<String, Set<Object>> entityNameToValueMap = new HashMap<>(flexMap.size()); // 实体 to 流水id 集合

        // Values of flex fields that share an entity are merged, so each entity is queried once
        // with all of its ids.
        for (Map.Entry<String, Set<Object>> entry : flexMap.entrySet()) {
            String entityName = flexToEntityNameMap.get(entry.getKey());
            entityNameToValueMap.computeIfAbsent(entityName, x -> new HashSet<>(16)).addAll(entry.getValue());
        }

        for (Map.Entry<String, Set<Object>> entry : entityNameToValueMap.entrySet()) {
            QFilter idFilter = new QFilter("id", "in", entry.getValue());
            // The entity's name property comes from metadata and is selected with id; names are
            // keyed by id alone, so ids from different entities share one map.
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entry.getKey());
            String name = entityType.getNameProperty();
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entry.getKey(), "id," + name, new QFilter[] {idFilter}, null)) {
                for (Row d : ds) {
                    valueToNameMap.put(d.getLong("id"), d.getString(name));
                }
            }
        }

        Map<TupleK2<String, Object>, TupleK2<String, String>> result = new HashMap<>();
        // The result key pairs the flex field with the raw value exactly as it appears in the
        // error keys, which is how getPrintableFlex looks it up; a name that was not found is
        // stored as null in the value tuple.
        for (Map.Entry<String, Set<Object>> entry : flexMap.entrySet()) {
            String key = entry.getKey();
            Set<Object> values = entry.getValue();
            for (Object value : values) {
                String flexName = flexToNameMap.get(key);
                String valName = valueToNameMap.get(value);
                result.put(new TupleK2<>(key, value), new TupleK2<>(flexName, valName));
            }
        }
        return result;
    }

    /**
     * Two-item value used both as a (flex field, value) map key and as a (field name, value name)
     * result; equality and hash take both items into account.
     */
    private static class TupleK2<T1, T2> {
        protected final T1 t1;
        protected final T2 t2;

        TupleK2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        @Override
        public int hashCode() {
            // Both hashes are combined with multiplier 31; for example, hashes 2 and 5 give 31 * 2
            // + 5 = 67.
            return 31 * Objects.hashCode(t1) + Objects.hashCode(t2);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof TupleK2) {
                TupleK2<?, ?> e = (TupleK2<?, ?>) obj;
                return e.t1.equals(t1) && e.t2.equals(t2);
            }
            return false;
        }

        @Override
        public String toString() {
            return "{" + t1 + ":" + t2 + "}";
        }
    }

    /**
     * Builds "{field:value,...}" with entries sorted by flex-field key, so equal keys print the
     * same way; the last comma is replaced by the brace, so Customer A and Project P give
     * {Customer:A,Project:P}.
     */
    private String getPrintableFlex(FFValue ffValue, Map<TupleK2<String, Object>, TupleK2<String, String>> assgrpIdToNameMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        List<Map.Entry<String, Object>> collect = ffValue.ffMap.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).collect(Collectors.toList());
        for (Map.Entry<String, Object> entry : collect) {
            String key = entry.getKey();
            Object value = entry.getValue();
            TupleK2<String, String> nameTuple = assgrpIdToNameMap.get(new TupleK2<>(key, value));
            sb.append(nameTuple.t1).append(":").append(nameTuple.t2).append(",");
        }
        String s = sb.toString();
        return s.substring(0, sb.length() - 1) + "}";
    }

    /**
     * Grouping key for the reconciliation: common-assist ids, account master id, currency id and
     * the filtered flex values.
     */
    private static class InitKey {
        // 辅助核算维度groupid
        List<Long> comAssistIds;
        long account;
        long currency;
        FFValue ffValue;

        InitKey(List<Long> comAssistIds, long account, long currency, FFValue assgrp) {
            this.comAssistIds = comAssistIds;
            this.account = account;
            this.currency = currency;
            this.ffValue = assgrp;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The account is left out of the hash but checked in equals, so keys for different
            // accounts may share a bucket yet stay distinct.
            result = prime * result + (comAssistIds == null ? 0 : comAssistIds.hashCode());
            result = prime * result + Long.hashCode(currency);
            return prime * result + ffValue.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof InitKey) {
                InitKey e = (InitKey) obj;
                // A key with no common-assist list skips that comparison; both maps in checkReci
                // build keys from the same comAssistFields, so within one call the lists are
                // either all null or all the same length.
                boolean comAssistEqual = comAssistIds == null ? true : comAssistIds.equals(e.comAssistIds);
                return comAssistEqual && e.account == account && e.currency == currency && e.ffValue.equals(ffValue);
            }
            return false;
        }
    }

    /**
     * Foreign-currency and local-currency amounts of one key; sums are built by replacing the
     * stored Value, not by changing it.
     */
    private static class Value {
        BigDecimal amtFor;
        BigDecimal amtLocal;

        public Value(BigDecimal amtFor, BigDecimal amtLocal) {
            this.amtFor = amtFor;
            this.amtLocal = amtLocal;
        }
    }

    /**
     * Flex-field values taken from the assist-group JSON; equality and hash come from the map, so
     * rows with the same checked fields and values give equal keys.
     */
    private static class FFValue {
        // 流水字段名称 to 流水值
        Map<String, Object> ffMap = new HashMap<>();

        FFValue() {}

        public void add(String flexField, Object value) {
            ffMap.put(flexField, value);
        }

        /**
         * Keeps only entries whose field is in the list; a null list, which means the account has
         * no checked assist items, gives an empty FFValue.
         */
        public FFValue filter(List<String> flexField) {
            FFValue result = new FFValue();
            for (Map.Entry<String, Object> entry : ffMap.entrySet()) {
                if (flexField != null && flexField.contains(entry.getKey())) {
                    result.add(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return ffMap.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof FFValue) {
                FFValue e = (FFValue) obj;
                return ffMap.equals(e.ffMap);
            }
            return false;
        }

        /**
         * Renders {field:value;...}, cutting the trailing semicolon before the closing brace.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (Map.Entry<String, Object> entry : ffMap.entrySet()) {
                sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
            }
            String s = sb.toString();
            return s.substring(0, sb.length() - 1) + "}";
        }
    }

    /**
     * Lazy per-instance cache mapping (org, book type) to the balanced dimension values of every
     * gl_initbalance row for all books in this batch.
     */
    private Table<Long, Long, List<CommonDimensionValue>> dimensionTable = null;
    /**
     * Lazy cache mapping (value-source entity, id) to a localized name, filled once from
     * dimensionTable.
     */
    private Table<String, Long, String> nameCache;

    /**
     * Built on the first call from all data entities at once, so the filter takes every org with
     * every book type; rows are still grouped by their own org and booktype columns.
     */
    private Table<Long, Long, List<CommonDimensionValue>> getAllBalanceDimensionTable() {
        if (dimensionTable == null) {
            Set<Long> orgs = new HashSet<>();
            Set<Long> bookTypes = new HashSet<>();
            Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).forEach(book -> {
                orgs.add(book.getLong(GLField.id_("org")));
                bookTypes.add(book.getLong(GLField.id_("bookstype")));
            });
            List<String> commonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();
            dimensionTable = HashBasedTable.create();
            QFilter booktypeQF = new QFilter("booktype", "in", bookTypes);
            // Orgs are queried in batches through BatchProcessUtil, selecting org, booktype and
            // every common-assist column.
            BatchProcessUtil.batchQueryDataSet(orgs, batchOrgs -> QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "#getAllBalanceDimensions",
                    "gl_initbalance", "org, booktype, " + String.join(", ", commonAssistKeys), new QFilter[] {new QFilter("org", "in", batchOrgs), booktypeQF}, null))
                    .forEachRemaining(row -> {
                        Long org = row.getLong("org");
                        Long bookType = row.getLong("booktype");
                        List<CommonDimensionValue> dimensions = dimensionTable.get(org, bookType);
                        if (dimensions == null) {
                            dimensions = new LinkedList<>();
                        }
                        // Each row adds its own entry, so one (org, book type) list can hold
                        // repeated dimension values.
                        dimensions.add(CommonDimensionValue.createOnlyBalanced(org, bookType, row));
                        dimensionTable.put(org, bookType, dimensions);
                    });
        }
        return dimensionTable;
    }

    /**
     * Builds dimensionTable first if it is absent, then resolves names for every balanced assist
     * found in it.
     */
    private Table<String, Long, String> getBalanceDimensionNameCache() {
        if (nameCache == null) {
            nameCache = HashBasedTable.create();
            Table<Long, Long, List<CommonDimensionValue>> allCommonDimensionTable = getAllBalanceDimensionTable();
            Map<String, Set<Long>> entityName2IdMap = new HashMap<>();
            allCommonDimensionTable.cellSet().forEach(cell -> ComAssistTable.get(cell.getRowKey(), cell.getColumnKey()).ifPresent(commonAssistTable ->
                    commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                        // Only balanced assists are named; the id of each one is read from the
                        // slot given by its key's position in maxCommonAssistKeys.
                        if (commonAssist.isBalanced) {
                            Set<Long> ids = entityName2IdMap.getOrDefault(commonAssist.valueSource, new HashSet<>());
                            Objects.requireNonNull(cell.getValue()).forEach(
                                    commonDimensionValue -> ids.add(commonDimensionValue.commonAssists[maxCommonAssistKeys.indexOf(commonAssist.key)]));
                            entityName2IdMap.put(commonAssist.valueSource, ids);
                        }
                    })));
            // One cached load per entity covers all collected ids; names are stored under their
            // entity, so equal ids in different entities stay apart.
            entityName2IdMap.forEach((entity, ids) -> BusinessDataServiceHelper
                    .loadFromCache(entity, "name", new QFilter("id", "in", ids).toArray()).forEach((id, dyo) ->
                            nameCache.put(entity, (Long) id, dyo.getLocaleString("name").getLocaleValue())));
        }
        return nameCache;
    }

    /**
     * Reports, for each balanced common-assist group and each currency type, any gap between debit
     * and credit in the year-to-date and opening totals; off-balance-sheet totals are checked only
     * when the org's checkbwaccount parameter is on.
     */
    private void equalsDebitCredit(ExtendedDataEntity entity, boolean enableBudget, boolean isBudget) {
        DynamicObject book = entity.getDataEntity();
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));
        boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", orgId, false);
        // The label is empty for books without budget; otherwise it names the kind of accounts
        // checked in this pass and fills %5$s in the messages.
        String budgetMsg = !enableBudget ? ""
                : isBudget ? ResManager.loadKDString("预算会计科目", "CloseInitBalanceValidator_100", GLApp.instance.oppluginModule())
                        : ResManager.loadKDString("财务会计科目", "CloseInitBalanceValidator_101", GLApp.instance.oppluginModule());
        Collection<LocalCurrencyConfigVO> configColl = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
        // Enabled local currencies are keyed by number to match the currency-type keys of the
        // sums.
        Map<String, LocalCurrencyConfigVO> configMap = new HashMap<>(8);
        for (LocalCurrencyConfigVO config : configColl) {
            configMap.put(config.getNumber(), config);
        }
        getInitBalanceSum(orgId, bookTypeId, isBudget).forEach((dimensionValue, sumData) -> {
            String commonAssistPreMsg = getCommonAssistPreMsg(dimensionValue);
            sumData.getCurType2sumData().forEach((curType, sumDataTuple) -> {
                // Starts from the book's base-currency precision, symbol and label; a currency
                // type found in configMap switches to that currency's own settings.
                int precision = book.getInt("basecurrency.amtprecision");
                String baseCurrencySymbol = book.getString("basecurrency.sign");
                String localCurName = ResManager.loadKDString("本位币", "CloseInitBalanceValidator_7", GLApp.instance.oppluginModule());
                if (configMap.containsKey(curType)) {
                    LocalCurrencyConfigVO config = configMap.get(curType);
                    DynamicObject curDyn = BusinessDataServiceHelper.loadSingleFromCache(config.getCurrencyId(orgId, bookTypeId),
                            "bd_currency", "amtprecision, sign");
                    precision = curDyn.getInt("amtprecision");
                    baseCurrencySymbol = curDyn.getString("sign");
                    localCurName = config.getName().getLocaleValue();
                }
                // item1 feeds the ordinary-account checks and item2 the off-balance-sheet (表外科目)
                // checks below.
                BigDecimal yearDebit = sumDataTuple.item1.getYearDebit();
                BigDecimal yearCredit = sumDataTuple.item1.getYearCredit();
                BigDecimal beginDebit = sumDataTuple.item1.getBeginDebit();
                BigDecimal beginCredit = sumDataTuple.item1.getBeginCredit();
                BigDecimal bwYearDebit = sumDataTuple.item2.getYearDebit();
                BigDecimal bwYearCredit = sumDataTuple.item2.getYearCredit();
                BigDecimal bwBeginDebit = sumDataTuple.item2.getBeginDebit();
                BigDecimal bwBeginCredit = sumDataTuple.item2.getBeginCredit();
                // Example: a year-to-date debit of 1,000.00 and credit of 900.00 leave a 100.00
                // difference, reported with the group prefix, budget label and currency label.
                if (yearDebit.compareTo(yearCredit) != 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s%5$s本年累计%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。",
                            "CloseInitBalanceValidator_3", "fi-gl-opplugin", new Object[0]),
                            commonAssistPreMsg, formatBigDeciml(yearDebit, precision, baseCurrencySymbol), formatBigDeciml(yearCredit, precision, baseCurrencySymbol),
                            formatBigDeciml(yearDebit.subtract(yearCredit), precision, baseCurrencySymbol),
                            budgetMsg, localCurName));
                }

                if (beginDebit.compareTo(beginCredit) != 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s%5$s期初余额%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。",
                            "CloseInitBalanceValidator_4", "fi-gl-opplugin", new Object[0]),
                            commonAssistPreMsg, formatBigDeciml(beginDebit, precision, baseCurrencySymbol), formatBigDeciml(beginCredit, precision, baseCurrencySymbol),
                            formatBigDeciml(beginDebit.subtract(beginCredit), precision, baseCurrencySymbol),
                            budgetMsg, localCurName));
                }
                if (checkbwaccount) {
                    if (bwYearDebit.compareTo(bwYearCredit) != 0) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s%5$s表外科目本年累计%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。",
                                "CloseInitBalanceValidator_5", "fi-gl-opplugin", new Object[0]), commonAssistPreMsg,
                                formatBigDeciml(bwYearDebit, precision, baseCurrencySymbol),
                                formatBigDeciml(bwYearCredit, precision, baseCurrencySymbol),
                                formatBigDeciml(bwYearDebit.subtract(bwYearCredit), precision, baseCurrencySymbol), budgetMsg, localCurName));
                    }
                    if (bwBeginDebit.compareTo(bwBeginCredit) != 0) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("%1$s%5$s表外科目期初余额%6$s借：%2$s，贷：%3$s，差异金额：%4$s，借贷不平请检查并修改。",
                                "CloseInitBalanceValidator_6", "fi-gl-opplugin", new Object[0]), commonAssistPreMsg,
                                formatBigDeciml(bwBeginDebit, precision, baseCurrencySymbol),
                                formatBigDeciml(bwBeginCredit, precision, baseCurrencySymbol),
                                formatBigDeciml(bwBeginDebit.subtract(bwBeginCredit), precision, baseCurrencySymbol), budgetMsg, localCurName));
                    }
                }
            });
        });
    }

    /**
     * Lists "assist-name value-name" for each nonzero slot, separated by 、, then replaces the last
     * separator with ": ", so department D1 and project P1 give "Department D1、Project P1: ".
     * Returns empty when no slot is set or the book has no common-assist table.
     */
    private String getCommonAssistPreMsg(CommonDimensionValue dimensionValue) {
        StringBuilder sb = new StringBuilder();
        ComAssistTable.get(dimensionValue.org, dimensionValue.bookType).ifPresent(commonAssistTable -> {
            for (int i = 0; i < dimensionValue.commonAssists.length; i++) {
                long commonAssistValue = dimensionValue.commonAssists[i];
                if (commonAssistValue != 0) {
                    // A nonzero slot must have an assist whose key sits at that index; otherwise
                    // Optional.get throws NoSuchElementException.
                    CommonAssist commonAssist = commonAssistTable.getCommonAssist(maxCommonAssistKeys.get(i)).get();
                    sb.append(String.format("%s %s", commonAssist.getLocaleName().getLocaleValue(),
                            getBalanceDimensionNameCache().get(commonAssist.valueSource, commonAssistValue)))
                            .append("、");
                }
            }
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length()).append(": ");
            }
        });
        return sb.toString();
    }

    /**
     * Groups the non-deleted gl_initbalance rows of one book by balanced dimension and sums them
     * through InitBalSumData; isBudget selects rows whose account type is in, or not in,
     * GLUtil.getBudgetTypes().
     */
    private Map<CommonDimensionValue, InitBalSumData> getInitBalanceSum(Long org, Long bookType, boolean isBudget) {
        QFilter orgF = new QFilter("org", "=", org);
        QFilter bookTypeF = new QFilter("booktype", "=", bookType);
        QFilter deletedF = new QFilter("isdeleted", "=", false);
        QFilter budgetF = new QFilter("account.accounttype.accounttype", isBudget ? "in" : "not in", GLUtil.getBudgetTypes());
        boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", org, false);
        QFilter[] filters = null;
        // With checkbwaccount off, rows of off-balance-sheet accounts are left out of the query.
        if (!checkbwaccount) {
            QFilter accountF = new QFilter("account.bw", "!=", true);
            filters = new QFilter[] {budgetF, orgF, bookTypeF, deletedF, accountF};
        } else {
            filters = new QFilter[] {budgetF, orgF, bookTypeF, deletedF};
        }
        Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(org, bookType);
        // Select list: the multi-local-currency amount columns for the enabled currencies, then
        // the base local amounts, account.bw and all common-assist columns.
        List<String> mulLocalAmtSelectFields =
                InitBalSaveUtil.getMulLocalAmtSelector(configs, MCT.BEGIN_CREDIT, MCT.BEGIN_DEBIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT);
        String sel = addAllCommonAssistFields(String.join(",", "begindebitlocal", "begincreditlocal",
                "yeardebitlocal", "yearcreditlocal", "account.bw"));
        mulLocalAmtSelectFields.add(sel);
        sel = String.join(",", mulLocalAmtSelectFields);
        Map<CommonDimensionValue, InitBalSumData> allSum = new HashMap<>();
        try (DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", sel, filters, null)) {
            for (Row row : balance) {
                CommonDimensionValue balanceDimension = CommonDimensionValue.createOnlyBalanced(org, bookType, row);
                allSum.computeIfAbsent(balanceDimension, key -> new InitBalSumData(configs)).sum(row);
            }
        }
        return allSum;
    }

    /**
     * Appends every common-assist key with ", "; with no keys, the field list is returned
     * unchanged.
     */
    private String addAllCommonAssistFields(String selectField) {
        return maxCommonAssistKeys.size() > 0 ? String.join(", ", selectField, String.join(", ", maxCommonAssistKeys.toArray(new String[0]))) : selectField;
    }

    private void sum(int startAt, BigDecimal[][] sum, BigDecimal... amounts) {
        sum[startAt][0] = sum[startAt][0].add(amounts[0]);
        sum[startAt][1] = sum[startAt][1].add(amounts[1]);
        sum[startAt + 1][0] = sum[startAt + 1][0].add(amounts[2]);
        sum[startAt + 1][1] = sum[startAt + 1][1].add(amounts[3]);
    }

    private BigDecimal[][] getDefaultSumArray() {
        BigDecimal[][] sum = new BigDecimal[4][2];
        for (int i = 0; i < sum.length; i++) {
            sum[i][0] = BigDecimal.ZERO;
            sum[i][1] = BigDecimal.ZERO;
        }
        return sum;
    }

    /**
     * Sets the minimum fraction digits and the symbol on the shared format object, then formats
     * the amount; a precision of 2 prints 100 as 100.00, and each call replaces the settings of
     * the previous one.
     */
    private String formatBigDeciml(java.math.BigDecimal amount, int precision, String baseCurrencySymbol) {
        this.fobj.getCurrencyFormat().setMinimumFractionDigits(precision);
        this.fobj.getCurrencyFormat().setCurrencySymbols(baseCurrencySymbol);
        return FormatFactory.get(FormatTypes.Currency).getFormat(fobj).format(amount);
    }

    /**
     * Reads each common-assist column as a long, in the given order; with no fields it returns
     * null, which InitKey hashes as 0.
     */
    private static List<Long> getComAssistIds(List<String> comAssistFields, Row next) {
        List<Long> comAssistIds = null;
        if (comAssistFields != null) {
            comAssistIds = new ArrayList<>(comAssistFields.size());
            for (String comAssistField : comAssistFields) {
                comAssistIds.add(next.getLong(comAssistField));
            }
        }
        return comAssistIds;
    }
}
