package kd.fi.gl.formplugin.voucher.listener;

import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.gl.formplugin.voucher.VoucherEdit;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public interface IDateChangedListener {

    /**
     * Decides whether this listener reacts to the given property change on the view; apply is
     * meant to run only when this returns true.
     */
    boolean applicable(VoucherEditView view, PropertyChangedArgs args);

    /**
     * 日期事件监听器
     *
     * @param voucherEdit
     * @param voucherEditView
     * @param param           additional data for the date change
     */
    void apply(VoucherEdit voucherEdit, VoucherEditView voucherEditView, Map<String, Object> param);
}
