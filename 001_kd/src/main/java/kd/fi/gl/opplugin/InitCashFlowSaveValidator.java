/*
 * Validates initial cash-flow balance records before save and fills shared collections on the
 * owning save operation. validate() runs three stages in a fixed order.
 * checkBookAndFillBaseCurrency checks org, book type, cash-flow item and book state, and writes
 * the book's base currency onto each record that passes. initCache then builds duplicate-detection
 * keys (which include that currency), fills superSaveOp and loads the referenced cash-flow items
 * into cashFlowItemCache. checkData applies the item, common-dimension and assist-dimension rules
 * using that cache and flexfieldMap; most failed checks add a message and skip that record's
 * remaining checks.
 */
package kd.fi.gl.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.InitCashFlowKey;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.util.GLApp;

public class InitCashFlowSaveValidator extends AbstractValidator {

    /**
     * Maps an assist type's flexfield to its bd_asstacttype row (flexfield, valuetype,
     * valuesource.id). getAsstactTypes fills it and validate(dataEntity, cfItem) reads it to find
     * the form that holds an assist value; repeated loads overwrite the same keys.
     */
    private final Map<String, DynamicObject> flexfieldMap = new HashMap<>(16);

    /**
     * The save operation is kept so initCache can write the collected org, book type, item,
     * assist-group, currency and common-dimension values into its fields.
     */
    public InitCashFlowSaveValidator(InitCashflowSaveOp superSaveOp) {
        this.superSaveOp = superSaveOp;
    }

    @Override
    public void validate() {
        // Must run before initCache, because the currency it writes becomes part of each record's
        // duplicate key.
        checkBookAndFillBaseCurrency();
        // Builds the duplicate-key map and the cash-flow item cache that checkData depends on.
        Map<InitCashFlowKey, Long> filteredEntity = initCache(this.dataEntities);
        checkData(filteredEntity);
    }

