/*
 * Operation plug-in that keeps the parent's validators and adds TemplateVoucherSubmitValidator.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class TemplateVoucherSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new TemplateVoucherSubmitValidator());
    }
}
