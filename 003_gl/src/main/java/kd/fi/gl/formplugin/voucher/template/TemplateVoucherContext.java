/*
 * Mutable holder handed to every builder factory and row builder: the edit view, the template
 * voucher and the value setter being filled. Callers set the view and the template before
 * EntriesBuilder.buildValueSetter is called; that method sets the value setter itself.
 */
package kd.fi.gl.formplugin.voucher.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 构造分录的上下文，这里没有使用构造函数的方式，而是使用SET的方式
 */
@SuppressWarnings("unused")
public class TemplateVoucherContext {

    /**
     * 凭证编辑页面的【视图对象】
     */
    private VoucherEditView voucherEditView;
    /**
     * 模板凭证对象
     */
    private DynamicObject templateVoucher;
    /**
     * 分录值设置对象
     */
    private TableValueSetter valueSetter;

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public void setVoucherEditView(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public DynamicObject getTemplateVoucher() {
        return templateVoucher;
    }

    public void setTemplateVoucher(DynamicObject templateVoucher) {
        this.templateVoucher = templateVoucher;
    }

    public TableValueSetter getValueSetter() {
        return valueSetter;
    }

    /**
     * Assigned by EntriesBuilder.buildValueSetter before any builder runs, so builders can reach
     * the setter that is being filled.
     */
    public void setValueSetter(TableValueSetter valueSetter) {
        this.valueSetter = valueSetter;
    }
}
