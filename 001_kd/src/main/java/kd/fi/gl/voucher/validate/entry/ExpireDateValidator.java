/*
 * Checks the expiry date on voucher entries whose account has isAccheck set. Both validate
 * overloads collect an expiry date and an optional entry business date, then hand them to
 * validateExpireDate, which does the actual comparison. The entry-wrapper path reads these dates
 * from the entry. The row path runs only when no entry wrapper is given, and reads them from fixed
 * column positions of the stored row. The entry business date is read only when
 * IVoucherBizDateService reports entry business dates enabled; otherwise null is passed and the
 * voucher's own business date is used.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 到期日校验
 */
public class ExpireDateValidator implements IVchEntryValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        AccountWrapper accountWrapper = entryWrapper.getAccount();
        // Entries whose account is not flagged isAccheck skip the check and get the fresh,
        // successful result from create.
        boolean accountCurrent = accountWrapper.isAccheck();
        if (accountCurrent) {
            Date expireDate = entryWrapper.getExpireDate();
            //判断是否启用分录独立日期
            Date entryBizDate = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled() ? entryWrapper.getBizDate() : null;
            return validateExpireDate(vchExtDataEntityWrapper, result, expireDate, entryBizDate);
        }
        return result;
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherRowWrapper mapper, VoucherContext voucherContext) {
        // Delegating whenever an entry wrapper exists keeps both paths identical; the stored row
        // is consulted only when there is no entry wrapper.
        if (entryWrapper != null) {
            return validate(vchExtDataEntityWrapper, entryWrapper, voucherContext);
        }
        ValidateResult result = ValidateResult.create();
        AccountWrapper accountWrapper = mapper.getAccount();
        if (accountWrapper.isAccheck()) {
            Date expireDate = mapper.getRow().getDate(21);
            //判断是否启用分录独立日期
            Date entryBizDate = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled() ? mapper.getRow().getDate(35) : null;
            return validateExpireDate(vchExtDataEntityWrapper, result, expireDate, entryBizDate);
        }
        return result;
    }

    /**
     * 校验到期日
     *
     * @param result      校验结果
     * @param expireDate  到期日
     * @param bizDate     分录业务日期，为空时取凭证业务日期
     * @return 校验结果
     */
    ValidateResult validateExpireDate(VchExtDataEntityWrapper vchExtDataEntityWrapper, ValidateResult result, Date expireDate, Date bizDate) {
        // The parameter is read on every call. When it is true, an expiry date earlier than the
        // business date is accepted, but a missing expiry date is still rejected below.
        boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.expiredatebeforebizdate", false);

        // A missing expiry date fails first, whatever the parameter says.
        if (null == expireDate) {
            return result.setErrorMsg(ResManager.loadKDString("到期日未填写",
                    "ExpireDateValidator_0", GLApp.instance.oppluginModule() ));
        }
        //到期日取当天结束时间
        Date tempExpireDate = DateUtil.makeDateOnDayEnd(expireDate);
        // A null entry business date means entry dates are disabled or unset, so the comparison
        // falls back to the voucher header's business date.
        if (bizDate == null) {
            bizDate = vchExtDataEntityWrapper.getVchDynWrapper().getBizDate();
        }

        // Because the expiry date was moved to the end of its day, an expiry on the same calendar
        // day as the business date passes. For example, an expiry on the 10th against a business
        // date of the 10th is not before it, while an expiry on the 9th fails.
        if (!exDateBeforeBizdate && tempExpireDate.before(bizDate)) {// 当启用公共参数“允许到期日期早于业务日期”时，不校验
            return result.setErrorMsg(ResManager.loadKDString("到期日必须晚于业务日期。",
                    "ExpireDateValidator_1", GLApp.instance.oppluginModule() ));

        }
        return result;
    }
}
