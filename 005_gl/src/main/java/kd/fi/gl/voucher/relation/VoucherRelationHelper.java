/*
 * Builds, for one general-ledger voucher, the list of bills and vouchers linked to it, and then
 * fills in their numbers and creators for display. getVoucherRelationIds reads the voucher's
 * source type and picks one lookup: accounting-entry relations from the relation service, the
 * voucher relation table for ending-process vouchers, or the reference table for manual and
 * imported vouchers. It then appends the vouchers in the same reversal chain. getDapRelations
 * expands the directly related bills with their upstream and downstream bills and attaches the
 * voucher IDs of those indirect bills. fillRelationBillInfo takes the resulting VchRelationId list
 * and batch-loads numbers for display; the class keeps no state beyond constant field names.
 */
package kd.fi.gl.voucher.relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证关联信息Helper
 *
 */
public class VoucherRelationHelper {
    private static final String NUMBER = "number";
    private static final String BILLNO = "billno";
    private static final String CREATOR = "creator";

    private VoucherRelationHelper() {
    }

    protected static IVoucherRelationService getService() {
        return GLServiceFactory.getService(IVoucherRelationService.class);
    }

    private static IDAPService getDAPService() {
        return GLServiceFactory.getService(IDAPService.class);
    }

    /**
     * 获取凭证相关联的单据
     *
     * @param vchId 会计凭证的单据ID
     * @return 关联的单据信息集合
     */
    @SdkDeprecated
    public static List<VchRelationId> getVoucherRelationIds(long vchId) {
        // Only the source type and the two reversal flags are loaded, because nothing else on the
        // voucher is read here.
        DynamicObject vchDyn = BusinessDataServiceHelper
			.loadSingleFromCache(vchId, "gl_voucher", String.join(",", "sourcetype", "isreverse", "hasreverse"));
        if (vchDyn == null) {
            return Collections.emptyList();
        }
        String srcType = vchDyn.getString("sourcetype");
        List<VchRelationId> vchRelations = null;
        // Each source-type code selects exactly one lookup; codes not listed leave vchRelations
        // null, so only the reversal step below can add anything.
        switch (srcType) {
            // 准则分录
            case "4":
                vchRelations = getDapRelations(vchId);
                break;
            // 期末处理类规则生成的凭证
            case "6":
            case "2":
            case "1":
            case "5":
            case "e":
                vchRelations = getEndingProcessRelation(vchId);
                break;
            // 手工、导入凭证
            case "a":
            case "b":
                vchRelations = getVoucherRefRelation(vchId);
                break;
            default:
                // 不需要额外处理
        }
        // 冲销凭证关联
        if (vchDyn.getBoolean("hasreverse") || vchDyn.getBoolean("isreverse")) {
            // 如果已经找到凭证关联，追加冲销凭证关联
            if (vchRelations != null && !vchRelations.isEmpty()) {
                // The lookups return the immutable Collections.emptyList() when they find nothing,
                // and that list would reject addAll, so an empty result is replaced by the
                // reversal list instead of being appended to.
                vchRelations.addAll(getVoucherReverseRelation(vchId));
            } else {
                vchRelations = getVoucherReverseRelation(vchId);
            }
        }
        // Null is reached only for an unlisted source type on a voucher that is neither reversed
        // nor reversing; callers always receive a non-null list.
        if (vchRelations == null) {
            return Collections.emptyList();
        }
        return vchRelations;
    }

