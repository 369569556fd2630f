package kd.fi.gl.formplugin.voucher;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Handles the change of one voucher field on the voucher edit form.
 */
public interface IVoucherPropertyChangeService {

    /**
     * The change of a field of the voucher's "entries".
     */
    void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache pageCache);

    /**
     * Same as above, for the entry named entryName.
     */
    void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache pageCache, String entryName);
}
