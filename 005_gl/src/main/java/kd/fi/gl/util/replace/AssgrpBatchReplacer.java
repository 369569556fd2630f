/*
 * Collects requests to repoint a voucher entry's assist-group id field, named by assgrpKey, and
 * resolves them in batches of up to 999. Each request's flex values come from JSON or, when empty,
 * from its existing group. Flushing trims them to the target flex fields and fills gaps through
 * the optional default setter; after setFilterPermission it also drops values the org and book
 * type may not use. Unchanged requests keep their group id, while the rest go through one batch
 * save whose ids are written back and whose entries finish returns.
 */
package kd.fi.gl.util.replace;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Flushable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.AssgrpService;
import kd.fi.bd.business.vo.AssgrpVO;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.collector.ExtCollectors;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MasterBaseDataUtils;

import org.apache.commons.collections4.MapUtils;

public class AssgrpBatchReplacer<T extends IVoucherEntry> implements Flushable {
    /**
     * Optional source of a value for a target flex field that is absent from a request's values; a
     * null return leaves that field out.
     */
    private final BiFunction<T,String,Object> defaultValueSetter;
    protected final boolean reloadMasterId;
    protected final List<ReplaceTask> pendingTaskList;
    /**
     * Entries whose id field was written from a batch save, in first-change order and held once
     * each across all batches; requests that keep their existing id are not added.
     */
    protected final Set<T> changedEntryList;
    private final String assgrpKey;
    protected boolean filterPermission = false;
    private long orgId;
    private long bookTypeId;
    protected static final int batchCnt = 999;


