package kd.fi.gl.formplugin.voucher;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Reads a template voucher (gl_templatevoucher): it names its book type "bookstype" and has no
 * booked date or period of its own, so the business date and the book's current period stand in.
 */
public class TemplateVoucherEditValueGetter extends VoucherEditValueGetter {

    public TemplateVoucherEditValueGetter(IDataModel voucherEditModel) {
        super(voucherEditModel);
    }

    @Override
    public long getBookTypeId() {
        Object bookTypeId = voucherEditModel.getValue("bookstype_id");
        // A missing or non-numeric book type reads as 0.
        return bookTypeId instanceof Number ? ((Number) bookTypeId).longValue() : 0L;
    }

    /**
     * The business date, or today when the template has none.
     */
    @Override
    public Date getBookDate() {
        Object bizDate = voucherEditModel.getValue("bizdate");
        return bizDate instanceof Date ? (Date) bizDate : new Date();
    }

    @Override
    protected long getPeriodId() {
        DynamicObject book = getBook();
        // Without a book the period id is 0; otherwise it is the book's current period.
        return book == null ? 0L : book.getLong("curperiod_id");
    }

    @Override
    protected DynamicObject getPeriodDynObj() {
        DynamicObject book = getBook();
        // Without a book there is no period object.
        return book == null ? null : book.getDynamicObject("curperiod");
    }
}
