// Stand-in for the platform type kd.bos.coderule.service.CodeRuleServiceImp: not the real platform, only what the general ledger calls.
package kd.bos.coderule.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceImp implements kd.bos.coderule.api.ICodeRuleService {
    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    /** Stand-in helper: a run registers the code rule of an entity. */
    public static void register(String entityNumber, CodeRuleInfo rule) {
        RULES.put(entityNumber, rule);
    }

    public static CodeRuleInfo getRegisteredRule(String entityNumber) {
        return RULES.get(entityNumber);
    }

    static AtomicLong sequence(String ruleId, String groupKey) {
        return SEQUENCES.computeIfAbsent(ruleId + "|" + groupKey, k -> new AtomicLong());
    }

    public static void resetSequence(String ruleId, String groupKey, long serial) {
        sequence(ruleId, groupKey).set(serial);
    }

    public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun() {
        return obj -> RULES.containsKey(obj.getDataEntityType().getName()) ? RULES.get(obj.getDataEntityType().getName()) : stored(obj);
    }

    /**
     * The code rule a run stored for the object's entity (bos_coderule with that bizobjectid, rows in ruleentry, its
     * conditions in enablecondition and conditionentry) whose conditions the object meets, else the entity's rule without
     * conditions, or null.
     */
    private static CodeRuleInfo stored(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        CodeRuleInfo any = null;
        for (DynamicObject r : ORM.storeLoad("bos_coderule", new QFilter[] {new QFilter("bizobjectid", "=", entity)})) {
            CodeRuleInfo info = new CodeRuleInfo();
            info.setId(r.getString("id"));
            info.setNumber(r.getString("number"));
            info.setBizObjectId(entity);
            info.setEnableCondition(r.getString("enablecondition"));
            info.setIsNonBreak(r.getBoolean("isnonbreak"));
            for (DynamicObject row : r.getDynamicObjectCollection("ruleentry")) {
                CodeRuleEntryInfo e = new CodeRuleEntryInfo();
                e.setSeq(row.getInt("seq"));
                e.setAttributeType(row.getString("attributetype"));
                e.setValueAtribute(row.getString("valueatribute"));
                e.setFormat(row.getString("format"));
                e.setLength(row.getInt("length"));
                e.setIsSortItem(row.getBoolean("issortitem"));
                e.setSplitSign(row.getString("splitsignentry"));
                info.getRuleEntry().add(e);
            }
            List<QFilter> conditions = new ArrayList<>();
            for (DynamicObject row : r.containsProperty("conditionentry") ? r.getDynamicObjectCollection("conditionentry") : new DynamicObjectCollection()) {
                ConditionEntryInfo c = new ConditionEntryInfo();
                c.setPropertyKey(row.getString("propertykey"));
                c.setCompareType(row.getString("comparetype"));
                c.setPropertyValue(row.getString("propertyvalue"));
                info.getConditionEntry().add(c);
                conditions.add(new QFilter(c.getPropertyKey(), c.getCompareType(), c.getPropertyValue()));
            }
            if (info.getEnableCondition() != null && !info.getEnableCondition().trim().isEmpty()) {
                MainEntityType type = obj.getDataEntityType() instanceof MainEntityType ? (MainEntityType) obj.getDataEntityType()
                        : EntityMetadataCache.getDataEntityType(entity);
                FilterBuilder b = new FilterBuilder(type, SerializationUtils.fromJsonString(info.getEnableCondition(), FilterCondition.class));
                b.buildFilter();
                if (b.getQFilter() != null) {
                    conditions.add(b.getQFilter());
                }
            }
            if (conditions.isEmpty()) {
                any = any == null ? info : any;
            } else if (QFilter.testAll(obj, conditions.toArray(new QFilter[0]))) {
                return info;
            }
        }
        return any;
    }

    /**
     * Builds the number from the rule entries: fixed texts (the row's format), formatted dates, field values (used whole)
     * and a sequence, each after its row's separator (none before the first row), as the general ledger's break-point
     * check rebuilds a number. The sequence counts per group: the sort-item rows' parts joined by "_split_" ("_split_"
     * when there are none), the key the break-point check hands to updateNumber.
     */
    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        CodeRuleInfo rule = getCodeRuleInfoFun().apply(dataEntity);
        if (rule == null) {
            rule = RULES.get(entityNumber);
        }
        if (rule == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder groupKey = new StringBuilder();
        for (CodeRuleEntryInfo e : rule.getRuleEntry()) {
            String part = part(e, dataEntity);
            parts.add(part);
            if (e.getIsSortItem()) {
                if (groupKey.length() != 0) {
                    groupKey.append("_split_");
                }
                groupKey.append(part == null ? "" : part);
            }
        }
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            CodeRuleEntryInfo e = rule.getRuleEntry().get(i);
            if (i > 0 && e.getSplitSign() != null && !e.getSplitSign().trim().isEmpty()) {
                number.append(e.getSplitSign());
            }
            if (parts.get(i) == null) { // the sequence
                long next = sequence(rule.getId(), groupKey.length() == 0 ? "_split_" : groupKey.toString()).incrementAndGet();
                number.append(e.getLength() > 0 ? String.format("%0" + e.getLength() + "d", next) : String.valueOf(next));
            } else {
                number.append(parts.get(i));
            }
        }
        return number.toString();
    }

    /** A row's part of the number; null for the sequence (or random number) row, "" for a row of another type. */
    private static String part(CodeRuleEntryInfo e, DynamicObject dataEntity) {
        CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(e.getAttributeType());
        if (type == CodeRuleEntryTypeEnum.TYPE_SEQ || type == CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER) {
            return null;
        } else if (type == CodeRuleEntryTypeEnum.TYPE_CONST) {
            return e.getFormat() == null ? "" : e.getFormat();
        } else if (type == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD) {
            Object v = dataEntity.get(e.getValueAtribute());
            Date d = v instanceof Date ? (Date) v : new Date();
            return new SimpleDateFormat(e.getFormat() == null ? "yyyyMMdd" : e.getFormat()).format(d);
        } else if (type == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD) {
            Object v = dataEntity.get(e.getValueAtribute());
            return v instanceof DynamicObject ? ((DynamicObject) v).getString("number")
                    : v instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) v) : v == null ? "" : String.valueOf(v);
        }
        return "";
    }
}
