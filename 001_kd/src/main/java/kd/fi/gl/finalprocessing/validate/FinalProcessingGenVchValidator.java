/*
 * Runs generate-voucher checks for each scheme in the batch in a fixed order. The order is:
 * account book found, book initialization finished, chart of accounts available for the service's
 * current period, then the subclass's own check. Each of the first three failures adds one message
 * and skips the rest for that scheme, while every message from check is added. Subclasses pass the
 * field keys for organization and book type and supply the service and the check.
 */
package kd.fi.gl.finalprocessing.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * 期末处理方案生成凭证的校验基类：按方案上的组织、账簿类型字段取得账簿，账簿须存在、已结束初始化，
 * 方案服务须能取得当前期间的科目表；其余检查由子类的 check 给出（每条提示一个错误）。
 * 指定期间取自操作参数 openedperiod（0 表示账簿当前期间）。
 */
public abstract class FinalProcessingGenVchValidator extends AbstractValidator {

    private final String orgKey;

    private final String bookKey;

    protected long specifiedPeriodId;

    protected FinalProcessingGenVchValidator(String orgKey, String bookKey) {
        this.orgKey = orgKey;
        this.bookKey = bookKey;
    }

    @Override
    public void validate() {
        // Read once per validate call and kept in a field so check can use it. A non-numeric
        // option value throws NumberFormatException and stops validation of the whole batch.
        specifiedPeriodId = Long.parseLong(getOption().getVariableValue("openedperiod", "0"));
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject scheme = entity.getDataEntity();
            AccountBookInfo bookInfo = getAccountBookInfo(scheme);
            // A book with id 0 is treated the same as a missing one.
            if (bookInfo == null || bookInfo.getId() == 0L) {
                addErrorMessage(entity, ResManager.loadKDString("方案对应的账簿不存在。", "FinalProcessingGenVchValidator_0", "fi-gl-opplugin"));
                continue;
            }
            if (!bookInfo.isIsendinit()) {
                addErrorMessage(entity, ResManager.loadKDString("账簿未结束初始化，不能生成凭证。", "FinalProcessingGenVchValidator_1", "fi-gl-opplugin"));
                continue;
            }
            AbstractEndingProcessingService service = getEndingProcessService(scheme);
            // A null service skips the chart-of-accounts check, as the profit-and-loss transfer
            // validator does by returning null.
            if (service != null && service.getAccountTableInVersion() == 0L) {
                addErrorMessage(entity, ResManager.loadKDString("账簿当前期间没有可用的科目表。", "FinalProcessingGenVchValidator_2", "fi-gl-opplugin"));
                continue;
            }
            String[] errors = check(scheme, bookInfo);
            // A null array from check adds no messages.
            if (errors != null) {
                for (String error : errors) {
                    addErrorMessage(entity, error);
                }
            }
        }
    }

    /**
     * 按方案上的组织和账簿类型字段取账簿
     */
    protected AccountBookInfo getAccountBookInfo(DynamicObject scheme) {
        DynamicObject org = scheme.getDynamicObject(orgKey);
        DynamicObject bookType = scheme.getDynamicObject(bookKey);
        // If either reference field is empty, no book can be looked up, and validate reports the
        // book as missing.
        if (org == null || bookType == null) {
            return null;
        }
        return AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
    }

    /**
     * 方案对应的期末处理服务；不需要时返回 null
     */
    protected abstract AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity);

    /**
     * 方案的检查，返回错误提示
     */
    public abstract String[] check(DynamicObject scheme, AccountBookInfo accountBookInfo);
}
