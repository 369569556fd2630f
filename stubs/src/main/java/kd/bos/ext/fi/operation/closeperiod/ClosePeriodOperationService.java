// Stand-in only (the platform's close-period operation, not here): closes the current period of account books.
package kd.bos.ext.fi.operation.closeperiod;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;

/**
 * The operation "closeperiod" of an app's close form: the close check items registered for the app (option "bizapp")
 * run on each book's current period and refuse the book when one fails; a book that passes moves its current period
 * (curperiod) on to the next period, and the option's "openedperiod" tells that period. The general ledger closes its
 * account books (gl_accountbook) through the form gl_autocloseperiod.
 */
public class ClosePeriodOperationService extends kd.bos.service.operation.EntityOperateService {

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        String entity = "gl_autocloseperiod".equals(getBillEntityType().getName()) ? "gl_accountbook" : getBillEntityType().getName();
        List<DynamicObject> books = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject book = BusinessDataServiceHelper.loadSingle(id, entity);
            if (book != null) {
                books.add(book);
            }
        }
        initialize(getBillEntityType(), getOperationKey(), books.toArray(new DynamicObject[0]));
        return execute();
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        validators.add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity row : getDataEntities()) {
                    CheckItemExecutionParam param = new CheckItemExecutionParam();
                    param.setBizAppId(getOption().getVariableValue("bizapp", "gl"));
                    param.setOrgId(row.getDataEntity().getLong("org_id"));
                    param.setPeriodId(row.getDataEntity().getLong("curperiod_id"));
                    for (CheckExecutionResult.CheckResultWrapper item : ClosePeriodCheckExecutor.instance.execute(param).getItemCheckResultList()) {
                        if (item.getExecuteStatus() != ExecuteStatus.PASS) {
                            addErrorMessage(row, item.getCheckItem().getName() + ": " + item.getErrMsg());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void executeOperate(DynamicObject[] books) {
        for (DynamicObject book : books) {
            DynamicObject next = PeriodUtil.getNextPeriod(book.getLong("curperiod_id"), false);
            if (next != null) {
                book.set("curperiod", next);
                SaveServiceHelper.save(new DynamicObject[] {book});
                getOption().setVariableValue("openedperiod", String.valueOf(next.getPkValue()));
            }
        }
    }
}
