/*
 * Maps an entity name to the validator that checks voucher generation for it, built on the org and
 * bookstype fields.
 */
package kd.fi.gl.finalprocess.opservice.validator;

import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.finalprocessing.validate.AdjustExchangeRateViewGenVchValidator;
import kd.sdk.annotation.SdkDeprecated;

public class GenerateVoucherVaildatorFactory {

	@SdkDeprecated
    public static AbstractValidator getGenerateVoucherVaildator(String entityName){
        switch (entityName){
            case "gl_adjustexchangerate":
                return new AdjustExchangeRateViewGenVchValidator("org","bookstype");
        }
        // Any other entity name returns null.
        return null;
    }
}
