/*
 * Validates each initial balance against its account book. The first structural failure (no book,
 * init already ended, no account, non-leaf account) stops the row. Otherwise the row runs the
 * debit/credit check and the InitBalSaveUtil checks, which report back through this validator's
 * addErrorMessage. Book info is cached per org and book type for the batch.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.InitBalance;
import kd.fi.gl.util.GLUtil;

/**
 * 初始余额保存校验：账簿已结束初始化不允许修改；科目必须为明细科目；期初借贷方不能同时录入；
 * 多本位币金额按 InitBalSaveUtil 校验；损益类科目有本年损益发生额时本年累计必录
 */
public class InitBalanceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The cache key is "org_booktype", for example "100_7", so rows of the same book build
        // AccountBookInfo once.
        Map<String, AccountBookInfo> books = new HashMap<>(2);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject initBal = dataEntity.getDataEntity();
            long orgId = initBal.getLong(InitBalance.id_("org"));
            long bookTypeId = initBal.getLong(InitBalance.id_("booktype"));
            AccountBookInfo book = books.computeIfAbsent(orgId + "_" + bookTypeId, k -> new AccountBookInfo(orgId, bookTypeId));
            // A book id of 0 means no book exists for this org and book type.
            if (book.getId() == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核算组织对应账簿不存在。", "InitBalanceSaveValidator_0", "fi-gl-opplugin"));
                continue;
            }
            if (book.isIsendinit()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("账簿已结束初始化，不允许修改初始余额。", "InitBalanceSaveValidator_1", "fi-gl-opplugin"));
                continue;
            }
            DynamicObject account = initBal.getDynamicObject("account");
            if (account == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("科目不能为空。", "InitBalanceSaveValidator_2", "fi-gl-opplugin"));
                continue;
            }
            if (!account.getBoolean("isleaf")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能录入明细科目的初始余额。", "InitBalanceSaveValidator_3", "fi-gl-opplugin"));
                continue;
            }
            // There is no continue here, so the later amount checks still run and a row can
            // collect several messages.
            if (bothNotZero(initBal, "begindebitlocal", "begincreditlocal") || bothNotZero(initBal, "begindebitfor", "begincreditfor")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“期初余额”禁止同时录入借方余额和贷方余额。", "InitBalanceSaveValidator_4", "fi-gl-opplugin"));
            }
            InitBalSaveUtil.checkMLBeginEnd(dataEntity, book, this);
            InitBalSaveUtil.checkMulLocalCurAmtNotZero(dataEntity, orgId, bookTypeId, this);
            InitBalSaveUtil.checkLocalCurAmtIsSame(dataEntity, book, this);
            // The year-amount check runs only for accounts GLUtil.isPLAcct treats as profit and
            // loss.
            if (GLUtil.isPLAcct(account)) {
                InitBalSaveUtil.checkMLYearAmtNotZeroWithProfit(dataEntity, book, this);
            }
        }
    }

    private static boolean bothNotZero(DynamicObject dyn, String debitField, String creditField) {
        BigDecimal debit = dyn.getBigDecimal(debitField);
        BigDecimal credit = dyn.getBigDecimal(creditField);
        // A null or zero side passes. For example, debit 100 with credit 0 is allowed, but 100
        // with 50 is rejected.
        return debit != null && credit != null && debit.signum() != 0 && credit.signum() != 0;
    }

    /**
     * 供 InitBalSaveUtil 的校验方法追加错误信息
     */
    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        super.addErrorMessage(dataEntity, message);
    }
}
