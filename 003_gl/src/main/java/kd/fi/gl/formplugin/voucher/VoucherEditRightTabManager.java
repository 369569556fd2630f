/*
 * Decides whether the voucher form's right-hand split panel, notice tab and process-relation tab
 * are visible, and opens the relation list inside its tab. Visibility depends on the loaded
 * voucher's id, its cash-flow status fields, source type and reversal flags, and on whether rows
 * exist in gl_acnotice or gl_cfnotice. The panel is shown when any of the cash-flow, relation or
 * notice conditions holds. Every check returns false until the voucher has a positive id.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证界面右侧Tab隐藏/显示的辅助类.
 */
@SdkDeprecated
public class VoucherEditRightTabManager {

    private static final String SPLIT_CONTAINERAP = "splitcontainerap";
    // 右侧面板
    private static final String RIGHT_SPLIT = "rightsplit";
    // 提醒栏
    private static final String NOTICE_TAB = "reqtab";
    // 流程关联
    private static final String RELATION_TAB = "relationtab";
    // 流程关联视图
    private static final String GL_VCHRALT_FORM = "gl_vchralt_form";
    private static final String PARAM_VCHID = "voucherid";
    private static final String PARAM_ORGID = "orgid";
    // 凭证界面
    private final VoucherEditView voucherEditView;

    protected VoucherEditRightTabManager(final VoucherEditView voucherEditView) {
        // A null view is rejected at construction with a localized message, so later methods can
        // use the field without null checks.
        if (null == voucherEditView) {
            throw new IllegalArgumentException(ResManager.loadKDString("凭证编辑界面不能为空。",
                "VoucherEditRightTabManager_0", "fi-gl-formplugin", new Object[0]));
        }
        this.voucherEditView = voucherEditView;
    }

    /**
     * 取得凭证ID
     */
    protected Long getVoucherId() {
        return voucherEditView.getValueGetter().getId();
    }

    /**
     * 判断是否已加载凭证界面
     */
    protected boolean isLoadForm() {
        // A positive id means a saved voucher has been loaded, and the visibility checks depend on
        // this.
        return getVoucherId() > 0;
    }

    /**
     * 设置右侧面板显示状态
     */
    protected final void setRightSplitPanelVisiable() {
        SplitContainer sp = voucherEditView.getVchFormView().getControl(SPLIT_CONTAINERAP);
        // setCollapse takes a collapsed flag, so the computed visibility is negated.
        sp.setCollapse(RIGHT_SPLIT, !getRightSplitPanelVisiable());
    }

    /**
     * 设置右侧面板显示状态
     * 
     * @param visibility
     */
    protected final void setRightSplitPanelVisiable(final boolean visibility) {
        SplitContainer sp = voucherEditView.getVchFormView().getControl(SPLIT_CONTAINERAP);
        sp.setCollapse(RIGHT_SPLIT, !visibility);
    }

    /**
     * 设置提醒Tab显示状态
     */
    protected final void setNoticeTabVisiable() {
        voucherEditView.getVchFormView().setVisible(getNoticeTabVisiable(), NOTICE_TAB);
    }

    /**
     * 设置凭证流程关联Tab显示状态
     */
    protected final void setRelationTabVisiable() {
        voucherEditView.getVchFormView().setVisible(getVoucherRelationTabVisiable(), RELATION_TAB);
    }

    /**
     * 取得右侧面板显示状态
     */
    private boolean getRightSplitPanelVisiable() {
        // Each getter is re-evaluated on every call, and the notice check runs two database
        // existence queries each time.
        return getCashFlowTabVisiable() || getVoucherRelationTabVisiable() || getNoticeTabVisiable();
    }

    /**
     * 取得现金流量Tab的显示状态
     */
    private boolean getCashFlowTabVisiable() {
        if (isLoadForm()) {
            final String mainStatus = voucherEditView.getValueGetter().getMainStatus();
            final String suppStatus = voucherEditView.getValueGetter().getSuppStatus();
            // Main status counts unless it is "0" or "1", and supplementary status also excludes
            // "a". For example, main "1" with supplementary "2" makes the tab visible.
            final boolean hasMain = !"0".equals(mainStatus) && !"1".equals(mainStatus);
            final boolean hasSupp =
                !"0".equals(suppStatus) && !"1".equals(suppStatus) && !"a".equals(suppStatus);
            return hasMain || hasSupp;
        }
        return false;
    }

    /**
     * 取得流程关联Tab的显示状态
     */
    private boolean getVoucherRelationTabVisiable() {
        if (isLoadForm()) {
            final String sourceType = voucherEditView.getValueGetter().getSourceType();
            // Visible when the voucher is a reversal, has been reversed, or has a source type
            // other than "0", "3", "7" or "8". For example, source type "1" shows the tab.
            return voucherEditView.getValueGetter().isReverse()
                || voucherEditView.getValueGetter().hasReverse()
                || !("0".equals(sourceType) || "3".equals(sourceType) || "7".equals(sourceType)
                    || "8".equals(sourceType));
        }
        return false;
    }

    /**
     * 取得提醒Tab的显示状态
     */
    private boolean getNoticeTabVisiable() {
        // Status "A" skips both notice queries and hides the tab.
        if (isLoadForm() && !"A".equals(voucherEditView.getValueGetter().getStatus())) {
            // The same voucher-id filter is reused for both notice entities.
            final QFilter voucherIdFilter = new QFilter("voucher", "=", getVoucherId());
            final boolean existsACNotice =
                QueryServiceHelper.exists("gl_acnotice", voucherIdFilter.toArray());
            final boolean existsCFNotice =
                QueryServiceHelper.exists("gl_cfnotice", voucherIdFilter.toArray());
            return existsACNotice || existsCFNotice;
        }
        return false;
    }

    /**
     * 当前分录行是否存在checkstatus为1的提醒
     * 
     * @param row
     */
    protected final boolean getEntryRowNoticeCheckStatus(final int row) {
        // Requires a loaded voucher and a non-negative row. Notices are matched by the entry row's
        // primary key together with checkstatus "1".
        if (isLoadForm() && row > -1) {
            final DynamicObject entryRowEntity =
                voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", row);
            if (null != entryRowEntity) {
                final QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("voucherentry", "=", entryRowEntity.getPkValue());
                qfBuilder.add("checkstatus", "=", "1");
                final boolean existsCheckedACNotice =
                    QueryServiceHelper.exists("gl_acnotice", qfBuilder.toArray());
                final boolean existsCheckedCFNotice =
                    QueryServiceHelper.exists("gl_cfnotice", qfBuilder.toArray());
                return existsCheckedACNotice || existsCheckedCFNotice;
            }
        }
        return false;
    }

    /**
     * 显示凭证流程关联列表
     */
    protected final void showRelationView() {
        if (isLoadForm()) {
            // 显示列表视图
            final FormShowParameter form = new FormShowParameter();
            form.setFormId(GL_VCHRALT_FORM);
            // Opens InContainer with RELATION_TAB as the target key, so the relation list is
            // embedded inside that tab. The voucher id and org id are passed as custom parameters.
            form.getOpenStyle().setShowType(ShowType.InContainer);
            form.getOpenStyle().setTargetKey(RELATION_TAB);
            // 传入参数
            form.setCustomParam(PARAM_VCHID, getVoucherId());
            form.setCustomParam(PARAM_ORGID, voucherEditView.getValueGetter().getOrgId());
            voucherEditView.getVchFormView().showForm(form);
        }
    }

}
