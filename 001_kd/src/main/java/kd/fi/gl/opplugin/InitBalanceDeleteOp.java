/*
 * Handles the batch delete of initial balances. It first adds more properties to the set the
 * platform loads, and then rejects the whole batch when the book of the first entity has already
 * ended initialization. If the delete goes ahead, it saves a deleted-record copy of each removed
 * entity. The validator runs before the delete, and endOperationTransaction copies from entities
 * that carry the prepared properties.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

/**
 * <pre>
 * 批量删除初始化余额功能的操作插件
 * 1、已结束初始化，不允许删除
 * 2、被删除的数据，另保存一份删除记录
 * </pre>
 *
 */
public class InitBalanceDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded on the entities that reach the validator and
        // endOperationTransaction, where the deleted-record copies are built from them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("booktype"); // 账簿类型
        fieldKeys.add("account"); // 科目
        fieldKeys.add("accounttable"); // 科目表
        fieldKeys.add("assgrp"); // 辅助项
        fieldKeys.add("measureunit"); // 计量单位
        fieldKeys.add("currency"); // 核算币
        fieldKeys.add("curlocal"); // 是否本位币

        // 通用辅助核算项
        fieldKeys.addAll(ComAssistTable.getMaxCommonAssistKeys());

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 验证账簿下已结束初始化不允许删除
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                // Stays false for an empty batch, so nothing is rejected in that case.
                boolean isEndInit = false;
                if (dataEntities.length > 0) {
                    // Only the first entity's org and booktype are read, so the whole batch is
                    // checked against that one book.
                    ExtendedDataEntity dataEntity = dataEntities[0];
                    DynamicObject obj = dataEntity.getDataEntity();
                    long org = obj.getLong(InitBalance.id_("org"));
                    long booktype = obj.getLong(InitBalance.id_("booktype"));
                    DynamicObject book = AccSysUtil.loadSingleBook(org, booktype, "isendinit");
                    // A book that cannot be loaded counts as not ended, so the delete is allowed.
                    isEndInit = book != null && book.getBoolean("isendinit");
                }
                if (isEndInit) {
                    // Each entity in the batch gets the same error, not just the first one that
                    // was checked.
                    Stream.of(dataEntities)
                            .forEach(entity -> addErrorMessage(entity,
                                    ResManager.loadKDString("已结束初始化，不允许删除。", "InitBalanceDeleteOp_0", "fi-gl-opplugin", new Object[0])));
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> saveDeleteds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // InitBalanceSaveOp.createDeletedInitBalance builds the copy that records the deleted
            // row.
            DynamicObject newDynObj = InitBalanceSaveOp.createDeletedInitBalance(dataEntity);
            saveDeleteds.add(newDynObj);
        }
        // All the deleted-record copies are saved in a single call after the loop.
        SaveServiceHelper.save(saveDeleteds.toArray(new DynamicObject[0]));
    }

}
