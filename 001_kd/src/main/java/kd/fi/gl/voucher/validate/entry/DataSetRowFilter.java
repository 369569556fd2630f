/*
 * Acts as a gate at the front of the entry validator chain: loaded entries always pass, and its
 * failures carry no message.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.List;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 数据库分录行过滤：凭证分录已在内存中加载，而该行在内存中找不到对应分录时，说明分录已被删除，
 * 该行不再参与后续校验（以空消息的失败结果中止本行的校验链）。
 */
public class DataSetRowFilter implements IVchEntryValidator {

    @Override
    public boolean cancelValidate(ValidateResult result) {
        // Any failed result from this validator cancels the remaining checks for that row, which
        // is how the filter takes effect.
        return !result.isSuccess();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        return ValidateResult.create();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        // The row has a loaded entry, so there is nothing to filter.
        if (vchEntryWrapper != null) {
            return result;
        }
        List<EntryWrapper> loadedEntries = vchExtDataEntityWrapper.getEntryWrappers();
        // The row has no loaded entry, so it fails whenever the voucher has any loaded entries.
        // For example, a voucher with three entries in memory drops every unmatched row, while a
        // voucher with none in memory validates its rows from database values.
        if (loadedEntries != null && !loadedEntries.isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }
}
