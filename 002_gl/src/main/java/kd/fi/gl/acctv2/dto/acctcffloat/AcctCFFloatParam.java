/*
 * Parses the JSON parameter string of the fetch function into formula-level and shared fields,
 * reading the shared ones from its commParam object. The constructor runs the parse. When
 * commParam is absent, parsing stops after the param map is read, and every other field keeps its
 * default.
 */
package kd.fi.gl.acctv2.dto.acctcffloat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acctv2.dto.AbstractFunctionParam;
import kd.fi.gl.util.ReClassUtils;

/**
 * 取数函数-参数po类
 **/
public class AcctCFFloatParam extends AbstractFunctionParam {


    public AcctCFFloatParam(String paramStr) {
        super();
        this.initParam(paramStr);
    }


    @Override
    public final void initParam(String paramStr) {
        try {
            Map<String, Object> acctMap = JSONUtils.cast(paramStr, Map.class);
            this.formulaMap = (Map<String, Object>) acctMap.get("param");
            this.commParamMap = (Map<String, Object>) acctMap.get("commParam");

            if (commParamMap == null) {
                return;
            }
            // Runs a database query on every parse that reaches this point, before any shared
            // value is read.
            this.mainBookTypeNumber = getMainBookType();

            this.comYear = (Integer) commParamMap.get("fy");
            this.comOrgNumber = (String) commParamMap.get("org");

            // A missing period becomes an empty string before AcctUtil.getPeriodParam parses it.
            Optional<Object> periodOptional = Optional.ofNullable(commParamMap.get("period"));
            String periodStr = periodOptional.map(Object::toString).orElse("");

            this.comPeriod = AcctUtil.getPeriodParam(periodStr);

            // Left null when absent, so callers must tell "unset" apart from false.
            this.isAdjustPeriod = Optional.ofNullable(commParamMap.get("isAdjustPeriod"))
                    .map(obj -> (Boolean) obj).orElse(null);

            List<Object> scopePeriodObjs = (List<Object>) commParamMap.get("scopePeriod");

            // Each entry becomes its String.valueOf form; without the key, scopePeriods keeps its
            // prior value.
            if (scopePeriodObjs != null) {
                this.scopePeriods = scopePeriodObjs.stream().map(x -> String.valueOf(x)).collect(Collectors.toList());
            }

            this.refParamMap = (Map<String, Object>) acctMap.get("ref_param");

            this.formulaName = (String) acctMap.get("formulaName");

            this.comAssistStr = AcctUtil.getComAssistFromBCM(acctMap);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("“取数参数”转换失败，请重新检查。", "AcctFloatParam_0",
                    "fi-gl-mservice", new Object[0]));
        }
    }

    private String getMainBookType() {
        String number = "";
        // 取主账簿类型
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters);
        // Every matching row overwrites the number, so the last row returned wins; with no main
        // book type the result is an empty string.
        for (Row row : bookTypeSet) {
            number = row.getString("number");
        }
        return number;
    }
}
