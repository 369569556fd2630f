/*
 * Validates and saves voucher amortisation schemes. A validator checks each scheme's
 * generated-voucher count, its common dimensions and its amounts or ratios for its amortisation
 * style. Inside the transaction, each fixed-amount target row is expanded into detail rows: one
 * per account × assist-group × common-dimension combination, with the amount split evenly. Before
 * the transaction, readable assist-group summaries are written onto the target and destination
 * rows. The rowToHgs map is loaded once per operation and shared by the transaction-time steps.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocess.constant.AmortStyle;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * Runs as an operation plug-in on the scheme save; the validator, the before-transaction hook and
 * the transaction hook each receive the whole batch of schemes.
 */
public class AmortSaveOp extends AbstractOperationServicePlugIn {

    protected static final String ASSGRP_ROW = "assgrprow";

    protected static final String FIELD_NAME = "fieldname";

    protected static final String VALUE = "value";

    protected static final String TXTVAL = "txtval";

    /**
     * Maps each target row id to its assist-group ids. Filled by parseRowToHgs at the start of
     * beginOperationTransaction; removeDirtyDetailEntry and the detail build both read it, so it
     * must be loaded before either runs.
     */
    Map<String, Set<Long>> rowToHgs;

    /**
     * Registers one anonymous validator. An entity can collect several error messages, because
     * every check below runs independently.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 已生成凭证数与方案记录的凭证数不一致时，视为方案的凭证已被删除
                Map<VchAmortScheme, VchAmortService> serviceMap = new HashMap<>(dataEntities.length);
                // The first filter only builds a VchAmortService per scheme and caches it, then
                // passes everything through. The second filter keeps schemes whose service-side
                // voucher count differs from the count recorded in the scheme; their primary keys
                // form the invalid set.
                Set<Object> invalidSchemePkSet = Arrays.stream(dataEntities)
                    .map(entity -> new VchAmortScheme(entity.getDataEntity()))
                    .filter(schemeInfo -> {
                        VchAmortService service = new VchAmortService(schemeInfo);
                        serviceMap.put(schemeInfo, service);
                        return true;
                    })
                    .filter(amortScheme -> !checkSchemeIfValid(serviceMap.get(amortScheme)))
                    .map(AbstractEndingProcessScheme::getPkValue)
                    .collect(Collectors.toCollection(() -> new HashSet<>(dataEntities.length)));
                // Matches entities to the invalid set by primary key, because the set holds keys
                // rather than scheme objects.
                Arrays.stream(dataEntities).filter(entity -> invalidSchemePkSet.contains(entity.getDataEntity().getPkValue()))
                    .forEach(entity -> addErrorMessage(entity,
                        ResManager.loadKDString("该方案的凭证已被删除，请关闭后重新修改。", "AmortSaveOp_0", "fi-gl-opplugin", new Object[0])));
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject dyn = entity.getDataEntity();

                    // 公共维度值只设置到父级时报错
                    VchAmortScheme scheme = new VchAmortScheme(dyn);
                    AmortStyle amortStyle = scheme.getAmortStyle();
                    // Reports an error when a common dimension is set to a non-leaf value; the
                    // scheme check below still runs.
                    boolean exists = FinalProcessUtil.isComAssistExistsNoLeaf(entity);
                    if (exists) {
                        addErrorMessage(entity,
                                      ResManager.loadKDString("公共维度值必须为明细值。", "AmortSaveOp_6", "fi-gl-opplugin", new Object[0]));
                    }

                    // The fixed-amount case deliberately falls through into the destination-row
                    // checks shared with the average and by-date styles; the constant-style case
                    // has its own checks.
                    switch (amortStyle) {
                        case amortOnPeriodInFix:// 按期按固定金额分期摊销
                            //（1）计算：总金额-已摊销金额
                            int periodNumToAmort = dyn.getInt("planperiod");
                            BigDecimal amtToAmortOnPeriod = dyn.getBigDecimal("periodamortamount");
                            BigDecimal amortedAmount = dyn.getBigDecimal("amortamount");
                            BigDecimal amortAmountInTotal = dyn.getBigDecimal("totalamount");// 总金额
                            // 可摊销金额
                            BigDecimal amtToAmortInTotal = amortAmountInTotal.subtract(amortedAmount);
                            //（2）计算：每期摊销金额*剩余期间数
                            BigDecimal amtToAmortOnCalculate = amtToAmortOnPeriod.multiply(BigDecimal.valueOf(Long.parseLong(periodNumToAmort + "")));

                            // 获取比较误差factor
                            int amtprecision = dyn.getDynamicObject("currency").getInt("amtprecision");
                            // Tolerance scale is one less than the currency precision; a precision
                            // of zero or less falls back to one less than the period amount's
                            // scale.
                            int scale = amtprecision <= 0 ? amtToAmortOnPeriod.scale() - 1 : amtprecision - 1;
                            // Dividing one by 10^19 and rounding up at the chosen scale yields one
                            // unit in the last place. For example, precision 2 gives scale 1 and a
                            // factor of 0.1.
                            BigDecimal compareFactor = BigDecimal.ONE
                                    .divide(BigDecimal.TEN.multiply(BigDecimal.valueOf(1_000_000_000_000_000L)), scale, RoundingMode.UP);

                            //（3）待摊余额与每期摊销金额乘以期间数的差额超过误差时报错
                            if (amtToAmortInTotal.subtract(amtToAmortOnCalculate).abs().compareTo(compareFactor) > 0) {
                                // Example: total 1000, already amortised 400, 200 per period, 3
                                // periods remaining; 1000−400=600 and 200×3=600, so no error. With
                                // 4 periods, 800 differs by 200 and the error is added.
                                addErrorMessage(entity,
                                              ResManager.loadKDString("请重新设置摊销方案，确保每期摊销金额乘以待摊期间数等于总待摊金额。", "AmortSaveOp_2", "fi-gl-opplugin",
                                                               new Object[0]));
                            }
                            // 继续执行下面的转入分录校验
                        case amortOnPeriodInAvr:
                        // When every destination row is by ratio, the ratios must sum to 100. If
                        // any row is by amount, the amounts must balance the per-period amount
                        // instead.
                        case amortOnDate:
                            // 转入方式都是按比例时，比例总和需等于100
                            if (dyn.getDynamicObjectCollection("destaccounts").stream()
                                    .allMatch(destRow -> VoucherAmortConstant.DestType.RATIO.getValue().equals(destRow.getString("desttype")))) {
                                if (!VoucherAmortSchemeUtils.checkLegalByRatio(dyn)) {
                                    addErrorMessage(entity,
                                            ResManager.loadKDString("请重新设置摊销方案，待摊比例和不等于100。", "AmortSaveOp_4", "fi-gl-opplugin",
                                                    new Object[0]));
                                }
                            } else {
                                // 存在按金额转入时，校验每期摊销金额和转入分录金额是否平衡
                                if (!VoucherAmortSchemeUtils.checkLegalByAmount(dyn)) {
                                    addErrorMessage(entity,
                                            ResManager.loadKDString("请重新设置摊销方案，以解决每期摊销金额和转入分录金额不平的问题。", "AmortSaveOp_3", "fi-gl-opplugin",
                                                    new Object[0]));
                                }
                            }

                            break;
                        // The constant style rejects any destination row by amount and always runs
                        // the ratio-sum check, so an entity can get both errors.
                        case amortOnPeriodInCst:
                            // 转入方式不支持按金额
                            if (dyn.getDynamicObjectCollection("destaccounts").stream()
                                    .anyMatch(row -> VoucherAmortConstant.DestType.AMOUNT.getValue().equals(row.getString("desttype")))) {
                                addErrorMessage(entity,
                                        ResManager.loadKDString("请重新设置摊销方案，转入科目不支持按金额摊销。", "AmortSaveOp_5",
                                                "fi-gl-opplugin", new Object[0]));
                            }
                            if (!VoucherAmortSchemeUtils.checkLegalByRatio(dyn)) {
                                // 比例总和需等于100
                                addErrorMessage(entity,
                                        ResManager.loadKDString("请重新设置摊销方案，待摊比例和不等于100。", "AmortSaveOp_4", "fi-gl-opplugin",
                                                new Object[0]));
                            }

                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * For each new-version scheme, rebuilds the detail entry of its fixed-amount target rows and
     * then merges it back onto the scheme.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Loads the row-to-assist-group map for all schemes in one batch before the loop, because
        // removeDirtyDetailEntry and the build below depend on it.
        parseRowToHgs(e.getDataEntities());
        for (DynamicObject scheme : e.getDataEntities()) {
            // 仅处理新版本方案
            if (!VoucherAmortSchemeUtils.isNewVersion(scheme, VoucherAmortSchemeUtils.Action.Save)) continue;
            // detailEntry comes from amortInfo. It is read before removeDirtyDetailEntry prunes
            // the scheme's own collection, so the unmatched-row removal is repeated on detailEntry
            // at the end of the loop.
            AmortGenVchInfo amortInfo = new AmortGenVchInfo(scheme, getOption());
            DynamicObjectCollection detailEntry = amortInfo.getDetailEntry();

            // 生成明细行数据
            // （1）清除脏数据（摊销行已删除）及固定金额摊销行的旧明细
            removeDirtyDetailEntry(scheme);
            // Only target rows whose plan type is FIXED are expanded; rows of other plan types
            // keep their existing detail rows.
            amortInfo.getTargetEntry().stream()
                    .filter(targetRow -> targetRow.getString("plantype").equals(PlanType.FIXED.getValue()))
                    .forEach(targetRow -> {
                        String rowId = targetRow.getString("targetrowid");
                        //（2）明细行按摊销行的科目、核算维度、公共维度的笛卡尔积生成
                        Set<Long> allAccts = VoucherAmortSchemeUtils.getLeafAccountIds(targetRow, amortInfo);
                        // A target row with no assist groups in the map is treated as having the
                        // single assist-group id 0, so it still yields combinations.
                        Set<Long> allHgs = Optional.ofNullable(rowToHgs.get(targetRow.getString("targetrowid"))).orElseGet(() -> Stream.of(0L).collect(Collectors.toSet()));
                        Map<String, Long> balanceAssistMap = amortInfo.getBalanceAssistMap();
                        int comAssistCount = amortInfo.getComAssistCount();

                        List<List<Object>> comAssistIdList = new ArrayList<>(balanceAssistMap.size());
                        // Common dimensions are numbered from 1 to comAssistCount. A dimension
                        // mapped to a balance assist value contributes only that id; an unmapped
                        // one (null or 0) contributes every value chosen on the target row.
                        for (int i = 1; i <= comAssistCount; i++) {
                            Long balanceAssistId = balanceAssistMap.get(CommonAssistUtil.getComassistField(i));
                            if (balanceAssistId == null || balanceAssistId == 0L) {
                                // 未映射时，按摊销行上的公共维度值拆分
                                comAssistIdList.add(targetRow.getDynamicObjectCollection(CommonAssistUtil.getComassistField(i) + "target").stream().map(comAssist -> comAssist.get("fbasedataid_id")).collect(Collectors.toList()));
                            } else {
                                comAssistIdList.add(Collections.singletonList(balanceAssistId));
                            }
                        }
                        // List order matters: position 0 holds accounts, position 1 holds assist
                        // groups, and positions from 2 onward hold the common dimensions in order.
                        // The decoding loops below rely on this layout.
                        List<List<Object>> combinationLists = new ArrayList<>(8);
                        combinationLists.add(Arrays.asList(allAccts.toArray()));
                        combinationLists.add(Arrays.asList(allHgs.toArray()));
                        combinationLists.addAll(comAssistIdList);
                        // Each element of the product is one detail key, with one value taken from
                        // each input list in the same order.
                        List<List<Object>> combination = FinalProcessUtil.getCartesianProduct(combinationLists);

                        // An empty product means nothing is written for this target row; its old
                        // detail rows were already removed.
                        if (combination.isEmpty()) {
                            return;
                        }
                        //（3）金额按组合数平均分摊，计算平均的原币和本位币
                        BigDecimal eachOri = targetRow.getBigDecimal("planamount").divide(new BigDecimal(combination.size()), VoucherAmortSchemeUtils.getOriScale(targetRow), RoundingMode.HALF_UP);
                        // Each share is rounded HALF_UP to the original-currency scale of the row
                        // or the local scale of the scheme. Example: 100.00 over 3 combinations
                        // gives 33.33 each.
                        BigDecimal eachLoc = targetRow.getBigDecimal("targetlocal").divide(new BigDecimal(combination.size()), VoucherAmortSchemeUtils.getLocScale(scheme), RoundingMode.HALF_UP);

                        // Every combination except the last receives the rounded share.
                        for (int i = 0; i < combination.size()-1; i++) {
                            List<Long> detailRowKetList = combination.get(i).stream().map(value -> Long.parseLong(value.toString())).collect(Collectors.toList());
                            Map<Integer, Long> comAssistMap = new HashMap<>(8);
                            // Element 2 onward become common-dimension entries keyed 1, 2, …,
                            // matching the detailcomassistN field numbers.
                            for (int index = 2; index < detailRowKetList.size(); index++) {
                                comAssistMap.put(index - 1, detailRowKetList.get(index));
                            }
                            updateDetailEntry(detailEntry, rowId, detailRowKetList.get(0), detailRowKetList.get(1), eachOri, eachLoc, comAssistMap);
                        }
                        // 最后一行承担尾差
                        List<Long> detailRowKetList = combination.get(combination.size()-1).stream().map(value -> Long.parseLong(value.toString())).collect(Collectors.toList());
                        // The last combination takes the remainder. In the 100.00 / 3 example,
                        // 100.00 − 33.33×2 = 33.34, so the details add up exactly to planamount
                        // and targetlocal.
                        Map<Integer, Long> comAssistMap = new HashMap<>(8);
                        for (int index = 2; index < detailRowKetList.size(); index++) {
                            comAssistMap.put(index - 1, detailRowKetList.get(index));
                        }
                        updateDetailEntry(detailEntry, rowId, detailRowKetList.get(0), detailRowKetList.get(1),
                                targetRow.getBigDecimal("planamount").subtract(eachOri.multiply(new BigDecimal(combination.size()-1))), targetRow.getBigDecimal("targetlocal").subtract(eachLoc.multiply(new BigDecimal(combination.size()-1))), comAssistMap);

                    });
            //（4）删除摊销行已不存在的明细行
            detailEntry.removeIf(detailRow -> !rowToHgs.containsKey(detailRow.getString("detailrowid")));
            // Detail rows whose row id is no longer a key of rowToHgs are dropped first, then
            // mergeDetailEntry's result replaces the scheme's detail entry.
            scheme.set("detailentry", VoucherAmortSchemeUtils.mergeDetailEntry(detailEntry));
        }
    }

    /**
     * Writes one detail row, updating it in place when one with the same key already exists and
     * appending a new one otherwise.
     */
    private void updateDetailEntry(DynamicObjectCollection detailEntry, String rowId, Long acctId, Long hgId, BigDecimal eachOri, BigDecimal eachLoc, Map<Integer, Long> comAssistMap) {
        // A row matches when its row id, account and assist group are equal and its
        // common-dimension map equals the given one. That map is built from every property named
        // detailcomassistN, with the number after the prefix as the key; for example,
        // detailcomassist3 gives key 3.
        DynamicObject detail = detailEntry.stream().filter(detailRow -> {
                    List<String> detailComAssistKeyList = detailRow.getDataEntityType().getProperties().stream().map(IMetadata::getName).filter(name -> name.startsWith("detailcomassist")).collect(Collectors.toList());
                    Map<Integer, Long> curComAssistMap = new HashMap<>(8);
                    for (String detailComAssistKey : detailComAssistKeyList) {
                        curComAssistMap.put(Integer.parseInt(detailComAssistKey.substring("detailcomassist".length())), detailRow.getLong(detailComAssistKey));
                    }
                    return detailRow.getString("detailrowid").equals(rowId) &&
                            detailRow.getLong("detailaccount") == acctId &&
                            detailRow.getLong("detailassgrp") == hgId &&
                            curComAssistMap.equals(comAssistMap);
                })
                .findFirst().orElseGet(detailEntry::addNew);
        // Key fields are set even on a matched row, so a new row and an updated row end in the
        // same state.
        detail.set("detailrowid", rowId);
        detail.set("detailaccount", acctId);
        detail.set("detailassgrp", hgId);
        detail.set("detailoritotal", eachOri);
        detail.set("detailloctotal", eachLoc);
        for (Map.Entry<Integer, Long> comAssistEntry : comAssistMap.entrySet()) {
            detail.set("detailcomassist" + comAssistEntry.getKey(), comAssistEntry.getValue());
        }
    }

