/*
 * Saves auto-transfer schemes together with expression objects the form passes as JSON option
 * variables. In the transaction it first deletes removed rows: data and assist-group expressions
 * by org and rowid, percent expressions by id. Then, for each scheme, it replaces stored
 * expressions whose rowid still appears in the scheme's entries. Deletion lists hold rowids or
 * ids. Save maps go from rowid to a serialized object, which fromDynamicString rebuilds against
 * the target entity type.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 期末自动转账方案保存操作插件：保存方案分录的取数表达式、辅助核算定义，删除已删除分录的表达式
 */
public class AutoTransSaveOp extends AbstractOperationServicePlugIn {

    /**
     * This entry collection and its rowid field give the rows whose expressions may be saved.
     */
    private static final String Key_Entryentity = "autotransentry";
    private static final String Key_Rowid = "autorowid";
    /** 表单缓存的取数表达式、辅助核算定义（rowid -> 对象json） **/
    private static final String CACHE_KEY_DATAEXP = "pagecahce-dataexp-map";
    private static final String CACHE_KEY_ASSGRPEXP = "pagecahce-assgrpexp-map";
    /** 表单删除分录的rowid、比例表达式id **/
    private static final String CACHE_KEY_DATADELROWIDS = "pagecahce-datadelrow-list";
    private static final String CACHE_KEY_ASSGRPDELROWIDS = "pagecahce-assgrpdelrow-list";
    private static final String CACHE_KEY_PERCENTDELROWIDS = "pagecahce-percentdelrow-list";
    /**
     * Option holding the org id used when deleting removed rows.
     */
    private static final String OPTION_KEY_ORG = "option-key-org";
    private static final String ASSGRPEXP_ROWID_KEY = "assgrprow";
    /**
     * Data expressions use the same field name as the entry rowid.
     */
    private static final String DATAEXP_ROWID_KEY = "autorowid";
    private static final String ENTITY_ASSGRP = "gl_finalprocess_assgrp";
    private static final String ENTITY_DATAEXP = "gl_autotransexpression";
    private static final String ENTITY_PERCENTEXP = "gl_autotrans_percent";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AutoTransSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded for the schemes before the transaction and validation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Key_Entryentity);
        fieldKeys.add(Key_Rowid);
        fieldKeys.add("bookstype");
        fieldKeys.add("vouchertypeid");
        fieldKeys.add("leafintype");
        fieldKeys.add("transfertype");
        fieldKeys.add("autoagainsttype");
    }

    /**
     * 随方案一起保存：先删除已删除分录的表达式，再按组织+rowid替换本次编辑过的表达式
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] schemes = e.getDataEntities();
        // With no schemes, the deletions are skipped as well.
        if (schemes.length == 0) {
            return;
        }
        OperateOption option = getOption();
        // Deletions run before saves.
        deleteRemovedRows(option, CACHE_KEY_DATADELROWIDS, ENTITY_DATAEXP, DATAEXP_ROWID_KEY);
        deleteRemovedRows(option, CACHE_KEY_ASSGRPDELROWIDS, ENTITY_ASSGRP, ASSGRPEXP_ROWID_KEY);
        // Percent expressions are deleted by id alone, with no org filter.
        String percentIds = option.getVariableValue(CACHE_KEY_PERCENTDELROWIDS, null);
        if (StringUtils.isNotBlank(percentIds)) {
            // toLongs converts each JSON element through toString. For example, 123 or "123" gives
            // 123L, and a non-numeric element throws.
            DeleteServiceHelper.delete(ENTITY_PERCENTEXP, new QFilter("id", "in", toLongs(SerializationUtils.fromJsonString(percentIds, List.class))).toArray());
        }
        for (DynamicObject scheme : schemes) {
            Set<String> rowids = new HashSet<>();
            // Only expressions of rows still present in the scheme are saved. Cached entries for
            // other rowids are ignored.
            scheme.getDynamicObjectCollection(Key_Entryentity).forEach(row -> rowids.add(row.getString(Key_Rowid)));
            // Saves use each scheme's own org, while deletions use the OPTION_KEY_ORG value.
            long orgId = scheme.getLong("org.id");
            saveExps(option, CACHE_KEY_DATAEXP, ENTITY_DATAEXP, DATAEXP_ROWID_KEY, orgId, rowids);
            saveExps(option, CACHE_KEY_ASSGRPEXP, ENTITY_ASSGRP, ASSGRPEXP_ROWID_KEY, orgId, rowids);
        }
    }

    private void deleteRemovedRows(OperateOption option, String optionKey, String entity, String rowidKey) {
        String rowids = option.getVariableValue(optionKey, null);
        String org = option.getVariableValue(OPTION_KEY_ORG, null);
        // Both the rowid list and the org are required. If either is blank, nothing is deleted.
        if (StringUtils.isNotBlank(rowids) && StringUtils.isNotBlank(org)) {
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("org.id", "=", Long.valueOf(org)),
                    new QFilter(rowidKey, "in", SerializationUtils.fromJsonString(rowids, List.class))});
        }
    }

    private void saveExps(OperateOption option, String optionKey, String entity, String rowidKey, long orgId, Set<String> rowids) {
        String json = option.getVariableValue(optionKey, null);
        if (StringUtils.isBlank(json)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> savedRowids = new ArrayList<>();
        List<DynamicObject> exps = new ArrayList<>();
        for (Map.Entry<String, Object> rowExp : ((Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class)).entrySet()) {
            // Entries for rowids not in this scheme, or with null values, are skipped.
            if (!rowids.contains(rowExp.getKey()) || rowExp.getValue() == null) {
                continue;
            }
            DynamicObject exp = fromDynamicString(rowExp.getValue().toString(), type);
            // id is reset to 0, and org and rowid are overwritten, so each expression is saved
            // under this scheme's org and entry whatever the JSON held.
            exp.set("id", 0L);
            exp.set("org_id", orgId);
            exp.set(rowidKey, rowExp.getKey());
            savedRowids.add(rowExp.getKey());
            exps.add(exp);
        }
        if (!exps.isEmpty()) {
            // Old expressions with the same org and saved rowids are deleted before saving, so
            // each rowid ends with only the new objects. Nothing is deleted when no expression was
            // built.
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("org.id", "=", orgId), new QFilter(rowidKey, "in", savedRowids)});
            SaveServiceHelper.save(type, exps.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject fromDynamicString(String value, MainEntityType type) {
        // Deserializes full locale values and complex properties, with the binder not limited to
        // database properties.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return (DynamicObject) jser.deserializeFromString(value, null);
    }

    private static List<Long> toLongs(List<Object> ids) {
        List<Long> res = new ArrayList<>(ids.size());
        ids.forEach(id -> res.add(Long.valueOf(id.toString())));
        return res;
    }
}
