/*
 * Enforces the field-control rules that IMechanismVFieldControlService supplies for entries
 * flagged "isdap" on the voucher edit page. It can block their deletion, hide the entry-row
 * buttons, and disable header, row and right-tab fields. getConfig builds control params from the
 * current voucher entity and picks the config for the voucher id, and getUnmodifiableConfig
 * derives the unmodifiable field sets from that config. Both results are kept in ThreadCache under
 * keys built from the class's simple name, so repeated calls in one thread reuse them. Only the
 * two bind-data handlers check for source type "4" and status "C".
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 机制凭证分录字段控制服务
 */
public class MechanismVFormControlService {
    /**
     * Policy key passed with every per-row view.setEnable call in this class.
     */
    private static final String E_POLICY = "MechanismV";
    /**
     * 分录行操作，按钮
     */
    private static final String[] ENTRY_OP = {"entryadd", "entrydel", "entryin", "entryup", "entrydown", "copyline"};

    /**
     * 字段控制服务
     */
    private final IMechanismVFieldControlService controlService;
    /**
     * 凭证分录界面管理service
     */
    private final VoucherEditView view;

    public MechanismVFormControlService(VoucherEditView view) {
        this.controlService = BDGLServiceFactory.getService(IMechanismVFieldControlService.class);
        this.view = view;
    }

    /**
     * 同一线程内只获取一次
     *
     * @return 字段控制配置
     */
    private VoucherEditConfigDTO getConfig() {
        // 使用线程缓存
        return ThreadCache.get(getClass().getSimpleName() + "#getConfig", () -> {
            List<VoucherParamDTO> params = controlService.buildControlParams(Collections.singletonList(view.getVoucherEditModel().getDataEntity()));
            // Params are built from the current voucher alone, and an empty list yields
            // VoucherEditConfigDTO.empty() instead of a lookup.
            if (params.isEmpty()) {
                return VoucherEditConfigDTO.empty();
            }
            // The map is keyed by voucher id, and a voucher absent from it falls back to the empty
            // config.
            return controlService.getFieldControlConfig(params).getOrDefault(view.getValueGetter().getId(), VoucherEditConfigDTO.empty());
        });
    }

    private MechanismVUnmodifiableConfig getUnmodifiableConfig() {
        // Cached under its own key but computed from getConfig, so it reuses the config already
        // cached for this thread.
        return ThreadCache.get(getClass().getSimpleName() + "#getUnmodifiableConfig",
                () -> controlService.getMechanismVUnmodifiableConfig(this.getConfig()));
    }


