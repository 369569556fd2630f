/*
 * Keeps the header and entry business dates of the voucher edit page in step. getOption reads the
 * org's business-date option from IVoucherBizDateService. setVisibleOnBindData shows only one of
 * the bizdate and ebizdate fields under the ONLY_HEADER and ONLY_ENTRY options. onAccountChanged
 * fills an empty entry date when an account is set, and onEntryBizDateChanged copies the first
 * row's entry date to the header under ONLY_ENTRY.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.ContextUtil;

/**
 * 凭证录入-业务日期联动
 */
public class VoucherEditBizDateService {


    private final VoucherEditView view;

    public VoucherEditBizDateService(VoucherEditView view) {
        this.view = view;
    }

    /**
     * Not cached: each call queries the service again with the current org id.
     */
    VoucherBizDateOption getOption() {
        return GLServiceFactory.getService(IVoucherBizDateService.class).getOption(view.getValueGetter().getOrgId());
    }

    /**
     * 数据绑定之后
     */
    public void setVisibleOnBindData() {
        VoucherBizDateOption option = this.getOption();
        switch (option) {
            case ONLY_HEADER:
                this.view.getVchFormView().setVisible(true, "bizdate");
                this.view.getVchFormView().setVisible(false, "ebizdate");
                break;
            case ONLY_ENTRY:
                this.view.getVchFormView().setVisible(false, "bizdate");
                this.view.getVchFormView().setVisible(true, "ebizdate");
                break;
            // Any other option leaves the visibility of both fields unchanged.
            default:
                break;
        }
    }

    /**
     * 科目变化时设置分录业务日期
     */
    public void onAccountChanged(PropertyChangedArgs changedArgs) {
        // 是否启用分录业务日期
        if (!GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            return;
        }
        // 科目变化时赋值业务日期，如果为空，那么使用当前凭证的业务日期
        if ("account".equalsIgnoreCase(changedArgs.getProperty().getName())) {
            // Only the first change in the set is read, so each event handles one row.
            ChangeData changeData = changedArgs.getChangeSet()[0];
            if (changeData.getNewValue() == null) {
                // 科目为空，不处理
                return;
            }
            int rowIndex = changeData.getRowIndex();
            // A negative index is not an entry row, so nothing is written.
            if (rowIndex < 0) {
                return;
            }
            VoucherEditValueGetter valueGetter = this.view.getValueGetter();
            Date bizDate = valueGetter.getBizDate(rowIndex);
            // 分录已有业务日期时不处理
            if (bizDate != null) {
                return;
            }
            if (rowIndex > 0 && this.getOption() != VoucherBizDateOption.ONLY_HEADER) {
                // 大于0行，并且配置不是仅凭证业务日期，判断是否继承上一行的
                if (VoucherCarryConfigServiceHelper.isCarry(valueGetter.getOrgId(), ContextUtil.getUserId(), "ebizdate")) {
                    // For example, with carry on, row 2 takes row 1's date. If row 1 has none, the
                    // header date below is used instead.
                    bizDate = valueGetter.getBizDate(rowIndex - 1);
                }
            }
            // 继承为空,使用凭证业务日期
            if (bizDate == null) {
                bizDate = valueGetter.getBizDate();
            }
            // Written directly on the model, without the beginInit/endInit bracket that
            // onEntryBizDateChanged uses for the header.
            this.view.getVoucherEditModel().setValue("ebizdate", bizDate, rowIndex);
        }
    }

    /**
     * 首行分录业务日期改变-同步赋值到凭证业务日期
     *
     * @param args 参数
     */
    public void onEntryBizDateChanged(PropertyChangedArgs args) {
        // 仅处理分录业务日期字段
        if (!args.getProperty().getName().equalsIgnoreCase("ebizdate")) {
            return;
        }
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        // Only row 0 drives the header date, and only under ONLY_ENTRY, the option in which
        // setVisibleOnBindData hides the header bizdate field.
        if (changeData.getRowIndex() == 0 && VoucherBizDateOption.ONLY_ENTRY == GLServiceFactory.getService(IVoucherBizDateService.class)
                .getOption(this.view.getValueGetter().getOrgId())) {
            // 仅分录，并且是首行
            IDataModel model = this.view.getVoucherEditModel();
            // The header write is bracketed by beginInit/endInit, and updateView("bizdate") then
            // refreshes that control on the form.
            model.beginInit();
            model.setValue("bizdate", newValue);
            model.endInit();
            this.view.getVchFormView().updateView("bizdate");
        }
    }
}
