package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * A new currency on an entry row takes the rate type and exchange rate of that currency against the
 * book's local currency, for the row's rate date.
 */
public class CurrencyChangedServiceImpl implements IVoucherPropertyChangeService {

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache pageCache) {
        // The entry grid is always "entries" in this form.
        propertyChanged(args, voucherEditView, voucherEditModel, pageCache, "entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache pageCache, String entryName) {
        VoucherEditView view = new VoucherEditView(voucherEditView, voucherEditModel, pageCache);
        VoucherEditRateManager rateManager = new VoucherEditRateManager();
        for (ChangeData changeData : args.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            // A negative row index means the change is not on an entry row, so it has no rate to
            // refresh and is skipped.
            if (rowIndex < 0) {
                continue;
            }
            // The rate date is read first. Both the rate type and the rate are taken for that
            // date.
            Date rateCtrlDate = rateManager.getRateCtrlDate(view, rowIndex);
            // The rate type is set before the rate is fetched for the row.
            rateManager.setRateType(rowIndex, view, rateCtrlDate);
            // Without a rate for the date the row keeps its old rate.
            BigDecimal rate = rateManager.fetchRowRate(view, rowIndex);
            if (rate != null) {
                voucherEditModel.setValue("localrate", rate, rowIndex);
            }
        }
    }
}