    /**
     * 删除行前校验
     *
     * @param e 参数
     * @return true-允许删除
     */
    public boolean isDeletable(BeforeDeleteRowEventArgs e) {
        // 不允许删除机制凭证分录
        if (!this.getConfig().isAllowDeleteRow()) {
            // When deletion is disallowed, any selected generated row cancels the whole deletion.
            // The first isdap row found shows the error, cancels the event and stops the scan. For
            // example, selecting rows 1 and 4 when only row 4 is generated still deletes neither.
            int[] rowIndexes = e.getRowIndexs();
            for (int rowIndex : rowIndexes) {
                if ((Boolean) view.getValueGetter().getEntryValue("isdap", rowIndex)) {
                    view.getVchFormView().showErrorNotification(ResManager.loadKDString("机制凭证生成的分录行不可删除。", "MechanismVFormControlService_0", "fi-gl-formplugin"));
                    e.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 单据级-设置单据头置灰
     */
    public void setEnableOnBindData() {
        // Returns early unless the source type is "4", the form is not in view mode and the
        // voucher status is not "C".
        if (!"4".equals(this.view.getValueGetter().getSourceType())
                // 查看态界面不处理
                || this.view.getVchFormView().getFormShowParameter().getStatus() == OperationStatus.VIEW
                || this.view.getValueGetter().getStatus().equals("C")) {
            return;
        }
        VoucherEditConfigDTO config = this.getConfig();
        if (config == null) {
            return;
        }
        // 不允许增删明细行时隐藏分录操作按钮
        if (!config.isAllowDeleteRow() && !config.isAllowAddRow()) {
            // The buttons are hidden only when adding and deleting are both disallowed. If either
            // is allowed, they stay visible.
            this.view.getVchFormView().setVisible(false, ENTRY_OP);
        }

        // 单据级
        MechanismVUnmodifiableConfig unmodifiableConfig = getUnmodifiableConfig();
        if (unmodifiableConfig == null) {
            return;
        }
        Set<String> controlInBillFields = unmodifiableConfig.getControlInBillFields();
        // 禁用单据级字段
        if (CollectionUtils.isNotEmpty(controlInBillFields)) {
            this.view.getVchFormView().setEnable(false, controlInBillFields.toArray(new String[0]));
        }
        // 分录级字段
        Set<String> controlInRowFields = unmodifiableConfig.getControlInRowFields();
        DynamicObjectCollection entries = this.view.getValueGetter().getVoucherEntries();
        if (CollectionUtils.isNotEmpty(controlInRowFields) && !entries.isEmpty()) {
            String[] controlInRowFieldsArray = controlInRowFields.toArray(new String[0]);
            // 根据分录加载的范围 循环控制字段
            int pageSize = view.getEntryCurrentPageSize();
            for (int i = 0; i < pageSize; i++) {
                DynamicObject entry = entries.get(i);
                if (entry.getBoolean("isdap")) {
                    this.view.setEnable(E_POLICY, false, i, controlInRowFieldsArray);
                }
                // 分录无科目时，放开科目等字段
                if (null == entry.getDynamicObject("account")) {
                    // This runs after the disable step, so a row without an account gets account,
                    // assgrp, measureunit, price, quantity and currency enabled again even when it
                    // is an isdap row.
                    this.view.getVchFormView().setEnable(true, i, new String[]{"account", "assgrp", "measureunit", "price", "quantity", "currency"});
                }
            }
        }
    }

    /**
     * 分录-按行控制分录字段
     */
    public void setEnableOnEntryBindData(EntryGridBindDataEvent e) {
        if (!"4".equals(this.view.getValueGetter().getSourceType())
                // 查看态界面不处理
                || view.getVchFormView().getFormShowParameter().getStatus() == OperationStatus.VIEW
                || this.view.getValueGetter().getStatus().equals("C")) {
            return;
        }
        // 分录级字段
        Set<String> controlInRowFields = getUnmodifiableConfig().getControlInRowFields();
        // Only the rows carried by this bind event are processed. Unlike setEnableOnBindData, rows
        // without an account are not enabled again here.
        if (CollectionUtils.isNotEmpty(controlInRowFields)) {
            String[] controlInRowFieldsArray = controlInRowFields.toArray(new String[0]);
            List<RowDataEntity> rows = e.getRows();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                if (row.getDataEntity().getBoolean("isdap")) {
                    this.view.setEnable(E_POLICY, false, rowIndex, controlInRowFieldsArray);
                }
            }
        }
    }

    /**
     * 点击机制凭证分录行时禁用右侧页签字段
     *
     * @param e 行click
     */
    public void setEnableOnEntryRowClick(RowClickEvent e) {
        // An index of -1 is not a real row, so the handler returns before reading isdap.
        if (e.getRow() == -1) {
            return;
        }
        // Generated rows lock the right tab; clicking a manual row unlocks it again.
        boolean isDap = (Boolean) this.view.getValueGetter().getEntryValue("isdap", e.getRow());
        // 单据级-设置右侧页签禁用
        if (view.getVchFormView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
            // Unlike the bind-data handlers, this path does not check source type or voucher
            // status, and only view mode skips it. The form-wide enable state follows the last
            // clicked row.
            MechanismVUnmodifiableConfig unmodifiableConfig = getUnmodifiableConfig();
            Set<String> controlInRightTabFields = unmodifiableConfig.getControlInRightTabFields();
            if (CollectionUtils.isNotEmpty(controlInRightTabFields)) {
                this.view.getVchFormView().setEnable(!isDap, controlInRightTabFields.toArray(new String[0]));
            }
        }
    }

}
