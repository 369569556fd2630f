/*
 * Before the open API saves vouchers, passes the first request record to
 * ComAssistImportPlugin.ImportHandler.cacheBillData under gl_voucher and returns the request
 * unchanged.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;

/**
 * 凭证保存预处理插件
 *
 */
public class VoucherAPISavePlugin implements ApiSavePlugin {
    @Override
    public List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqData) {
        ComAssistImportPlugin.ImportHandler.cacheBillData(reqData.get(0), "gl_voucher");
        return reqData;
    }
}