    private void checkData(Map<InitCashFlowKey, Long> filteredEntity) {
        // The map values hold only the id that won each key, so a record whose id is missing here
        // lost to a later record with the same key. Example: records 11 and 12 share org, book
        // type, item master id, assist group, currency and common dimensions; the merge keeps 12,
        // so record 11 gets message InitCashFlowSaveValidator_0.
        Collection<Long> cfIds = filteredEntity.values();
        // Refreshes flexfieldMap before any record reaches the assist-dimension checks.
        getAsstactTypes();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject initCashFlow = dataEntity.getDataEntity();
            long cfId = initCashFlow.getLong("id");
            if (!cfIds.contains(cfId)) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u5bfc\u5165\u7684\u6570\u636e\u4e2d\u5b58\u5728\u91cd\u590d\u6570\u636e\u3002", "InitCashFlowSaveValidator_0", "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(initCashFlow.getLong(GLField.id_("org")), initCashFlow.getLong(GLField.id_("booktype")));
            // 账簿缺失已在前面的校验中报错
            if (book == null) {
                continue;
            }
            // A cash-init period id of 0 stops the record before any item checks; this path uses
            // addErrorMessage instead of addMessage with an explicit level.
            if (book.getCashinitPeriodId() == 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8d26\u7c3f\u672a\u542f\u7528\u73b0\u91d1\u6d41\u91cf\uff0c\u8bf7\u5148\u5728\u4f1a\u8ba1\u8d26\u7c3f\u4e0a\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u542f\u7528\u671f\u95f4\uff0c\u518d\u8fdb\u884c\u521d\u59cb\u5316\u6570\u636e\u5f55\u5165\u3002", "InitCashFlowSaveValidator_12", "fi-gl-opplugin"));
                continue;
            }
            // The lookup key is the record's raw cfitem id value, and the cache is keyed by each
            // loaded item's primary key.
            DynamicObject cfItem = cashFlowItemCache.get(initCashFlow.get(InitCashFlow.id_("cfitem")));
            // A missing cash-flow item was already reported in checkBookAndFillBaseCurrency.
            if (cfItem == null) {
                continue;
            }
            // Only leaf items may carry initial data; a parent item stops here.
            if (true != cfItem.getBoolean("isleaf")) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u4ec5\u652f\u6301\u5bfc\u5165\u660e\u7ec6\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "InitCashFlowSaveValidator_8", "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            // 过滤掉isprefit 为1的现金流量项目的所有初始化导入
            if (cfItem.getBoolean("isprefit")) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u4e0d\u5141\u8bb8\u5bfc\u5165\u201c\u51c0\u5229\u6da6\u9879\u76ee\u201d\u7684\u201c\u521d\u59cb\u5316\u201d\u6570\u636e\u3002", "InitCashFlowSaveValidator_15", "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            // 下面判断公共维度
            // 公共维度
            final long accountTableId = book.getAccountTableId();
            List<CommonAssist> commonAssists = ComAssistTable.get(accountTableId).getCommonAssists();
            // First pass: each required common dimension left empty on the record adds its own
            // message, since toArray consumes the stream and peek runs once per element. Any hit
            // skips the remaining checks.
            Object[] commonAssistCheckSize = commonAssists.stream()
                    // 必填
                    .filter(commonAssist -> commonAssist.isRequired)
                    // 公共维度没录入，报错
                    .filter(comAssist -> initCashFlow.getDynamicObject(comAssist.key) == null)
                    .map(commonAssist -> commonAssist.getLocaleName().getLocaleValue())
                    .peek(comAssistName -> this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u201c%s\u201d\u4e3a\u5fc5\u5f55\u9879\u3002", "InitCashFlowSaveValidator_10", GLApp.instance.oppluginModule()), comAssistName))).toArray();
            if (commonAssistCheckSize.length > 0) {
                continue;
            }
            // Second pass: a filled common dimension whose object has an isleaf property set to
            // false is reported as non-leaf; objects without an isleaf property are not checked.
            commonAssistCheckSize = commonAssists.stream()
                    .filter(comAssist -> (initCashFlow.getDynamicObject(comAssist.key) != null)
                            && (initCashFlow.getDynamicObject(comAssist.key).containsProperty("isleaf")))
                    // 公共维度是明细不报错
                    .filter(comAssist -> !initCashFlow.getDynamicObject(comAssist.key).getBoolean("isleaf"))
                    .map(commonAssist -> commonAssist.getLocaleName().getLocaleValue())
                    .peek(comAssistName -> this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u201c%s\u201d\u4e3a\u975e\u660e\u7ec6\u9879\u3002", "InitCashFlowSaveValidator_11", GLApp.instance.oppluginModule()), comAssistName))).toArray();
            if (commonAssistCheckSize.length > 0) {
                continue;
            }

            // Items whose type is not "3" but whose direction is "b" cannot take initial data.
            // This message uses the form plugin's resource key.
            if (!"3".equals(cfItem.getString("type")) && "b".equals(cfItem.getString("direction"))) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u73b0\u91d1\u6d41\u5411\u4e3a\u6d41\u5165\u6d41\u51fa\u7684\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u4e0d\u652f\u6301\u5f55\u5165\u521d\u59cb\u5316\u6570\u636e\u3002", "InitCashFlowItemFormRpt_12",
                        "fi-gl-formplugin"));
                continue;
            }

