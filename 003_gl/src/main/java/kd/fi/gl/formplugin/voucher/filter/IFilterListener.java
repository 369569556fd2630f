/*
 * Contract for a field-specific filter that supplies extra query filters to the voucher edit
 * view's F7 lookups and entry grid rows.
 */
package kd.fi.gl.formplugin.voucher.filter;

import java.util.List;

import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 录屏条件过滤器  动态（F7、录单表格）
 */
public interface IFilterListener {

    /**
     * Field key that the factory registers this listener under.
     */
    String filterField();

    List<QFilter> beforeF7Select(VoucherEditView voucherEditView, BeforeF7SelectEvent event);

    List<QFilter> entryGridSetRowData(VoucherEditView voucherEditView, EntryGridSetRowDataEvent event);
}
