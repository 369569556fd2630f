/*
 * Keeps the template voucher's cash-flow direction field "cfdc" in line with the organization's
 * local-set setting, and wipes cash-flow data when the direction changes. New data gets LOCAL_SET
 * or OPPOSITE_SET, depending on CashflowLocalSetUtil.isLocalSetEnabled for the current org. Copied
 * data with a local-set value is turned into opposite-set when local set is off. On binding, the
 * field is shown only when local set is enabled. A user change goes through onDCChanged, which
 * either reverts it or calls doDCChanged, the shared routine that clears every entry's and the
 * header's cash-flow values and refreshes the panels.
 */
package kd.fi.gl.formplugin.voucher.service.tmpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowPanelManager;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 凭证模板现金流量扩展表单服务
 */
public class TmplVchCashFlowFormService {
    /**
     * Shared by all methods as the source of the org id, the entry rows, the edit model and the
     * form view.
     */
    private final VoucherEditView view;

    public TmplVchCashFlowFormService(VoucherEditView view) {
        this.view = view;
    }

    /**
     * 新增数据时初始化现金流量方向字段
     */
    public void initDCOnCreateNewData() {
        long orgId = this.view.getValueGetter().getOrgId();
        boolean localSetEnabled = CashflowLocalSetUtil.isLocalSetEnabled(orgId);
        if (localSetEnabled) {
            this.view.getVoucherEditModel().setValue("cfdc", TmplVchCashFlowDCEnum.LOCAL_SET.getCode());
        } else {
            this.view.getVoucherEditModel().setValue("cfdc", TmplVchCashFlowDCEnum.OPPOSITE_SET.getCode());
        }
    }

    public void initDCOnCopyData() {
        long orgId = this.view.getValueGetter().getOrgId();
        boolean localSetEnabled = CashflowLocalSetUtil.isLocalSetEnabled(orgId);
        String cfdc = (String) this.view.getVoucherEditModel().getValue("cfdc");
        // A reset is done only when local set is disabled and the copied value is local-set.
        // doDCChanged runs before the direction is changed, so cash flow specified under the old
        // direction does not survive the switch.
        if (!localSetEnabled && TmplVchCashFlowDCEnum.isLocalSet(cfdc)) {
            // 清空现金流量方向对应值
            doDCChanged();
            this.view.getVoucherEditModel().setValue("cfdc", TmplVchCashFlowDCEnum.OPPOSITE_SET.getCode());
        }
    }

    /**
     * 初始化现金流量方向呈现与否
     */
    public void initDCOnBindData() {
        long orgId = this.view.getValueGetter().getOrgId();
        boolean localSetEnabled = CashflowLocalSetUtil.isLocalSetEnabled(orgId);
        this.view.getVchFormView().setVisible(localSetEnabled, "cfdc");
    }

    /**
     * 现金流量方向变更时要做的操作
     *
     * @param args 属性变更参数
     */
    public void onDCChanged(PropertyChangedArgs args) {
        // Only the first change in the set is read; its old value is what a reverted change is
        // restored to.
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObjectCollection entryEntity = this.view.getValueGetter().getVoucherEntries();
        // Fewer loaded rows than the entry count means paging is on. Clearing only the loaded rows
        // would leave the others holding cash flow for the old direction, so the change is undone
        // instead.
        if (entryEntity.size() < this.view.getValueGetter().getEntryCount()) {
            // 启用分页后不支持切换现金流量方向
            IDataModel model = this.view.getVoucherEditModel();
            // The old value is restored inside beginInit/endInit, and updateView then pushes it to
            // the client control.
            model.beginInit();
            model.setValue("cfdc", changeData.getOldValue());
            model.endInit();
            this.view.getVchFormView().updateView("cfdc");
            this.view.getVchFormView().showTipNotification(ResManager.loadKDString(
                    "启用分页后不支持切换现金流量指定方向。",
                    "TmplVchCashFlowFormService_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // 清空现金流量方向对应值
        doDCChanged();
    }

    /**
     * 执行现金流量方向变更操作
     */
    private void doDCChanged() {
        DynamicObjectCollection entries = this.view.getValueGetter().getVoucherEntries();
        IDataModel model = this.view.getVoucherEditModel();
        // Rows are edited directly on their DynamicObjects. The whole reset sits inside
        // beginInit/endInit, so the view is refreshed explicitly at the end.
        model.beginInit();
        for (DynamicObject row : entries) {
            row.set("maincfitem", null);
            row.set("maincfamount", BigDecimal.ZERO);
            row.set("maincfassgrp", null);
            row.set("suppcfitem", null);
            row.set("suppcfamount", BigDecimal.ZERO);
        }
        model.setValue("maincf", null);
        model.setValue("mcfassgrp", null);
        model.setValue("maincfamt", BigDecimal.ZERO);
        model.setValue("suppcf", null);
        model.setValue("suppcfamt", BigDecimal.ZERO);
        // With no cash flow specified, the unused amounts go back to the full totals. For example,
        // cashtotal 500 makes cashunused 500.
        model.setValue("cashunused", model.getValue("cashtotal"));
        model.setValue("plunused", model.getValue("pltotal"));
        model.endInit();
        // 刷新现金流量面板
        this.view.getVchFormView().updateView("cashpanelap");
        // 更新侧滑面板
        this.view.getService(VoucherEditCashFlowPanelManager.class).updatePanelForCurrentRow();
    }
}
