/*
 * Fetches report-driven amounts and quantities for the scheme's current period with one call to
 * the remote "ReportToVoucherMsService". It builds a single parameter map holding org number, year
 * and period. It then adds one entry for each row with data source 8 or 9 that has a report
 * expression, and one for each row whose quantity source is report, under autorowid plus "_QTY".
 * The service is called only when at least one entry was added. Its Base64 reply is decoded into
 * the returned map, and in every other case an empty map comes back.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;

public class AutoTransRptExpParser extends AbstractAutoTransExpParser<Map<String, Object>> {
    private static final Log logger = LogFactory.getLog(AutoTransBcmFormulaParser.class);

    public AutoTransRptExpParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, Object> parse() {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> parammap = new HashMap<>();
        DynamicObject curPeroid = this.schemeInfo.getCurPeroid();
        parammap.put("orgnumber", this.scheme.getDynamicObject("org").getString("number"));
        parammap.put("yearnumber", curPeroid.getString("periodyear"));
        // Drops the first four characters of the period number and then removes every "T", so
        // "XXXXT05" becomes "05". A number shorter than four characters throws.
        parammap.put("periodnumber", curPeroid.getString("number").substring(4).replace("T", ""));
        List<Map<String, Object>> entryparams = new ArrayList<>(this.entries.size());
        // The list goes into the map before it is filled, so entries added afterwards are part of
        // the parameters sent.
        parammap.put("entryparams", entryparams);
        for (DynamicObject row : this.entries) {
            int datasourcetype = row.getInt("datasourcetype");
            switch (datasourcetype) {
                case 8:
                case 9:
                    Map<String, Object> entryparam = new HashMap<>();
                    String rptexp = row.getString("rptexp");
                    // Rows without an expression are skipped and get no result.
                    if (!StringUtils.isEmpty(rptexp)) {
                        entryparam.put("rownumber", row.getString("autorowid"));
                        entryparam.put("currencynumber", row.getDynamicObject("currencyid").getString("number"));
                        // The stored expression is Base64-serialized. It is decoded here, and the
                        // whole parameter map is encoded again when sent.
                        entryparam.put("param", SerializationUtils.deSerializeFromBase64(rptexp));
                        entryparams.add(entryparam);
                    }
                    break;
                default:
                    break;
            }
        }
        // This second pass selects rows by quantity source alone, so one row can add both an
        // amount entry and a quantity entry.
        for (DynamicObject row : this.entries) {
            AutoTransQtyTypeEnum datasourcetype = AutoTransQtyTypeEnum.valueOfHash(row.getString("qtyfrom"));
            if (AutoTransQtyTypeEnum.report == datasourcetype){
                Map<String, Object> entryparam = new HashMap<>();
                String rptexp = row.getString("qtyrptexp");
                if (!StringUtils.isEmpty(rptexp)) {
                    // The "_QTY" suffix keeps a row's quantity result apart from its amount result
                    // in the reply.
                    entryparam.put("rownumber", row.getString("autorowid") + "_QTY");
                    entryparam.put("currencynumber", row.getDynamicObject("currencyid").getString("number"));
                    entryparam.put("param", SerializationUtils.deSerializeFromBase64(rptexp));
                    entryparams.add(entryparam);
                }
            }
        }

        // With no entries collected, the remote call is skipped and the empty result is returned.
        if (parammap.get("entryparams") != null && !((List) parammap.get("entryparams")).isEmpty()) {
            String rptResult;
            try {
                // Any failure of the call is logged, then replaced by a generic business error
                // asking the user to contact the administrator.
                rptResult = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "ReportToVoucherMsService", "execute", new Object[]{SerializationUtils.serializeToBase64(parammap)});
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(ResManager.loadKDString("取数异常，请联系系统管理员。", "AutoTransRptExpParser_0", "fi-gl-opplugin", new Object[0]));
            }
            // A blank reply leaves the result empty instead of failing.
            if (StringUtils.isNotBlank(rptResult)) {
                result = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(rptResult);
            }
            // Parameters and results are logged only when debug trace is enabled.
            if (DebugTrace.enable()) {
                logger.info(String.format("financial report data fetch for input:\nwith parameter: %s \n and the result: %s",
                        SerializationUtils.toJsonString(parammap), SerializationUtils.toJsonString(result)));
            }
        }

        return result;
    }
}
