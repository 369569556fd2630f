/*
 * Formats amounts and numbers and parses dates with one user's format settings, which are loaded
 * once per instance; getFromThreadCache hands out an instance for the current user that is kept in
 * the thread cache.
 */
package kd.fi.gl.format;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.util.ContextUtil;

public class UserFormatter {

    public static UserFormatter getFromThreadCache(){
        // The key combines the class name and the method name; on a miss, the no-arg constructor
        // builds an instance for ContextUtil's current user.
        return (UserFormatter)ThreadCache.get(
                UserFormatter.class.getName()+"#getFromThreadCache",
                UserFormatter::new);
    }

    private final FormatObject formatObject;

    public UserFormatter(){
        this(ContextUtil.getUserId());
    }

    public UserFormatter(long userId){
        formatObject = InteServiceHelper.getUserFormat(userId);
    }

    /**
     * 格式化精度变更的金额
     * @param amount 金额
     * @param amtprecision 金额精度
     * @return 格式化的金额
     */
    public String formatAmount(BigDecimal amount, int amtprecision){
        // These three setters change the shared formatObject itself, so the precision and the
        // cleared currency symbol and number stay in effect for later calls on the same instance,
        // including the cached one. They run before getFormat so that the format picks them up.
        formatObject.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
        formatObject.getCurrencyFormat().setCurrencySymbols("");
        formatObject.getCurrencyFormat().setCurrencyNumber("");
        Format format = FormatFactory.get(FormatTypes.Currency).getFormat(formatObject);
        return format.format(amount);
    }

    public String formatNumber(BigDecimal number){
        Format format = FormatFactory.get(FormatTypes.Number).getFormat(formatObject);
        return format.format(number);
    }

    public Date parseDate(String source){
        Format format = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
        try {
            return (Date)format.parseObject(source);
        }catch(Exception e){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("日期转换异常：%s。","UserFormatter_0",
                            "fi-gl-common",new Object[0]),source));
        }
    }
}
