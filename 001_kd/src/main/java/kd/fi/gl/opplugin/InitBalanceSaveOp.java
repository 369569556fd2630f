/*
 * Save plug-in for initial balances. It registers InitBalanceSaveValidator and, when the cover
 * option is true, deletes other non-deleted initial balances with the same combination before the
 * saved one is written. A static helper builds deletion marker records that copy a balance's
 * dimensions.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;

/**
 * 初始余额保存
 */
public class InitBalanceSaveOp extends AbstractOperationServicePlugIn {

    /** 初始余额编辑界面判断“组合值已存在”所用的维度 */
    private static final String[] COMBINATION_FIELDS = {"org", "booktype", "account", "currency", "assgrp", "measureunit"};

    /**
     * Copied into deletion markers. Unlike COMBINATION_FIELDS, this also includes accounttable and
     * curlocal.
     */
    private static final String[] DIMENSION_FIELDS = {"org", "booktype", "accounttable", "account", "assgrp", "currency",
            "measureunit", "curlocal"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitBalanceSaveValidator());
    }

    /**
     * 编辑界面确认覆盖后以 cover=true 再次保存：先删除同一组合（未删除的）已有初始余额，保存的这条取而代之。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A missing cover option reads as "false", so nothing is deleted.
        if (!Boolean.parseBoolean(getOption().getVariableValue("cover", "false"))) {
            return;
        }
        for (DynamicObject initBal : e.getDataEntities()) {
            List<QFilter> filters = new ArrayList<>();
            for (String field : COMBINATION_FIELDS) {
                filters.add(new QFilter(field, "=", initBal.getLong(GLField.id_(field))));
            }
            // Every common assist key is compared too, so only records equal on all of them are
            // removed.
            for (String key : ComAssistTable.getMaxCommonAssistKeys()) {
                filters.add(new QFilter(key, "=", initBal.getLong(GLField.id_(key))));
            }
            // Existing deletion markers ("1") are not removed.
            filters.add(new QFilter("isdeleted", "=", "0"));
            // The record being saved is excluded, so re-saving an existing balance does not delete
            // itself.
            filters.add(new QFilter("id", "!=", initBal.getPkValue()));
            DeleteServiceHelper.delete("gl_initbalance", filters.toArray(new QFilter[0]));
        }
    }

    /**
     * 删除初始余额时留下的删除记录：维度与被删除的初始余额相同、金额为零、标记为已删除。
     * 结束初始化时据此把该维度在启用期间的余额更新为零，随后删除这些记录。
     */
    public static DynamicObject createDeletedInitBalance(DynamicObject initBalance) {
        // The marker is built but not saved in this method.
        DynamicObject deleted = BusinessDataServiceHelper.newDynamicObject("gl_initbalance");
        for (String field : DIMENSION_FIELDS) {
            deleted.set(field, initBalance.get(field));
        }
        List<String> comKeys = ComAssistTable.getMaxCommonAssistKeys();
        for (String key : comKeys) {
            deleted.set(key, initBalance.get(key));
        }
        // Marks the record as deleted, which the cover query above excludes.
        deleted.set("isdeleted", "1");
        return deleted;
    }
}