            // Only records that pass every earlier check reach the assist-dimension rules.
            validate(dataEntity,cfItem);
        }
    }

    /**
     * Checks run in order and stop at a record's first failure, so a record with no org reports
     * only that. Only records passing every check get the book's base currency; the others keep
     * the currency they had, and initCache still puts that value into their duplicate key.
     */
    private void checkBookAndFillBaseCurrency() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject cashFlow = dataEntity.getDataEntity();
            if (cashFlow.get("org") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u83b7\u5f97\u5bf9\u5e94\u6838\u7b97\u7ec4\u7ec7\u3002", "InitCashFlowSaveValidator_1", "fi-gl-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            if (cashFlow.get("booktype") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u5bf9\u5e94\u8d26\u7c3f\u7c7b\u578b\u3002", "InitCashFlowSaveValidator_2", "fi-gl-opplugin"),
                        ErrorLevel.Error);
                continue;
            }
            if (cashFlow.get("cfitem") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u5bf9\u5e94\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "InitCashFlowSaveValidator_3",
                        "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            // 上面判断完，被标记了Error，则下边不再执行
            final long orgId = cashFlow.getLong(InitCashFlow.id_("org"));
            final long bookTypeId = cashFlow.getLong(InitCashFlow.id_("booktype"));
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (book == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u5bf9\u5e94\u8d26\u7c3f\u5c1a\u672a\u5efa\u7acb\u3002", "InitCashFlowSaveValidator_4",
                        "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            if (!book.isIsbizunit()) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u5bfc\u5165\u865a\u4f53\u8d26\u7c3f\u3002", "InitCashFlowSaveValidator_5",
                        "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            long cashInitPeriod = book.getCashinitPeriodId();
            // Rejects books whose cash-init period has period number 1. isBeginPeriod caches the
            // answer per period id.
            if (isBeginPeriod(cashInitPeriod)) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u5f53\u524d\u671f\u95f4\u4e3a1\u671f\uff0c\u65e0\u6cd5\u5bfc\u5165\u521d\u59cb\u5316\u4f59\u989d\u3002", "InitCashFlowSaveValidator_6",
                        "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            if (book.isIsendinitcashflow()) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u5df2\u7ed3\u675f\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u65b0\u589e\u521d\u59cb\u4f59\u989d\u3002", "InitCashFlowSaveValidator_7",
                        "fi-gl-opplugin"), ErrorLevel.Error);
                continue;
            }
            cashFlow.set(InitCashFlow.id_("currency"), book.getBaseCurrencyId());
        }
    }

    /**
     * For each assist entry of the item, the required flag demands that the record's assgrp value
     * text contains the entry's flexfield. Otherwise, when the detail flag is set, the entered
     * value is resolved in its source form and reported if that row is not a leaf. The presence
     * test is a substring search on the JSON text, not a key lookup.
     */
    private boolean validate(ExtendedDataEntity dataEntity, DynamicObject cfItem) {
        final DynamicObjectCollection assistentry = cfItem.getDynamicObjectCollection("assistentry");

        //现金流量项核算维度
        final long maincfId = cfItem.getLong("id");
        //核算维度必录/明细
        Map<String, Tuple2<Boolean, Boolean>> mustInputAssgrpMap = getMustInput_Maincf(maincfId);
        if (!CollectionUtils.isEmpty(mustInputAssgrpMap)) {
            for (DynamicObject assgrpObj : assistentry) {
                String flexfield = ((DynamicObject) assgrpObj.get("asstypeid")).getString("flexfield");
                // The map is built from this same assistentry, so every flexfield here has an
                // entry.
                Tuple2<Boolean, Boolean> mustInputAssgrp = mustInputAssgrpMap.get(flexfield);
                DynamicObject assgrpValueDyn = dataEntity.getDataEntity().getDynamicObject("assgrp");
                // Empty text when the record has no assist group, so the contains tests below
                // return false.
                String assgrpValueJson = Objects.nonNull(assgrpValueDyn) ? assgrpValueDyn.getString("value") : "";
                if ((boolean)mustInputAssgrp.t1 && (Objects.isNull(assgrpValueDyn) || !assgrpValueJson.contains(flexfield))) {
                    String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                    this.addMessage(dataEntity, String.format(
                            ResManager.loadKDString("\u6838\u7b97\u7ef4\u5ea6\uff1a%s\u4e3a\u5fc5\u5f55\u9879\u3002", "InitCashFlowSaveValidator_9", "fi-gl-opplugin"), name), ErrorLevel.Error);
                } else if ((boolean)mustInputAssgrp.t2) {
                    // The detail check needs a value; an absent one is allowed here because the
                    // entry is not required.
                    if (Objects.isNull(assgrpValueDyn) || !assgrpValueJson.contains(flexfield)){
                        continue;
                    }
                    JSONObject valueJson = JSONObject.parseObject(assgrpValueJson);
                    Object assgrpValue = valueJson.get(flexfield);
                    DynamicObject asstactType = flexfieldMap.get(flexfield);
                    if (asstactType == null) {
                        continue;
                    }
                    String formId = "";
                    // Valuetype "1" takes the form from the assist type's valuesource and "2" uses
                    // bos_assistantdata_detail; any other value leaves formId empty and skips the
                    // check.
                    if ("1".equals(asstactType.getString("valuetype"))) {
                        formId = asstactType.getString("valuesource.id");
                    } else if ("2".equals(asstactType.getString("valuetype"))) {
                        formId = "bos_assistantdata_detail";
                    }
                    if (StringUtils.isNotEmpty(formId)) {
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
                        DynamicObject dynamicObject = null;
                        // Org forms keep their leaf flag in bos_org_structure, which is looked up
                        // by org rather than by id.
                        if (formId.equals("bos_org") || formId.equals("bos_adminorg")) {
                            dynamicObject = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", new QFilter[]{new QFilter("org", "=", assgrpValue)});
                        } else if (formId.equals("bd_admindivision") || !mainType.getFields().containsKey("parent")
                                || !mainType.getFields().containsKey("isleaf") || StringUtils.isEmpty(mainType.getFields().get("isleaf").getAlias())) {
                            // bd_admindivision, and forms lacking a parent field, an isleaf field
                            // or an isleaf alias, give no usable leaf flag, so this entry is
                            // skipped.
                            continue;
                        } else {
                            dynamicObject = QueryServiceHelper.queryOne(formId, "isleaf", new QFilter[]{new QFilter("id", "=", assgrpValue)});
                        }
                        // No matching row means no message.
                        if (dynamicObject != null){
                            if (!dynamicObject.getBoolean("isleaf")) {
                                String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                                this.addMessage(dataEntity, String.format(
                                        ResManager.loadKDString("\u6838\u7b97\u7ef4\u5ea6\uff1a%s\u975e\u660e\u7ec6\u9879\u3002", "InitCashFlowSaveValidator_13", "fi-gl-opplugin"), name), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the item from cashFlowItemCache, so it relies on initCache having loaded it; checkData
     * only reaches here after confirming the item is cached. The result maps flexfield to
     * (isrequire, isdetail), read as t1 and t2.
     */
    private Map<String, Tuple2<Boolean,Boolean>> getMustInput_Maincf(long maincfId) {
        // 缓存里面获取数据校验
        DynamicObject maincf = cashFlowItemCache.get(maincfId);
        final DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        Map<String, Tuple2<Boolean, Boolean>> assMap = new HashMap<>();
        for (DynamicObject obj : assistenty) {
            String flexField = obj.getString("asstypeid.flexfield");
            assMap.put(flexField,new Tuple2<Boolean,Boolean>(obj.getBoolean("isrequire"), obj.getBoolean("isdetail")));
        }
        return assMap;
    }

    /**
     * Period id mapped to whether that period is number 1. It lives as long as this validator, so
     * records on the same book share one query.
     */
    private final Map<Long, Boolean> beginPeriodMap = new HashMap<>();

    /**
     * An id with no bd_period row counts as not the first period.
     */
    private boolean isBeginPeriod(long curPeriodId) {
        return beginPeriodMap.computeIfAbsent(curPeriodId, k -> {
            try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName() + ".period", "bd_period",
                    "periodnumber", new QFilter[] {new QFilter("id", "in", k)}, null)) {
                if (rows.hasNext()) {
                    Row next = rows.next();
                    return next.getInteger("periodnumber") == 1;
                }
                return false;
            }
        });
    }

    /**
     * Owning save operation; initCache writes its collections and existedKeyMap.
     */
    private final InitCashflowSaveOp superSaveOp;
    /**
     * Loaded cash-flow items keyed by primary key. initCache sets it, and it is null before that.
     */
    private Map<Object, DynamicObject> cashFlowItemCache;

    /**
     * Makes a single pass over the records. peek feeds superSaveOp's sets and the item id set, and
     * toMap builds the duplicate-key map; collect makes peek run for every record.
     */
    private Map<InitCashFlowKey, Long> initCache(ExtendedDataEntity[] dataEntities) {
        // A fresh set on each call; the loop below may replace it with null.
        superSaveOp.assgrps = new HashSet<>(dataEntities.length);
        Set<Long> cfItemIDs = new HashSet<>(dataEntities.length);
        Map<InitCashFlowKey, Long> existedKeyMap = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).peek(initCashDyo -> {
            Long orgId = initCashDyo.getLong(InitCashFlow.id_("org"));
            Long bookTypeId = initCashDyo.getLong(InitCashFlow.id_("booktype"));
            superSaveOp.orgs.add(orgId);
            superSaveOp.booktypes.add(bookTypeId);
            superSaveOp.cfItemMids.add(initCashDyo.getLong("cfitem.masterid"));
            // Assist-group ids are collected up to 1000. Once the set holds 1000, the next record
            // sets it to null and it stays null. Example: with 1001 records, the first 1000 ids
            // are added and the 1001st clears the set.
            if (superSaveOp.assgrps != null && superSaveOp.assgrps.size() < 1000) {
                superSaveOp.assgrps.add(initCashDyo.getLong(InitCashFlow.id_("assgrp")));
            } else {
                superSaveOp.assgrps = null;
            }
            superSaveOp.currencys.add(initCashDyo.getLong(InitCashFlow.id_("currency")));
            cfItemIDs.add(initCashDyo.getLong(InitCashFlow.id_("cfitem")));
            // For each common dimension configured for the org and book type, the record's id for
            // that dimension is added to that key's set in comAssistMap, and the set is created on
            // first use.
            ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> {
                commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                    Set<Long> values = superSaveOp.comAssistMap.get(commonAssist.key);
                    if (values == null) {
                        values = new HashSet<>(2);
                    }
                    values.add(initCashDyo.getLong(InitCashFlow.id_(commonAssist.key)));
                    superSaveOp.comAssistMap.put(commonAssist.key, values);
                });
            });
        }).collect(Collectors.toMap(initCashDyo -> new InitCashFlowKey(initCashDyo.getLong(InitCashFlow.id_("org")),
                        initCashDyo.getLong(InitCashFlow.id_("booktype")),
                        initCashDyo.getLong("cfitem.masterid"),
                        initCashDyo.getLong(InitCashFlow.id_("assgrp")),
                        initCashDyo.getLong(InitCashFlow.id_("currency")),
                        getComassist(initCashDyo.getLong(InitCashFlow.id_("org")),
                                initCashDyo.getLong(InitCashFlow.id_("booktype")),
                                initCashDyo)), initCashDyo -> initCashDyo.getLong("id"), (key1, key2) -> {
                    // On a duplicate key the later record's id wins, and checkData reports the
                    // earlier one.
                    return key2;
                }));
        // Published to the save op only after every key is built.
        superSaveOp.existedKeyMap = existedKeyMap;
        // 缓存所有的现金流量项目
        this.cashFlowItemCache = Arrays.stream(BusinessDataServiceHelper.load("gl_cashflowitem", "assistentry.asstypeid.flexfield, " +
                "assistentry.isrequire,assistentry.isdetail, isleaf, assistentry.asstypeid.name, assistentry.asstypeid," +
                "direction,type,isprefit", new QFilter("id", "in", cfItemIDs)
                .toArray()))
            .collect(Collectors.toMap(DataEntityBase::getPkValue, dyo -> dyo));
        return existedKeyMap;
    }

    /**
     * Returns the record's common-dimension ids in the table's order, or an empty list when the
     * org and book type have no common-dimension table. This list is part of the duplicate key.
     */
    private List<Long> getComassist(long org, long booktype, DynamicObject dyn) {
        List<Long> comassists = new ArrayList<>(2);
        ComAssistTable.get(org, booktype).ifPresent(commonAssistTable -> {
            commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                comassists.add(dyn.getLong(InitCashFlow.id_(commonAssist.key)));
            });
        });
        return comassists;
    }

    /**
     * Loads assist types with valuetype "1" or "2" and flexid number "002" into flexfieldMap; an
     * assist type outside this set makes validate skip the detail check.
     */
    private void getAsstactTypes() {
        QFilter qFilter = new QFilter("valuetype", "in", new String[] {"1", "2"});
        QFilter qFilter1 = new QFilter("flexid.number", "=", "002");
        DynamicObjectCollection asstactTypes =
                QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype,valuesource.id", new QFilter[] {qFilter, qFilter1});
        for (DynamicObject dyn : asstactTypes) {
            flexfieldMap.put(dyn.getString("flexfield"), dyn);
        }
    }
}
