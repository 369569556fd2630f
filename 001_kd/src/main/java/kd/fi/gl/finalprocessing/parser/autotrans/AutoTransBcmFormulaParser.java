/*
 * Evaluates the scheme's formula-driven amounts and quantities through the remote
 * "CalculateMsService" in one batch. It returns the numeric results keyed by each row's amount or
 * quantity UUID. The work is done in the constructor: `doParse` collects formulas from rows with
 * data source 12 or 13 and from rows whose quantity source is formula. It pairs them with the
 * shared fiscal year, period and org number and calls the service, recording each failed item
 * against its row seq. `parse` then throws one GLException listing all failures, or returns the
 * results, so building the parser already makes the remote call.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.QtyInitTask;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.IParser;

public class AutoTransBcmFormulaParser implements IParser<Map<String, BigDecimal>> {
    private static final Log logger = LogFactory.getLog(AutoTransBcmFormulaParser.class);
    /**
     * Filled by `doParse`. The constructor then assigns the same map again from its return value.
     */
    private Map<String, BigDecimal> calculateInfoMap;
    private final AutoTransGenVchInfo schemeInfo;
    private final DynamicObject schemeDyo;
    /**
     * Maps row seq to the failure message, filled while the service reply is read. If it is
     * non-empty, `parse` throws.
     */
    private final HashMap<String, String> errorInfoMap;
    /**
     * Keys are amount or quantity UUIDs and values are the entry row seq. It is used to report
     * failures by row rather than by UUID.
     */
    private final HashMap<String, String> seq2RowIDMap;
    private static final String Key_DataType = "datasourcetype";
    private static final String KEY_SEQ = "seq";
    private static final String Key_BCM_FORMULA = "bcmformulajson";
    private static final String KEY_Entry = "autotransentry";

    public AutoTransBcmFormulaParser(AutoTransGenVchInfo schemeInfo) {
        this.schemeInfo = schemeInfo;
        this.schemeDyo = schemeInfo.getDataEntity();
        errorInfoMap = new HashMap<>(4);
        seq2RowIDMap = new HashMap<>(4);
        // The remote calculation runs here, so `errorInfoMap` and `seq2RowIDMap` must be created
        // before this call.
        calculateInfoMap = doParse();
    }

    @Override
    public Map<String, BigDecimal> parse() {
        // Each failure adds one formatted sentence with the row seq and its message. Sentences are
        // joined without separators, in hash map order.
        if (!errorInfoMap.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            errorInfoMap.forEach((key, value) ->
                    stringBuilder.append(String.format(ResManager.loadKDString("第%1$s行的公式计算失败：%2$s。", "AutoTransBcmFormulaParser_0", "fi-gl-opplugin", new Object[0]), key, value))
            );
            throw new GLException(new ErrorCode("AutoTrans-bcm-formula-calculate-error", stringBuilder.toString()), new Object[0]);
        }
        return calculateInfoMap;
    }

    private Map<String, BigDecimal> doParse() {
        Map<String, String> bcmFormulaCalculateInfo = new HashMap<>(12);
        Map<String, String> bcmCommonCalculateInfo = getCommonCalculateInfo();
        // 处理原币/本位币部分
        this.schemeDyo.getDynamicObjectCollection(KEY_Entry).stream()
                .filter(entryRow -> "13".equals(entryRow.getString(Key_DataType)) || "12".equals(entryRow.getString(Key_DataType)))
                .filter(entryRow -> !StringUtils.isEmpty(entryRow.getString(Key_BCM_FORMULA)))
                .forEach(entryRow -> {
                    // Amount formulas take the UUID from `getUUID` with true, and the quantity
                    // pass below uses false.
                    String amountUUID = QtyInitTask.getUUID(entryRow, true);
                    bcmFormulaCalculateInfo.put(amountUUID, entryRow.getString(Key_BCM_FORMULA));
                    seq2RowIDMap.put(amountUUID, entryRow.getString(KEY_SEQ));
                });
        // This second pass over the same rows selects them by quantity source alone, regardless of
        // data source. A row can therefore add formulas in both passes.
        this.schemeDyo.getDynamicObjectCollection(KEY_Entry).stream()
                .filter(entryRow -> AutoTransQtyTypeEnum.formula.valueEquals(AutoTransQtyTypeEnum.valueOfHash(entryRow.getString(AutoTransConstant.Entry_QTY_FROM.toString()))))
                .filter(entryRow -> !StringUtils.isEmpty(entryRow.getString(AutoTransConstant.Entry_QTY_FORMULA.toString())))
                .forEach(entryRow -> {
                    String amountUUID = QtyInitTask.getUUID(entryRow, false);
                    bcmFormulaCalculateInfo.put(amountUUID, entryRow.getString(AutoTransConstant.Entry_QTY_FORMULA.toString()));
                    seq2RowIDMap.put(amountUUID, entryRow.getString(KEY_SEQ));
                });

        // All collected formulas go out in a single call, with the shared info applied to every
        // formula.
        Map<String, BigDecimal> calculateInfoMap = parse2BcmCalculateInfo(bcmFormulaCalculateInfo, bcmCommonCalculateInfo);
        this.calculateInfoMap = calculateInfoMap;
        return this.calculateInfoMap;
    }

    private Map<String, String> getCommonCalculateInfo() {
        Map<String, String> res = new HashMap<>(12);
        // The year gets an "FY" prefix and the period an "M_M" prefix, so period number 3 becomes
        // "M_M3". The org is sent by number, not id.
        res.put("fy", "FY" + this.schemeInfo.getPeriodDyn().getString("periodyear"));
        res.put("period", "M_M" + this.schemeInfo.getPeriodDyn().getString("periodnumber"));
        res.put("org", this.schemeDyo.getDynamicObject("org").getString("number"));
        return res;
    }

    private Map<String, BigDecimal> parse2BcmCalculateInfo(Map<String, String> bcmFormulaCalculateInfo, Map<String, String> bcmCommonCalculateInfo) {
        // With no formulas there is no remote call, and an immutable empty map is returned.
        if (bcmFormulaCalculateInfo.isEmpty()) {
            return Collections.emptyMap();
        }
        // Both maps are sent as JSON strings, and the reply is cast to a String holding JSON.
        String calculateResult = (String) DispatchServiceHelper.invokeBizService("fi", "cm", "CalculateMsService", "calculateFormulas"
                , new Object[]{SerializationUtils.toJsonString(bcmFormulaCalculateInfo), SerializationUtils.toJsonString(bcmCommonCalculateInfo)});
        Map<String, BigDecimal> res = doBcmResParse(calculateResult);

        // Inputs and results are logged only when debug trace is enabled.
        if (DebugTrace.enable()) {
            logger.info(String.format("formula calculate for input:\nwith formula : %s \n with common info : %s \n and the result is : %s",
                    SerializationUtils.toJsonString(bcmFormulaCalculateInfo),
                    SerializationUtils.toJsonString(bcmCommonCalculateInfo),
                    SerializationUtils.toJsonString(res)));
        }
        return res;
    }

    private Map<String, BigDecimal> doBcmResParse(String calculateResult) {
        Map<String, BigDecimal> res = new HashMap<>(4);
        // The reply is read as a JSON object keyed by UUID. Each value is an object whose "failed"
        // flag and "v" field are read below.
        SerializationUtils.fromJsonString(calculateResult, Map.class)
                .forEach((BiConsumer<String, Map>) (key, value) -> {
            if (Boolean.TRUE.equals(value.get("failed"))) {
                // A failed item stores its message under the row seq found through its UUID. If
                // two items of the same row fail, only the last message is kept.
                errorInfoMap.put(seq2RowIDMap.get(key), value.get("v").toString());
            } else {
                // An empty "v" becomes zero. Any other text must parse as a decimal, or
                // NumberFormatException is thrown.
                res.put(key, StringUtils.isEmpty(value.get("v").toString()) ? BigDecimal.ZERO : new BigDecimal(value.get("v").toString()));
            }
        });
        return res;
    }
}
