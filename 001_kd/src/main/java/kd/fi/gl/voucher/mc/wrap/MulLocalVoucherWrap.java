/*
 * Static helpers that read values named by a MulLocalConfig. They get the currency id from the
 * voucher header field given by the config's currency field. They get the debit or credit amount
 * from the entry field given by the config's amount field.
 */
package kd.fi.gl.voucher.mc.wrap;

import java.math.BigDecimal;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;

public class MulLocalVoucherWrap {

    /**
     * 获取配置的币别字段在凭证上的币别 ID
     */

    public static Long getMulLocalCurrencyId(MulLocalConfig config, VchExtDataEntityWrapper voucher) {
        // Reads the referenced id through the path "<currencyField>.id".
        return voucher.getVchDynWrapper().getLong(config.getCurrencyField()+".id");
    }


    /**
     * 获取借贷方对应的本位币金额
     */
    public static BigDecimal getLocalAmount(MulLocalConfig config, IVoucherEntry entry, String dc) {
        // A dc of "1", compared case-insensitively, selects debit. Any other value, including
        // null, selects credit.
        return "1".equalsIgnoreCase(dc) ? getDebit(config, entry) : getCredit(config, entry);
    }

    public static BigDecimal getDebit(MulLocalConfig config, IVoucherEntry entry) {
        return entry.getDebit(config.getAmountField());
    }

    public static BigDecimal getCredit(MulLocalConfig config, IVoucherEntry entry) {
        return entry.getCredit(config.getAmountField());
    }


}