    /**
     * Gathers the target row ids of all schemes in the batch into one set, so
     * batchLoadRowId2Assgrp runs once per operation.
     */
    private void parseRowToHgs(DynamicObject[] dataEntities) {
        Set<String> targetRowIds = Arrays.stream(dataEntities).map(dyn -> dyn.getDynamicObjectCollection("targetaccounts"))
                .flatMap(Collection::stream).map(targetRow -> targetRow.getString("targetrowid")).collect(Collectors.toSet());
        rowToHgs = VoucherAmortSchemeUtils.batchLoadRowId2Assgrp(targetRowIds);
    }

    /**
     * Removes detail rows whose target row id is absent from rowToHgs, then removes every detail
     * row of a fixed-amount target row so the transaction can regenerate them.
     */
    private void removeDirtyDetailEntry(DynamicObject scheme) {
        // 删除摊销行已不存在的明细行
        scheme.getDynamicObjectCollection("detailentry").removeIf(detailRow -> !rowToHgs.containsKey(detailRow.getString("detailrowid")));
        // 删除固定金额摊销行的明细行，之后重新生成
        Set<String> fixedRowIds = scheme.getDynamicObjectCollection("targetaccounts").stream()
                .filter(targetRow ->  targetRow.getString("plantype").equals(PlanType.FIXED.getValue()))
                .map(targetRow -> targetRow.getString("targetrowid"))
                .collect(Collectors.toSet());
        scheme.getDynamicObjectCollection("detailentry").removeIf(detailRow -> fixedRowIds.contains(detailRow.getString("detailrowid")));
    }

