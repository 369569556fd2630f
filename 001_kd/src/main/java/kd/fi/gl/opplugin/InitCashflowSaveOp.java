/*
 * The validator and the save step share state through this instance: InitCashFlowSaveValidator is
 * built with this plug-in, and beginOperationTransaction reads the fields. The transaction step
 * queries existing gl_initcashflow rows within the collected dimension sets and rebuilds each
 * row's InitCashFlowKey. It deletes any row whose key maps to a different id in this batch.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.balcal.InitCashFlowKey;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 现金流量初始数据保存：校验器收集本批数据的组织、账簿类型、项目、核算维度、币别、公共维度及维度键；
 * 保存时库中已有相同维度键、但不是本批保存的那条数据被删除，由本批数据覆盖（如重复导入）
 */
public class InitCashflowSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These package-visible fields are read in beginOperationTransaction.
     */
    Set<Long> orgs = new HashSet<>();
    Set<Long> booktypes = new HashSet<>();
    Set<Long> cfItemMids = new HashSet<>();
    /** 超过1000个时为 null，不再按核算维度过滤 */
    Set<Long> assgrps = new HashSet<>();
    Set<Long> currencys = new HashSet<>();
    Map<String, Set<Long>> comAssistMap = new HashMap<>(2);
    /** 维度键 ~ 本批保存的数据id */
    Map<InitCashFlowKey, Long> existedKeyMap = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitCashFlowSaveValidator(this));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // When no keys were collected, nothing is queried or deleted.
        if (existedKeyMap == null || existedKeyMap.isEmpty()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("booktype", "in", booktypes));
        filters.add(new QFilter("cfitem.masterid", "in", cfItemMids));
        filters.add(new QFilter("currency", "in", currencys));
        // Without the assgrp filter, the query relies on the other dimensions and the key match.
        if (assgrps != null) {
            filters.add(new QFilter("assgrp", "in", assgrps));
        }
        List<String> comKeys = new ArrayList<>(comAssistMap.keySet());
        // Each collected common assist key filters by its own set of ids and is added to the
        // select.
        comKeys.forEach(key -> filters.add(new QFilter(key, "in", comAssistMap.get(key))));
        // Items are compared through cfitem.masterid, read as cfitemmid, rather than the cfitem
        // id.
        StringBuilder select = new StringBuilder("id,org,booktype,cfitem.masterid cfitemmid,assgrp,currency");
        comKeys.forEach(key -> select.append(',').append(key));

        List<Object> replaced = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initcashflow", select.toString(),
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                long org = row.getLong("org");
                long bookType = row.getLong("booktype");
                List<Long> comassist = new ArrayList<>(2);
                // The common assists follow this org and book type's ComAssistTable. Keys not
                // collected become 0, and with no table the list stays empty.
                ComAssistTable.get(org, bookType).ifPresent(table -> table.getCommonAssists()
                        .forEach(assist -> comassist.add(comKeys.contains(assist.key) ? row.getLong(assist.key) : 0L)));
                InitCashFlowKey key = new InitCashFlowKey(org, bookType, row.getLong("cfitemmid"), row.getLong("assgrp"),
                        row.getLong("currency"), comassist);
                Long savingId = existedKeyMap.get(key);
                long id = row.getLong("id");
                // The comparison unboxes savingId, so it compares values. The row whose id equals
                // the saving id is the one being saved and is kept.
                if (savingId != null && savingId != id) {
                    replaced.add(id);
                }
            }
        }
        if (!replaced.isEmpty()) {
            // All replaced rows are deleted in one call.
            DeleteServiceHelper.delete("gl_initcashflow", new QFilter("id", "in", replaced).toArray());
        }
    }
}
