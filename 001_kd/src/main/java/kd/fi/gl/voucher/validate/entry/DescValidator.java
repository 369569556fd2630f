/*
 * Requires a non-blank description on every entry. It reads edescription from a loaded entry or
 * column 27 from a database row, and returns an error result when the value is blank.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 摘要校验：分录摘要必录
 */
public class DescValidator implements IVchEntryValidator {

    /** 数据库分录行中摘要的列序号（与凭证提交查询的字段顺序一致） */
    private static final int DESC_COLUMN = 27;

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        return check(vchEntryWrapper.getString("edescription"));
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        // The loaded entry takes precedence, so the row column is read only when the row has no
        // loaded entry.
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
        // The row value is read by position, so the index must follow the select list of the query
        // that produced the row.
        return check(vchRowWrapper.getString(DESC_COLUMN));
    }

    private ValidateResult check(String desc) {
        ValidateResult result = ValidateResult.create();
        // A missing or blank description sets the error message; otherwise the result stays as
        // created.
        if (StringUtils.isBlank(desc)) {
            result.setErrorMsg(ResManager.loadKDString("摘要不能为空。", "DescValidator_0", GLApp.instance.oppluginModule()));
        }
        return result;
    }
}
