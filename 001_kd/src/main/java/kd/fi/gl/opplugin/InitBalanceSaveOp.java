package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 初始余额保存
 */
public class InitBalanceSaveOp extends AbstractOperationServicePlugIn {

    private static final String[] DIMENSION_FIELDS = {"org", "booktype", "accounttable", "account", "assgrp", "currency",
            "measureunit", "curlocal"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitBalanceSaveValidator());
    }

    /**
     * 删除初始余额时留下的删除记录：维度与被删除的初始余额相同、金额为零、标记为已删除。
     * 结束初始化时据此把该维度在启用期间的余额更新为零，随后删除这些记录。
     */
    public static DynamicObject createDeletedInitBalance(DynamicObject initBalance) {
        DynamicObject deleted = BusinessDataServiceHelper.newDynamicObject("gl_initbalance");
        for (String field : DIMENSION_FIELDS) {
            deleted.set(field, initBalance.get(field));
        }
        List<String> comKeys = ComAssistTable.getMaxCommonAssistKeys();
        for (String key : comKeys) {
            deleted.set(key, initBalance.get(key));
        }
        deleted.set("isdeleted", "1");
        return deleted;
    }
}