    /**
     * A scheme is valid only when the count of generated vouchers equals the count recorded in the
     * scheme.
     */
    private boolean checkSchemeIfValid(VchAmortService service) {
        int vchNumber = service.getVchNumberHasGen();
        int vchNumberInScheme = service.getVchNumberHasGenByScheme();
        return vchNumber == vchNumberInScheme;
    }

    /**
     * Fills the text fields targetassgrp and destassgrp with a short summary of each row's
     * assist-group settings. A row with no matching assist-group record keeps its current text.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection targetAccounts = data.getDynamicObjectCollection("targetaccounts");
            for (DynamicObject account : targetAccounts) {
                String rowId = account.getString("targetrowid");
                // Looks up one record per row, filtered by the scheme's organisation and the row
                // id.
                DynamicObject assgrpDyn = queryFinalProcessAssgrpDyn(rowId, data.getLong("org_id"));
                if (assgrpDyn != null) {
                    String desc = getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
                    account.set("targetassgrp", desc);
                }
            }
            DynamicObjectCollection destAccounts = data.getDynamicObjectCollection("destaccounts");
            for (DynamicObject account : destAccounts) {
                String rowId = account.getString("destrowid");
                DynamicObject assgrpDyn = queryFinalProcessAssgrpDyn(rowId, data.getLong("org_id"));
                if (assgrpDyn != null) {
                    String desc = getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
                    account.set("destassgrp", desc);
                }
            }
        }
    }

    /**
     * Loads the single gl_finalprocess_assgrp record whose org and assgrprow match, reading
     * through the cache.
     */
    private DynamicObject queryFinalProcessAssgrpDyn(String rowId, Long orgId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId)
        , new QFilter(ASSGRP_ROW, "=", rowId)
        };
        return BusinessDataServiceHelper.loadSingleFromCache("gl_finalprocess_assgrp", filters);
    }


    /**
     * Builds a summary of the form "name：value；name：value" from the entries, capped at 50
     * characters, with the final "；" removed.
     */
    protected static String getDesc(DynamicObjectCollection entries) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entries) {
                // The cap is checked before each entry, so the text can exceed 50 characters here;
                // the substring at the end enforces the limit.
                if (sb.length() > 50) {
                    break;
                }

            String name = row.getString("fieldname.name");
            sb.append(name);
            sb.append("：");

            String value = "";


            String type = row.getString("fieldname.valuetype");
            String dispPropTemp = "";

            // disprops is JSON with a disp object whose dispprop chooses how base data is shown.
            // When it is empty, dispProp stays "" and names are shown.
            String disprops = row.getString("fieldname.disprops");
            if (StringUtils.isNotEmpty(disprops)) {
                JSONObject jsonObject = JSONObject.parseObject(disprops);// 将disprops转化为json对象
                dispPropTemp =
                        jsonObject.getJSONObject("disp").getString("dispprop"); // 根据外层参数名获取内层的dispprop
            }
            String dispProp = dispPropTemp;

            // 文本类型
            if ("3".equals(type)) {

                // Text-type values (type "3") are shown as stored, with ";" replaced by "，" so
                // they do not clash with the separators.
                String txtval = row.getString(TXTVAL);

                if (txtval != null) {
                    // Only a non-null text value is used; otherwise the value part of the entry
                    // stays empty.
                    txtval = txtval.replaceAll(";", "，");
                    value = txtval;
                }

            } else {
                String entityId = null;
                String nameProp = "name";
                String numProp = "number";
                // Type "1" reads the base-data entity from the field's value source and asks its
                // metadata for the name and number properties. Type "2" uses
                // bos_assistantdata_detail with the default name and number fields.
                if ("1".equals(type)) {
                    entityId = row.getString("fieldname.valuesource.id");
                    BasedataEntityType entityType = (BasedataEntityType)MetadataServiceHelper
                        .getDataEntityType(entityId);
                    nameProp = entityType.getNameProperty();// 名称属性
                    numProp = entityType.getNumberProperty(); // 编码属性
                } else if ("2".equals(type)) {
                    entityId = "bos_assistantdata_detail";
                }
                // Any other type leaves entityId null, so only the field name and "：" are appended
                // for that entry.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entityId)) {
                    List<Long> ids = row.getDynamicObjectCollection(VALUE).stream()
                            .map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
                    if (!ids.isEmpty()) {
                        // Loads only the number and name fields of the selected ids, in a single
                        // query per entry.
                        Map<Object, DynamicObject> valsFormDb = BusinessDataServiceHelper
                                .loadFromCache(entityId, numProp + "," + nameProp, new QFilter("id", "in", ids).toArray());

                        String finalNumProp = numProp;
                        String finalNameProp = nameProp;
                        // dispProp "1" shows the number, "3" shows "number-name", and any other
                        // value shows the name. Multiple values are joined with "，".
                        List<String> vals = valsFormDb.values().stream().map(x -> {
                            if ("1".equals(dispProp)) {
                                return x.getString(finalNumProp);
                            }
                            if ("3".equals(dispProp)) {
                                return x.getString(finalNumProp) + "-" + x.getString(finalNameProp);
                            }

                            return x.getString(finalNameProp);
                        }).collect(Collectors.toList());
                        if (!vals.isEmpty()) {
                            value = String.join("，", vals);
                        }
                    }
                }
            }

            sb.append(value);
            // 每个之间加上；
            sb.append("；");
        }
        // Truncates to at most 50 characters. A cut can fall inside a value, and the trailing "；"
        // is stripped only when it lands exactly at the end.
        String substring = sb.substring(0, Math.min(sb.length(), 50));
        // 去除末尾的分号分隔符
        if (substring.endsWith("；")) {
            // Example: "部门：财务部；" becomes "部门：财务部".
            substring = substring.substring(0, substring.length() - 1);
        }
        return substring;
    }
}
