/*
 * Classifies source vouchers by how they were converted into a target book. For each class it
 * supplies a function that turns the target book id into a voucher query filter. Each filter joins
 * the voucher id to relation rows (srcvoucherid), tracker rows (sourcevoucher) or both, limits
 * those rows to the given target book, and then tests which joined rows exist. fromValue maps a
 * stored code back to its constant.
 */
package kd.fi.gl.enums.synbook;

import java.util.Arrays;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;

public enum VoucherRefType {
    /** 未转换的凭证：既无转换关系也无转换跟踪记录 **/
    UNCONVERTED("0", (targetBookId) -> {
        // Left joins keep vouchers that have no relation or tracker row for this book; the
        // notExists tests on both joined ids then keep only the vouchers that are missing from
        // both.
        QFilter relationJoinQFilter = QFilter.join("id", "gl_voucher_relation.srcvoucherid", QFilter.of("gl_voucher_relation.destbook = ? ", targetBookId), ORMHint.JoinHint.LEFT, true);
        QFilter trackerJoinQFilter = QFilter.join("id", "gl_voucher_ref_tracker.sourcevoucher", QFilter.of("gl_voucher_ref_tracker.targetbook = ? ", targetBookId), ORMHint.JoinHint.LEFT, true);
        QFilter bothNullQFilter = QFilter.notExists("gl_voucher_relation.id")
                .and(QFilter.notExists("gl_voucher_ref_tracker.id"));
        return relationJoinQFilter.and(trackerJoinQFilter).and(bothNullQFilter);
    }),
    /** 已转换的凭证：存在转换关系且无转换跟踪记录 **/
    CONVERTED("1", (targetBookId) -> {
        // The inner join requires a relation to the target book, and the left-joined tracker must
        // then be absent.
        QFilter relationJoinQFilter = QFilter.join("id", "gl_voucher_relation.srcvoucherid", QFilter.of("gl_voucher_relation.destbook = ? ", targetBookId), ORMHint.JoinHint.INNER, true);
        QFilter trackerJoinQFilter = QFilter.join("id", "gl_voucher_ref_tracker.sourcevoucher", QFilter.of("gl_voucher_ref_tracker.targetbook = ? ", targetBookId), ORMHint.JoinHint.LEFT, true);
        QFilter nullTrackerQFilter = QFilter.notExists("gl_voucher_ref_tracker.sourcevoucher");
        return relationJoinQFilter.and(trackerJoinQFilter).and(nullTrackerQFilter);
    }),
    /** 转换失败的凭证：存在转换跟踪记录 */
    CONVERSION_FAILED("2", (targetBookId) -> QFilter.join("id", "gl_voucher_ref_tracker.sourcevoucher", QFilter.of("gl_voucher_ref_tracker.targetbook = ? ", targetBookId), ORMHint.JoinHint.INNER, true)),
    ;

    private String value;

    private Function<Long, QFilter> joinQFilterFunc;

    VoucherRefType(String value, Function<Long, QFilter> joinQFilterFunc) {
        this.value = value;
        this.joinQFilterFunc = joinQFilterFunc;
    }

    /**
     * An unknown code, null included, throws a KDBizException instead of falling back to a
     * default.
     */
    public static VoucherRefType fromValue(String value) {
        return Arrays.stream(VoucherRefType.values())
                .filter(r -> r.value.equals(value))
                .findFirst()
                .orElseThrow(() -> new KDBizException("unrecognized value:" + value));
    }

    public String getValue() {
        return value;
    }

    public Function<Long, QFilter> getJoinQFilterFunc() {
        return joinQFilterFunc;
    }
}
