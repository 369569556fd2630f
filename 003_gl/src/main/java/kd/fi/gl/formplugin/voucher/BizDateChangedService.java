/*
 * Handles a business date change on the voucher edit form: the short overload passes the entry
 * name "entries" to the full one, which forwards a new Date value with the model to
 * VoucherEditExpireDateHelper.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 凭证编辑界面，业务日期字段变化事件的处理逻辑
 */
@Deprecated
public class BizDateChangedService implements IVoucherPropertyChangeService {


    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache pageCache) {
       propertyChanged(args,voucherEditView,voucherEditModel,pageCache,"entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache pageCache,String entryName) {
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change is read, so the change set must hold at least one entry.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();

        // A null or non-Date new value is ignored.
        if(newValue instanceof Date){

            VoucherEditExpireDateHelper.afterChangeBizDate((Date)newValue,voucherEditModel);

        }

    }
}