    public AssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey) {
        this(reloadMasterId, assgrpKey, null);
    }

    public AssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey, BiFunction<T,String,Object> defaultValueSetter) {
        this.reloadMasterId = reloadMasterId;
        this.assgrpKey = assgrpKey;
        this.defaultValueSetter = defaultValueSetter;
        this.pendingTaskList = new ArrayList<>(10);
        this.changedEntryList = new LinkedHashSet<>(10);
    }

    public void setFilterPermission(long orgId, long bookTypeId) {
        this.filterPermission = true;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public void addReplace(T replaceObject, List<String> targetFlexFields, String flexValueJson) {
        addReplace( replaceObject, targetFlexFields, flexValueJson, null );
    }

    public void addReplace(T replaceObject, List<String> targetFlexFields, Long assgrpId) {
        addReplace( replaceObject, targetFlexFields, null, assgrpId );
    }

    /**
     * The JSON is parsed at once; the group id is kept for the unchanged-value shortcut and for
     * loading stored values when the JSON gives none.
     */
    public void addReplace(T replaceObject, List<String> targetFlexFields, String flexValueJson, Long assgrpId) {
        Map<String, Object> flexValueMap = new FlexValueJson(flexValueJson).getValueMap();
        pendingTaskList.add(new ReplaceTask(replaceObject, flexValueMap, targetFlexFields, assgrpId));
        checkSize();
    }

    protected void checkSize() {
        if (pendingTaskList.size() >= batchCnt) {
            flush();
        }
    }

    @Override
    public void flush() {
        if (pendingTaskList.isEmpty()) {
            return;
        }
        // _flush reads pendingTaskList, so the buffer is cleared only after it and starts empty
        // for the next batch.
        _flush();
        pendingTaskList.clear();
    }

    protected void _flush() {
        // Must run first: correction copies flexValueMap and the later equality check compares
        // against it, so tasks given only a group id need their stored values filled in.
        computeFlexValueMapIfAbsent();
        // Tasks with no target fields are dropped here and leave their entry untouched; keys are
        // the task objects themselves, so two tasks for one entry stay separate.
        Map<ReplaceTask, Map<String, Object>> replaceTaskResultMap = pendingTaskList.stream()
                .filter(task -> task.getTargetFlexFields() != null)
                .collect(Collectors.toMap(Function.identity(), ReplaceTask::correctByFlexFieldsAndDefaultValue));
        if ( filterPermission ) {
            Map<Map<String,Object>,Map<String,Object>> correctedMap = correctAssgrpByPermission(new HashSet<>(replaceTaskResultMap.values()));
            // Each corrected map is swapped for its permission-filtered copy, looked up by map
            // equality, so tasks with equal values share one filtering result.
            replaceTaskResultMap.replaceAll((t,v)->correctedMap.get(replaceTaskResultMap.get(t)));
        }
        // Example: group id 12 with values {a:1,b:2} and targets [a,b], nothing filtered, yields
        // {a:1,b:2} again, so the entry just gets 12 without a save; with targets [a] the result
        // {a:1} differs and is saved.
        Set<ReplaceTask> popedReplaceTasks = BDUtil.popFromMap(replaceTaskResultMap, e -> e.getKey().assgrpId != null && e.getValue().equals(e.getKey().flexValueMap)).keySet();
        popedReplaceTasks.forEach(task->task.voucherEntry.set(GLField.id_(assgrpKey), task.assgrpId));
        if (replaceTaskResultMap.isEmpty()) {
            return;
        }
        // Saved ids come back keyed by value map, so tasks producing equal maps share one id; a
        // map with no returned id writes 0.
        Map<Map<String, Object>, Long> targetIdMap = batchSaveFlexData(replaceTaskResultMap.values(), reloadMasterId);
        for (Entry<ReplaceTask, Map<String, Object>> replaceTaskMapEntry : replaceTaskResultMap.entrySet()) {
            T voucherEntry = replaceTaskMapEntry.getKey().voucherEntry;
            changedEntryList.add(voucherEntry);
            voucherEntry.set(GLField.id_(assgrpKey), targetIdMap.getOrDefault(replaceTaskMapEntry.getValue(), 0L));
        }
    }

    /**
     * Only tasks with a positive group id and a null or empty value map are filled; their distinct
     * ids are loaded in one call and each map is replaced by the parsed stored value.
     */
    private void computeFlexValueMapIfAbsent() {
        List<ReplaceTask> emptyValueMapTaskLisk = pendingTaskList.stream()
                .filter(task->task.assgrpId!=null
                        &&  task.assgrpId > 0
                        && MapUtils.isEmpty(task.flexValueMap)
                )
                .collect(Collectors.toList());
        if ( emptyValueMapTaskLisk.isEmpty() ){
            return;
        }
        Long[] assgrpIds = BDUtil.extractToSet(emptyValueMapTaskLisk, t -> t.assgrpId).toArray(new Long[]{});
        Map<Long, AssgrpVO> assgrpVOMap = AssgrpService.load(assgrpIds);
        for(ReplaceTask replaceTask:emptyValueMapTaskLisk){
            AssgrpVO assgrpVO = assgrpVOMap.get(replaceTask.assgrpId);
            replaceTask.flexValueMap = new FlexValueJson(assgrpVO.getValue()).getValueMap();
        }
    }


    /**
     * 权限筛选辅助核算组合.
     */
    private Map<Map<String, Object>, Map<String, Object>> correctAssgrpByPermission(Set<Map<String, Object>> assgrpCol) {
        // Gathers, per flex field, every value used across the groups, so each field needs only
        // one base-data query.
        Multimap<String, Object> flexValuesMap = assgrpCol.stream().distinct()
                .flatMap(assgrp -> assgrp.entrySet().stream())
                .collect(ExtCollectors.toMultiap(Entry::getKey, Entry::getValue));
        // Working copy of allowed values; manual-text fields and fields with no filter keep all
        // their values.
        Multimap<String, Object> permissionFlexValuesMap = HashMultimap.create(flexValuesMap);
        flexValuesMap.asMap().forEach((flexField, values) -> {
            FlexProperty flexProperty = getFlexProperty(flexField);
            if (AssistValueType.isManualTxt(flexProperty.getValueType())) {
                return;
            }
            String valueSource = flexProperty.getValueSource();
            QFilter baseDataFilter;
            // Bank-account sources use the bank filter for the org and book type, other sources
            // the org's base-data filter; a null filter leaves the field unrestricted.
            if ( FlexFilterUtil.isBankAccount(valueSource) ) {
                FilterInfo bankQFilter = FlexFilterUtil.getBankQFilter(orgId, bookTypeId, valueSource, SourceType.bill,
                        Collections.emptyList(), Collections.emptyList());
                baseDataFilter = Optional.ofNullable( bankQFilter ).map( FilterInfo::getFilter ).orElse( null );
            } else {
                baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
            }
            if (baseDataFilter == null) {
                return;
            }
            String masterIdField = MasterBaseDataUtils.getMasterIdField(valueSource);
            QFilterBuilder qFilterBuilder = QFilterBuilder.create(masterIdField,"in",values).add(baseDataFilter);
            Set<Object> validMasterIds = QueryServiceHelper.query(valueSource, masterIdField, qFilterBuilder.toArray(new QFilter[0]))
                    .stream().map(dyn -> dyn.get(masterIdField))
                    .collect(Collectors.toSet());
            // Example: values {1,2,3} with query result {1,3} narrow the field's allowed values to
            // {1,3}; equal counts leave them as collected.
            if (values.size() != validMasterIds.size()) {
                permissionFlexValuesMap.removeAll(flexField);
                permissionFlexValuesMap.putAll(flexField, validMasterIds);
            }
        });
        return assgrpCol.stream().collect(Collectors.toMap(assgrp->assgrp,assgrp->{
            HashMap<String, Object> result = new HashMap<>(assgrp);
            // Removes each field whose value is not allowed, so {f:2,g:x} becomes {g:x} in the
            // example above; fields never narrowed always stay.
            result.keySet().removeIf(flexfield->!permissionFlexValuesMap.containsEntry(flexfield, assgrp.get(flexfield)));
            return result;
        },(o,n)->n));
    }

    /**
     * Overridable; the caller looks the returned ids up by map equality and writes 0 for any map
     * missing from the result.
     */
    protected Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> flexMapList, boolean reloadMasterId) {
        return FlexUtils.batchSaveFlexData(flexMapList, reloadMasterId);
    }

    protected FlexProperty getFlexProperty(String flexField) {
        return FlexUtils.getFlexProperty(flexField);
    }

    /**
     * Flushes what is still pending and returns the accumulated set itself, so any later flush
     * keeps adding to it.
     */
    public Set<T> finish() {
        flush();
        return changedEntryList;
    }


    class ReplaceTask {
        private final T voucherEntry;
        private Map<String, Object> flexValueMap;
        private final Long assgrpId;
        private List<String> targetFlexFields;

        public ReplaceTask(T voucherEntry, Map<String, Object> flexValueMap, List<String> targetFlexFields, Long assgrpId) {
            this.voucherEntry = voucherEntry;
            this.flexValueMap = flexValueMap;
            this.targetFlexFields = targetFlexFields;
            this.assgrpId = assgrpId;
        }

        /**
         * Copies the values, keeps only target fields, then asks the default setter for each
         * target still missing. Example: values {a:1,c:3}, targets [a,b], setter giving 7 for b
         * yields {a:1,b:7}.
         */
        public Map<String, Object> correctByFlexFieldsAndDefaultValue() {
            Map<String, Object> result = new HashMap<>(flexValueMap);
            if (targetFlexFields == null) {
                return result;
            }
            //只保留目标核算维度
            result.keySet().removeIf(flexField -> !targetFlexFields.contains(flexField));
            if (defaultValueSetter == null) {
                return result;
            }
            for (String targetFlexField : targetFlexFields) {
                if (result.containsKey(targetFlexField)) {
                    continue;
                }
                Object valueBuf = defaultValueSetter.apply(voucherEntry,targetFlexField);
                if (valueBuf != null) {
                    result.put(targetFlexField, valueBuf);
                }
            }
            return result;
        }

        public T getVoucherEntry() {
            return voucherEntry;
        }

        public List<String> getTargetFlexFields() {
            return targetFlexFields;
        }

        public void setTargetFlexFields(List<String> targetFlexFields) {
            this.targetFlexFields = targetFlexFields;
        }
    }
}