    /**
     * 期末、折算、汇兑、结转，凭证查询关联的业务单据
     * 根据分录类型查询关联的单据
     */
    private static List<VchRelationId> getEndingProcessRelation(long vchId) {
        // Every relation row whose target is this voucher is loaded; the type of the first row
        // alone decides the entity used for all source IDs. For example, two rows of one type with
        // sources 11 and 12 give two entries of that type's entity, both flagged as not directly
        // related.
        QFilter qFilter = new QFilter("targentity", "=", vchId);
        Collection<DynamicObject> relationDyns = BusinessDataServiceHelper
                .loadFromCache("gl_voucherrelation", qFilter.toArray()).values();
        if (relationDyns.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject relationDyn = relationDyns.iterator().next();
        String relationType = relationDyn.getString("type");
        VoucherRelationTypeEnum typeEnum = VoucherRelationTypeEnum.getTypeByValue(relationType);
        // An unknown relation type yields an empty list rather than entries with no entity.
        if (typeEnum == null) {
            return Collections.emptyList();
        }
        List<Long> srcIdList = relationDyns.stream().map(x -> x.getLong("srcentity")).collect(Collectors.toList());
        return buildVchRelationIdNoVoucher(typeEnum.getEntityId(), srcIdList);
    }

    /**
     * 查询冲销关系中关联的其他凭证
     */
    private static List<VchRelationId> getVoucherReverseRelation(long vchId) {
        // Starts from the voucher itself, which is correct when it is the original of a reversal
        // and so never appears as a target.
        long srcVchId = vchId;

        QFilter tarVchFilter = new QFilter("targentity", "=", vchId);
        DynamicObject relationDyn = BusinessDataServiceHelper
                .loadSingleFromCache("gl_reverserelation", tarVchFilter.toArray());
        if (relationDyn != null) {
            // If this voucher is a reversing voucher, the chain is walked from its original
            // instead.
            srcVchId = relationDyn.getLong("srcentity");
        }
        QFilter srcVchFilter = new QFilter("srcentity", "=", srcVchId);
        DynamicObjectCollection relationDynColl = QueryServiceHelper.query("gl_reverserelation", "targentity", srcVchFilter.toArray());
        List<Long> relationVchIdList = relationDynColl.stream().map(x -> x.getLong("targentity")).collect(Collectors.toList());
        relationVchIdList.add(srcVchId);
        // vchId is boxed to Long, so this calls remove(Object) and drops the voucher itself rather
        // than removing by index. Example: original 100 reversed by 200; for 200 the list is [200,
        // 100] and becomes [100], for 100 it is [200, 100] and becomes [200].
        relationVchIdList.remove(vchId);
        return buildVchRelationIdNoVoucher("gl_voucher", relationVchIdList);
    }

    /**
     * 手工,导入凭证，查询凭证关联的业务单据
     */
    public static List<VchRelationId> getVoucherRefRelation(long vchId) {
        // 查询手工/导入 是否存在被凭证关联
        QFilter qFilter = new QFilter("destvoucherid", "=", vchId);
        // Finds the voucher that references this manual or imported voucher; only the first
        // returned row is used.
        DynamicObjectCollection relationDynColl =
                QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid", qFilter.toArray());
        if (relationDynColl.isEmpty()) {
            return Collections.emptyList();
        }
        List<VchRelationId> vchRelations;
        DynamicObject relationDyn = relationDynColl.iterator().next();
        if (relationDyn == null) {
            return Collections.emptyList();
        }
        // 手工,导入凭证存在关联的凭证
        long srcVoucherId = relationDyn.getLong("srcvoucherid");
        // The result starts with the referencing voucher and then adds that voucher's
        // accounting-entry bills, so the jump can go past the intermediate voucher.
        vchRelations = buildVchRelationIdNoVoucher("gl_voucher", Collections.singletonList(srcVoucherId));
        // 也有可能分录层面会记录有业务单据，可以进行跳转
        List<VchRelationId> relations = getDapRelations(srcVoucherId);
        vchRelations.addAll(relations);
        // Everything reached through the referencing voucher is indirect, so the direct flag is
        // cleared even for bills getDapRelations marked direct.
        vchRelations.forEach(x -> x.setDirectRelationBill(false));
        return vchRelations;
    }


    /**
     * 构建VchRelationId集合，根据单据实体标识和单据ID集合
     *
     * @param entityId 实体标识
     * @param billIds  实体对应的单据ID集合
     * @return VchRelationId集合
     */
    private static List<VchRelationId> buildVchRelationIdNoVoucher(String entityId, Collection<Long> billIds) {
        return billIds.stream().map(x -> buildVchRelationId(entityId, x, false))
                .collect(Collectors.toList());
    }

    /**
     * 构建VchRelationId集合，根据单据实体标识和单据ID集合
     *
     * @param entityId     实体标识
     * @param billIds      实体对应的单据ID集合
     * @param billIdVchIdMap 单据ID和凭证ID的映射，可以为空
     * @return VchRelationId集合
     */
    private static List<VchRelationId> buildVchRelationIdList(String entityId, Collection<Long> billIds
        , Map<Long, Set<Long>> billIdVchIdMap, boolean directRelationBill) {
        // When billIdVchIdMap has no entry for a bill, the voucher set is set to null, which
        // fillRelationBillInfo treats as no related vouchers.
        return billIds.stream().map(x -> {
            VchRelationId vchRelationId = buildVchRelationId(entityId, x, directRelationBill);
            if (billIdVchIdMap != null) {
                vchRelationId.setVchIdSet(billIdVchIdMap.get(x));
            }
            return vchRelationId;
        }).collect(Collectors.toList());
    }

    private static VchRelationId buildVchRelationId(String entityId, long billId, boolean directRelationBill) {
        VchRelationId vchRelationId = new VchRelationId();
        vchRelationId.setEntityId(entityId);
        vchRelationId.setBillId(billId);
        vchRelationId.setDirectRelationBill(directRelationBill);
        return vchRelationId;
    }

    /**
     * 从准则分录中获取关联的业务单据
     *
     * @param vchId 凭证ID
     * @return 关联的业务单据
     */
    private static List<VchRelationId> getDapRelations(long vchId) {
        // 1. 获取直接关联的单据
        Map<String, Set<Long>> directRelationBillMap = getService().findDAPRelatedBills(vchId);
        // Without directly related bills there is nothing to expand, so the upstream and
        // downstream lookups are skipped.
        if (directRelationBillMap.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> directRelationBillTypeSet = directRelationBillMap.keySet();
        // 2. 获取直接的上游单据标记直接标记为源单据
        Map<String, Set<Long>> sourceRelationBillMap
                = getDirectBillSourceRelationBill(directRelationBillMap);
        // 3. 获取直接的下游单据, 标记为目标单据
        Map<String, Set<Long>> targetRelationBillMap
                = getDirectBillTargetRelationBill(directRelationBillMap);
        // 4. 汇总直接关联、上游、下游单据的ID
        Set<Long> directRelationBillIds = directRelationBillMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Long> sourceRelationBillIdSet = sourceRelationBillMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Long> targetRelationBillIdSet = targetRelationBillMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        // 5. 获取单据对应的凭证ID 直接关联的单据不用查
        sourceRelationBillIdSet.addAll(targetRelationBillIdSet);
        // Voucher IDs are requested only for indirect bills: the union of upstream and downstream
        // IDs minus those already directly related.
        sourceRelationBillIdSet.removeAll(directRelationBillIds);
        Map<String, Map<Long, Set<Long>>> billRelationVoucherMap
                = getBillRelationVoucher(sourceRelationBillMap.size() + targetRelationBillMap.size(),
                sourceRelationBillIdSet);
        // 6. 合并目标关联单据集合和源关联单据集合
        mergeMap(targetRelationBillMap, directRelationBillMap);
        // targetRelationBillMap becomes the merged result, holding all three maps with sets
        // unioned per entity type. Its keys keep downstream types first, then direct types not yet
        // present, then upstream types, as far as the map keeps insertion order.
        mergeMap(targetRelationBillMap, sourceRelationBillMap);
        // 7. 构建结果 按照单据ID唯一需求，因此需要构建的单据类型数量 = 直接关联的单据ID数量 + 源单据和目标单据中去除直接关联后的数量
        int billCount = directRelationBillIds.size() + sourceRelationBillIdSet.size();
        List<VchRelationId> vchRelationIds = new ArrayList<>(billCount);
        for (Map.Entry<String, Set<Long>> entry : targetRelationBillMap.entrySet()) {
            String entityId = entry.getKey();
            // The direct flag is decided per entity type, so an upstream or downstream bill whose
            // type also has a directly related bill is flagged direct as well.
            boolean directRelationBill = directRelationBillTypeSet.contains(entityId);
            vchRelationIds.addAll(buildVchRelationIdList(entityId, entry.getValue()
                    , billRelationVoucherMap.get(entityId), directRelationBill));
        }
        return vchRelationIds;
    }

    /**
     * 获取凭证直接关联的单据ID
     *
     * @param vchId 凭证ID
     * @return 单据类型和单据ID集合
     */
    public static Map<String, HashSet<Long>> getDirectRelationBill(long vchId) {
        // The relation service takes a set of voucher IDs, so the single ID is wrapped in a
        // one-element set.
        Set<Long> vchIds = new HashSet<>(1);
        vchIds.add(vchId);
        BillToVchRelationDto voucherRelations = getDAPService().getBillToVchRelationDtoByVchIDSet(vchIds);
        // LinkedHashMap 保证按插入顺序展示
        Map<String, HashSet<Long>> billTypeToBillIdsMap = new LinkedHashMap<>(8);
        voucherRelations.forEach(x -> {
            String billType = x.getBillType();
            // Rows are grouped by bill type, and duplicate bill IDs within a type collapse in the
            // set.
            billTypeToBillIdsMap.computeIfAbsent(billType, k -> new HashSet<>(8))
                    .add(x.getBillId());
        });
        return billTypeToBillIdsMap;
    }

    /**
     * 获取直接的上游单据ID
     *
     * @param directSrcRelationBillMap 凭证关联的单据ID
     * @return 直接的上游单据ID
     */
    private static Map<String, Set<Long>> getDirectBillSourceRelationBill(Map<String, Set<Long>> directSrcRelationBillMap) {
        return getService().findBOTPSourceBills(directSrcRelationBillMap);
    }

    /**
     * 获取直接的下游单据ID
     *
     * @param directSrcRelationBillMap 凭证关联的单据ID
     * @return 直接的下游单据ID
     */
    private static Map<String, Set<Long>> getDirectBillTargetRelationBill(Map<String, Set<Long>> directSrcRelationBillMap) {
        Map<String, Set<Long>> relationBillMap = getService().findBOTPTargetBills(directSrcRelationBillMap);
        // The entries are copied into a list before clear(), because clearing first would leave
        // nothing to re-insert.
        List<Map.Entry<String, Set<Long>>> entryList = new ArrayList<>(relationBillMap.entrySet());
        // 倒排
        ListIterator<Map.Entry<String, Set<Long>>> iterator = entryList.listIterator(relationBillMap.size());
        relationBillMap.clear();
        while (iterator.hasPrevious()) {
            Map.Entry<String, Set<Long>> previous = iterator.previous();
            relationBillMap.put(previous.getKey(), previous.getValue());
        }
        return relationBillMap;
    }

    /**
     * 获取关联的单据对应的凭证ID
     *
     * @param typeSize          单据类型数量（未使用）
     * @param relationBillIdSet 关联的单据ID集合
     * @return 单据ID和凭证ID的映射
     */
    private static Map<String, Map<Long, Set<Long>>> getBillRelationVoucher(int typeSize, Set<Long> relationBillIdSet) {
        // The result is keyed by entity type, then bill ID, giving the set of voucher IDs for that
        // bill; getDapRelations looks it up by entity type when building each entry.
        return getService().findDAPRelatedVouchers(relationBillIdSet);
    }

    /**
     * 合并单据ID集合
     *
     * @param resultMap 最终返回的Map
     * @param map       临时Map
     */
    private static void mergeMap(Map<String, Set<Long>> resultMap, Map<String, Set<Long>> map) {
        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            // A key missing from resultMap gets a copy of the incoming set, so later merges never
            // alter the caller's set; an existing set is extended in place.
            resultMap.compute(entry.getKey(), (k, v) -> {
                if (v == null) {
                    v = new HashSet<>(entry.getValue());
                } else {
                    v.addAll(entry.getValue());
                }
                return v;
            });
        }
    }

    /**
     * 填充关联的单据信息
     *
     * @param vchRelationIdList 关联的单据ID集合
     * @param entityId          单据实体标识
     * @return 填充信息后的VchRelation
     */
    @SdkDeprecated
    public static List<VchRelation> fillRelationBillInfo(List<VchRelationId> vchRelationIdList, String entityId) {
        // Null and zero IDs are dropped so that they are never queried.
        Predicate<Long> idExists = x -> x != null && x != 0L;
        Set<Long> billIdSet = vchRelationIdList.stream().map(VchRelationId::getBillId)
                .filter(idExists).collect(Collectors.toSet());
        Set<Long> allVchIdSet = vchRelationIdList.stream().filter(x -> x.getVchIdSet() != null)
                .flatMap(x -> x.getVchIdSet().stream()).filter(idExists)
                .collect(Collectors.toSet());
        // Every bill ID is loaded from the single entityId passed in, whatever entity each
        // VchRelationId names.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String billNoField = getBillNoField(dataEntityType);
        String creatorField = getCreatorField(dataEntityType);
        Map<Object, DynamicObject> billDynMap = batchLoadBillDyn(entityId, billIdSet, billNoField, creatorField);
        // Related vouchers need only their number, so no creator field is requested.
        Map<Object, DynamicObject> vchDynMap = batchLoadBillDyn(
                "gl_voucher", allVchIdSet, BILLNO, null);

        return vchRelationIdList.stream().map(x -> {
            VchRelation vchRelation = new VchRelation();
            vchRelation.setEntityId(x.getEntityId());
            vchRelation.setBillId(x.getBillId());
            vchRelation.setDirectRelationBill(x.getDirectRelationBill());
            Set<Long> vchIdSet = x.getVchIdSet();
            vchRelation.setVchIdSet(vchIdSet);
            // Bills that could not be loaded keep a null number and creator instead of causing an
            // error.
            DynamicObject billDyn = billDynMap.get(x.getBillId());
            if (billDyn != null) {
                if (StringUtils.isNotBlank(billNoField)) {
                    vchRelation.setBillNo(billDyn.getString(billNoField));
                }
                if (StringUtils.isNotBlank(creatorField)) {
                    // The creator field is a reference, so its ID is read through the ".id"
                    // sub-property.
                    vchRelation.setCreatorId(billDyn.getLong(creatorField + ".id"));
                }
            }
            // 这里返回所有关联凭证的编号
            if (vchIdSet != null && !vchIdSet.isEmpty()) {
                // Vouchers that were not loaded are skipped, so for IDs {5, 7} where only 5 loads,
                // only the number of voucher 5 appears.
                String vchNo = vchIdSet.stream().map(vchDynMap::get).filter(Objects::nonNull)
                        .map(y -> y.getString(BILLNO)).collect(Collectors.joining( "、"));
				vchRelation.setVchBillNo(vchNo);
            }
            return vchRelation;
        }).collect(Collectors.toList());
    }

    /**
     * 获取单据的编号字段
     *
     * @param dataEntityType 实体类型
     * @return 单据的编号字段
     */
    private static String getBillNoField(MainEntityType dataEntityType) {
        // Preference order: the bill number field configured on a bill entity, then a billno
        // field, then a number field, otherwise null, which makes fillRelationBillInfo leave the
        // bill number unset.
        String numberField = null;
        if (dataEntityType instanceof BillEntityType) {
            numberField = ((BillEntityType) dataEntityType).getBillNo();
        }
        if (StringUtils.isBlank(numberField)) {
            if (dataEntityType.getAllFields().containsKey(BILLNO)) {
                numberField = BILLNO;
            } else if (dataEntityType.getAllFields().containsKey(NUMBER)) {
                numberField = NUMBER;
            }
        }
        return numberField;
    }

    /**
     * 获取单据的创建者字段
     *
     * @param dataEntityType 实体类型
     * @return 单据的创建者字段
     */
    private static String getCreatorField(MainEntityType dataEntityType) {
        // Null when the entity has no creator field, and then no creator is loaded or set.
        return dataEntityType.getAllFields().containsKey(CREATOR) ? CREATOR : null;
    }

    /**
     * 批量加载单据信息
     *
     * @param entityId     实体ID
     * @param pkValues     单据ID集合
     * @param numField     编号字段，可以为null
     * @param creatorField 创建者字段，可以为null
     * @return 加载完成的单据集合
     */
    private static Map<Object, DynamicObject> batchLoadBillDyn(String entityId, Collection<Long> pkValues
            , String numField, String creatorField) {
        // An empty ID set returns an empty map without running a query.
        if (pkValues.isEmpty()) {
            return Collections.emptyMap();
        }
        // The set always contains id, and blank field names are left out so that the
        // selected-field string holds no empty entries; the set's order does not matter in that
        // list.
        Set<String> fieldSet = new HashSet<>(3);
        fieldSet.add("id");
        if (StringUtils.isNotBlank(numField)) {
            fieldSet.add(numField);
        }
        if (StringUtils.isNotBlank(creatorField)) {
            fieldSet.add(creatorField);
        }
        QFilter qFilter = new QFilter("id", "in", pkValues);
        return BusinessDataServiceHelper.loadFromCache(entityId
                , String.join(",", fieldSet.toArray(new String[0])), qFilter.toArray());
    }

}
