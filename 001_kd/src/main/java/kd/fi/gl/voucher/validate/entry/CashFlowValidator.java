/*
 * Validates cash flow items on voucher entries, taking them from a loaded entry wrapper or, when
 * there is none, from a database row wrapper. The four-argument methods defer to the entry
 * versions whenever an entry wrapper is present. Both paths end in check, which collects every
 * broken rule into one joined message.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.VoucherValidateMsgFormatter;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 分录现金流量项目校验：只能录入明细项目，主表不能录入补充资料项目、补充资料不能录入主表项目，
 * 主表项目方向不能为流入流出，补充资料不能录入净利润项目。预算科目不校验。
 */
public class CashFlowValidator implements IVchEntryValidator {

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        AccountWrapper account = vchEntryWrapper.getAccount();
        // Applies when the account is absent or is not a budget account, and at least one of the
        // main or supplementary items is set; an entry with neither item has nothing to check.
        return (account == null || !account.isBudget())
                && (vchEntryWrapper.getMainCfItem() != null || vchEntryWrapper.getSuppCfItem() != null);
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        if (vchEntryWrapper != null) {
            return isEnable(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
        // With no entry wrapper, the same rule is evaluated on the row's account and items.
        AccountWrapper account = vchRowWrapper.getAccount();
        return (account == null || !account.isBudget())
                && (vchRowWrapper.getMainCfItem() != null || vchRowWrapper.getSuppCfItem() != null);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        DynWrapper main = vchEntryWrapper.getMainCfItem();
        DynWrapper supp = vchEntryWrapper.getSuppCfItem();
        // The item wrappers are unwrapped to DynamicObject so the entry and row paths share check;
        // a missing item is passed as null.
        return check(main == null ? null : main.getDyn(), supp == null ? null : supp.getDyn());
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
        // The row wrapper already yields the items as DynamicObject, so they go to check directly.
        return check(vchRowWrapper.getMainCfItem(), vchRowWrapper.getSuppCfItem());
    }

    private ValidateResult check(DynamicObject mainCf, DynamicObject suppCf) {
        ValidateResult result = ValidateResult.create();
        // Errors accumulate instead of returning at the first one, so a single entry can report
        // several problems.
        List<String> errors = new ArrayList<>(2);
        // A single message covers a non-leaf item on either side.
        if ((mainCf != null && !mainCf.getBoolean("isleaf")) || (suppCf != null && !suppCf.getBoolean("isleaf"))) {
            errors.add(ResManager.loadKDString("凭证不能录入非明细现金流量项目，请检查现金流量项目是否为明细。", "VoucherSaveValidator_12",
                    GLApp.instance.oppluginModule()));
        }
        // Type "3" on the main item and type "1" on the supplementary item each flag an item on
        // the wrong side. These are the codes of PresetType.SUPP and PresetType.MAIN.
        if (mainCf != null && "3".equals(mainCf.getString("type"))) {
            errors.add(ResManager.loadKDString("“补充资料”录入的是“主表项目”", "VoucherSaveValidator_24", GLApp.instance.oppluginModule()));
        }
        if (suppCf != null && "1".equals(suppCf.getString("type"))) {
            errors.add(ResManager.loadKDString("补充资料录入的是主表项目", "VoucherSaveValidator_25", GLApp.instance.oppluginModule()));
        }
        // The direction code "b" on the main item is rejected, and the message names the item by
        // its number.
        if (mainCf != null && "b".equals(mainCf.getString("direction"))) {
            errors.add(String.format(ResManager.loadKDString("主表项目%s的方向为流入流出", "VoucherSaveValidator_18",
                    GLApp.instance.oppluginModule()), mainCf.getString("number")));
        }
        if (suppCf != null && suppCf.getBoolean("isprefit")) {
            errors.add(ResManager.loadKDString("补充资料不允许录入净利润项目。", "VoucherSaveValidator_22", GLApp.instance.oppluginModule()));
        }
        // With no errors the result stays as created. Otherwise the messages are joined by the
        // shared formatter; for example, a non-leaf supplementary item marked isprefit yields two
        // messages in one result.
        if (!errors.isEmpty()) {
            result.setErrorMsg(VoucherValidateMsgFormatter.get().join(errors));
        }
        return result;
    }
}
