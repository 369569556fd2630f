/*
 * Chooses where a voucher's expire date comes from: a header date, today's date or an entry's
 * business date. Each option carries its stored code, the source property name, whether the date
 * is read from an entry row, and a function that takes the voucher and the entry and produces the
 * date. fromValue resolves a stored code and falls back to the booked date.
 */
package kd.fi.gl.enums.voucher;

import java.util.Date;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.DateUtil;

/**
 * 凭证到期日选项
 */
public enum VoucherExpireDateOption {
    /** 凭证记账日期 **/
    FROM_BOOKEDDATE("0", "bookeddate", false, (voucher, entry) -> voucher.getDate("bookeddate")),
    /** 凭证业务日期 **/
    FROM_BIZDATE("1", "bizdate", false, (voucher, entry) -> voucher.getDate("bizdate")),
    /** 系统当前日期 **/
    FROM_SYSDATE("2", null, false, (voucher, entry) -> DateUtil.makeDateOnDayStrart(new Date())),
    /** 凭证分录业务日期 **/
    FROM_ENTRY_BIZDATE("3", "ebizdate", true, (voucher, entry) -> {
        // If the entry is null or has no ebizdate, the header bizdate is used instead, so this
        // option still gives a date when no entry is passed.
        Date bizDate = entry == null ? null : entry.getDate("ebizdate");
        if (bizDate == null) {
            bizDate = voucher.getDate("bizdate");
        }
        return bizDate;
    }),
    ;

    private final String value;

    private final String srcProperty;

    private final boolean fromEntry;

    private final BiFunction<DynamicObject, DynamicObject, Date> dateGetter;

    VoucherExpireDateOption(String value, String srcProperty, boolean fromEntry, BiFunction<DynamicObject, DynamicObject, Date> dateGetter) {
        this.value = value;
        this.srcProperty = srcProperty;
        this.fromEntry = fromEntry;
        this.dateGetter = dateGetter;
    }

    /**
     * Any unmatched code, null included, yields FROM_BOOKEDDATE rather than an error.
     */
    public static VoucherExpireDateOption fromValue(String value) {
        for (VoucherExpireDateOption voucherExpireDateOption : values()) {
            if (voucherExpireDateOption.value.equals(value))
                return voucherExpireDateOption;
        }
        return FROM_BOOKEDDATE;
    }

    public String getValue() {
        return value;
    }

    public boolean isFromEntry() {
        return fromEntry;
    }

    public BiFunction<DynamicObject, DynamicObject, Date> getDateGetter() {
        return dateGetter;
    }

    public String getSrcProperty() {
        return srcProperty;
    }
}
