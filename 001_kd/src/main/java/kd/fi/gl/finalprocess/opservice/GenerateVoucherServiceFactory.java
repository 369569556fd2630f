/*
 * Maps an entity name to its voucher generation service; only gl_adjustexchangerate has one, other
 * names get null.
 */
package kd.fi.gl.finalprocess.opservice;

import kd.sdk.annotation.SdkDeprecated;

public class GenerateVoucherServiceFactory {
	@SdkDeprecated
	public static IGenerateVoucherService getGenerateVoucherService(String entityName){
		switch(entityName){
		case "gl_adjustexchangerate":
			return new AdjustGenerateVoucherService();
		default:
			return null;
		}
	}
}
