/*
 * Maps a voucher to the local amount fields enabled for its org and book type, as a fixed-size
 * list over the config array; the submit plugin registers it with BillContextInitializer.
 */
package kd.fi.gl.voucher.mc.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;

public class MulLocalAmountFieldBuilder implements Function<VchExtDataEntityWrapper, List<AmountField>> {

    @Override
    public List<AmountField> apply(VchExtDataEntityWrapper voucher) {
        return Arrays.asList(MulLocalConfig.getEnabledLocalAmountFields(voucher.getOrgId(), voucher.getBookTypeId()));
    }
}
