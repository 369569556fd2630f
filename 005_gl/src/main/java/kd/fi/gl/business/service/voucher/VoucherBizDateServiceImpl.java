/*
 * Works out which business date a voucher uses, either the header date or the entry dates, and
 * keeps the two in step. isEntryBizDateEnabled reads the voucher bill parameter once per thread,
 * and getOption turns that flag into an option whatever organization is passed. init uses the
 * option to copy dates between a voucher and one entry, comparing days with time stripped.
 * createEntryWriter persists the entry dates that init changed.
 */
package kd.fi.gl.business.service.voucher;

import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.gl.business.dao.voucher.BufferedEntryWriter;
import kd.fi.gl.business.dao.voucher.IEntryWriter;
import kd.fi.gl.business.dao.voucher.SQLEntryWriter;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.DateUtil;

/**
 * 凭证业务日期服务类的实现
 */
public class VoucherBizDateServiceImpl implements IVoucherBizDateService {

    @Override
    public VoucherBizDateOption getOption() {
        // 启用单据体业务日期选项时仅使用单据体业务日期，否则仅使用单据头业务日期
        return isEntryBizDateEnabled() ? VoucherBizDateOption.ONLY_ENTRY : VoucherBizDateOption.ONLY_HEADER;
    }

    @Override
    public boolean isEntryBizDateEnabled() {
        // The parameter lookup runs inside ThreadCache under a fixed key, so later calls on the
        // same thread reuse the cached flag. A missing or non-Boolean value counts as disabled.
        return (Boolean) ThreadCache.get("VoucherBizDateServiceImpl_isEntryBizDateEnabled", () -> {
            Object billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache("gl_voucher")
                .getOrDefault("ebizdate", false);
            // 参数值不是布尔类型时视为未启用
            return billParameter instanceof Boolean ? (Boolean) billParameter : false;
        });
    }

    @Override
    public VoucherBizDateOption getOption(long orgId) {
        return getOption();
    }

    @Deprecated
    @Override
    public VoucherBizDateOption getOption(Set<Long> orgIds) {
        return getOption();
    }

    @Override
    public int compareDate(Date d1, Date d2) {
        ZoneId zoneId = ZoneId.systemDefault();
        // Compares calendar days in the system default zone and ignores the time of day, so 09:00
        // and 17:30 on the same day give 0. Either date being null throws NullPointerException.
        return Objects.requireNonNull(d1).toInstant().atZone(zoneId).toLocalDate().compareTo(
            Objects.requireNonNull(d2).toInstant().atZone(zoneId).toLocalDate());
    }

    @Override
    public Date transDateTimeToDate(Date date) {
        if (date == null) {
            return null;
        }
        return DateUtil.makeDateOnDayStrart(date);
    }

    @Override
    public void init(VoucherBizDateOption option, IVoucher voucher, IVoucherEntry entry) {
        // Both dates are cut to the start of the day so that entries differing only in time are
        // not treated as different.
        Date bizDate = transDateTimeToDate(voucher.getBizDate());
        Date entryBizDate = transDateTimeToDate(entry.getBizDate());
        switch (option) {
            // Only the entry with seq 1 may overwrite a header date it differs from. Other entries
            // whose dates differ are left alone. An entry with no date takes the header date when
            // the header has one.
            case ONLY_ENTRY:
                // 启用单据体业务日期，仅仅使用单据体上的业务日期
                if (entryBizDate != null && (bizDate == null || bizDate.compareTo(entryBizDate) != 0)
                    && entry.getSeq() == 1) {
                    // 第一分录的业务日期作为凭证业务日期
                    voucher.setBizDate(entryBizDate);
                } else if (bizDate != null && entryBizDate == null) {
                    // 同步单据头业务日期到单据体
                    entry.setBizDate(bizDate);
                }
                break;
            // Any option other than ONLY_ENTRY forces the header date onto the entry. When the
            // header date is null, the entry is left untouched.
            default:
                // 其他仅仅使用单据头上的业务日期
                if (bizDate != null && (entryBizDate == null || bizDate.compareTo(entryBizDate) != 0)) {
                    entry.setBizDate(bizDate);
                }
        }
    }

    @Override
    public IEntryWriter<IVoucherEntry> createEntryWriter() {
        // Each entry supplies its biz date and entry id as the two parameters, in that order.
        String sql = "UPDATE T_GL_VOUCHERENTRY SET FEBIZDATE = ? WHERE FENTRYID = ?";
        IEntryWriter<IVoucherEntry> writer =
            new SQLEntryWriter<>(sql, e -> new Object[] {e.getBizDate(), e.getEntryId()});
        // Wraps the SQL writer in a buffer with capacity 1000, so updates are grouped rather than
        // issued per entry.
        return new BufferedEntryWriter<>(writer, 1000);
    }
}
