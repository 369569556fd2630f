/*
 * Variant of AssgrpBatchReplacer for the "descassgrp" field, where the flex fields to fill depend
 * on each entry's organization and account. On flush it asks the associated account service which
 * desc flexes id applies to each org and account pair. It then loads the assist types of those
 * desc flexes from bd_desc_flexes and turns them into flex field names. Entries without a desc
 * flexes id are dropped; the rest get their descflexes value and target flex fields set before the
 * inherited _flush runs. Flex data saving and flex property lookup go through DescFlexUtils.
 */
package kd.fi.gl.util.replace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.DescFlexUtils;
import kd.fi.gl.util.FlexUtils;

public class DescAssgrpBatchReplacer<T extends IVoucherEntry> extends AssgrpBatchReplacer<T> {

    public DescAssgrpBatchReplacer(boolean reloadMasterId) {
        super(reloadMasterId, "descassgrp");
    }

    /**
     * Queues the entry with its flex value JSON and group id, then flushes once the inherited size
     * limit is reached.
     */
    public void addReplace(T replaceObject, String flexValueJson, Long assgrpId) {
        super.addReplace(replaceObject, null, flexValueJson, assgrpId);
        super.checkSize();
    }

    @Override
    public void flush() {
        if (pendingTaskList.isEmpty()) {
            return;
        }
        // Both lookups are built once for the whole batch, before any task is dropped.
        Map<Long, Map<Long, Long>> descFlexesInfos = getDescFlexesInfos();
        Map<Long, List<String>> descFlexFields = getDescFlexFields(descFlexesInfos);
        // Walking backwards lets remove(i) drop a task without shifting those still to visit; with
        // tasks 0 to 2, removing task 2 leaves indexes 1 and 0 unchanged.
        for (int i = pendingTaskList.size() - 1; i >= 0; i--) {
            ReplaceTask task = pendingTaskList.get(i);
            T voucherEntry = task.getVoucherEntry();
            Long orgid = (Long) voucherEntry.get("eorg");
            Long accountid = (Long) voucherEntry.get(GLField.id_("account"));
            Map<Long, Long> value;
            value = descFlexesInfos.get(orgid);
            // An org that is absent from the map, or has no associated accounts, leaves the entry
            // out of this flush.
            if (value == null || value.isEmpty()) {
                pendingTaskList.remove(i);
                continue;
            }
            Long descFlexesId = value.get(accountid);
            // A missing or zero desc flexes id for the account also drops the task.
            if (descFlexesId == null || descFlexesId == 0) {
                pendingTaskList.remove(i);
                continue;
            }
            task.getVoucherEntry().set("descflexes", descFlexesId);
            // Null when the cache load found no bd_desc_flexes record for this id.
            List<String> flexFields = descFlexFields.get(descFlexesId);
            task.setTargetFlexFields(flexFields);
        }
        _flush();

        // Clears every remaining task once the inherited flush has run.
        pendingTaskList.clear();
    }

    /**
     * Gathers the distinct desc flexes ids from all org maps so that one cache load covers them;
     * the result maps each found id to the flex fields of its assist types.
     */
    private Map<Long, List<String>> getDescFlexFields(Map<Long, Map<Long, Long>> descFlexesInfos) {
        if (descFlexesInfos == null || descFlexesInfos.isEmpty()) {
            return new HashMap<>(0);
        }
        Set<Long> descFlexesIds = new HashSet<>(10);
        for (Map.Entry<Long, Map<Long, Long>> entry : descFlexesInfos.entrySet()) {
            for (Map.Entry<Long, Long> r : entry.getValue().entrySet()) {
                descFlexesIds.add(r.getValue());
            }
        }
        Map<Long, List<String>> descFlexFields = new HashMap<>(descFlexesIds.size());
        String selFields = String.join(",", "id", "entry.descasstype");
        QFilter idFilter = new QFilter("id", "in", descFlexesIds);
        Map<Object, DynamicObject> descFlexes = BusinessDataServiceHelper.loadFromCache("bd_desc_flexes", selFields, idFilter.toArray());
        for (Map.Entry<Object, DynamicObject> entry : descFlexes.entrySet()) {
            DynamicObject value = entry.getValue();
            List<Long> assistTypeIdList = value.getDynamicObjectCollection("entry").stream().map(x -> x.getLong(GLField.id_("descasstype"))).collect(Collectors.toList());
            // Only the values of the map returned by FlexUtils, the flex field names, are kept.
            List<String> flexFields = new ArrayList<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
            descFlexFields.put(value.getLong("id"), flexFields);
        }
        return descFlexFields;
    }

    /**
     * key: orgid, value: (key: accountid, value: descFlexesId)
     */
    protected Map<Long, Map<Long, Long>> getDescFlexesInfos() {
        // Orgs and accounts are collected as separate sets, so the service may return pairs that
        // were never queued; flush looks up each exact pair.
        Set<Long> orgIds = new HashSet<>(pendingTaskList.size());
        Set<Long> accountIds = new HashSet<>(pendingTaskList.size());
        for (ReplaceTask task : pendingTaskList) {
            T voucherEntry = task.getVoucherEntry();
            Long orgid = (Long) voucherEntry.get("eorg");
            Long accountid = (Long) voucherEntry.get(GLField.id_("account"));
            orgIds.add(orgid);
            accountIds.add(accountid);
        }
        IAssociatedAccountService associatedAccountService = (IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService");
        Map<Long, Map<Long, Long>> descFlexesInfos = associatedAccountService.queryAssociatedAccounts(orgIds, accountIds);
        return descFlexesInfos;
    }

    @Override
    protected Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> flexMapList, boolean reloadMasterId) {
        return DescFlexUtils.batchSaveFlexData(flexMapList, reloadMasterId);
    }

    @Override
    protected FlexProperty getFlexProperty(String flexField) {
        return DescFlexUtils.getFlexProperty(flexField);
    }
}
