/*
 * Reads the JSON parameter string of the reclassification general-ledger fetch function into the
 * shared fields of AbstractFunctionParam. The formula map comes from "param", the common
 * parameters from "commParam" and the reference cache from "ref_param". The common values are the
 * defaults that AcctFloatFormulaParam uses when a formula argument is blank. Parsing runs in the
 * constructor.
 */
package kd.fi.gl.acctv2.dto.acctfloat;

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
 * @Description:
 * 重分类-通用账簿函数参数接收
 */

public class AcctFloatParam extends AbstractFunctionParam {

    /**
     * 重分类类型
     */
    private int comAcctReClass;

    public AcctFloatParam(String paramStr) {
        super();
        initParam(paramStr);
    }

    @Override
    public final void initParam(String paramStr) {
        try {
            Map<String, Object> acctMap = JSONUtils.cast(paramStr, Map.class);
            formulaMap = (Map<String, Object>) acctMap.get("param");
            commParamMap = (Map<String, Object>) acctMap.get("commParam");
            // Without commParam everything below is skipped: no book type query, comAcctReClass
            // stays 0, and refParamMap, formulaName and comAssistStr stay unset.
            if (commParamMap == null) {
                return;
            }
            //主账簿类型
            mainBookTypeNumber = getMainBookType();
            //会计年度
            comYear = (Integer) commParamMap.get("fy");
            //组织编码
            comOrgNumber = (String) commParamMap.get("org");
            //计算期间转换
            Optional<Object> periodOptional = Optional.ofNullable(commParamMap.get("period"));
            // A missing period becomes an empty string before conversion.
            String periodStr = periodOptional.map(Object::toString).orElse("");
            comPeriod = AcctUtil.getPeriodParam(periodStr);
            //是否调整期间
            isAdjustPeriod = Optional.ofNullable(commParamMap.get("isAdjustPeriod")).map(obj -> (Boolean) obj)
                    .orElse(null);
            //范围期间计算
            List<Object> scopePeriodObjs = (List<Object>) commParamMap.get("scopePeriod");
            if (scopePeriodObjs != null) {
                // Each element is turned into its string form, so numbers and strings both work.
                scopePeriods = scopePeriodObjs.stream().map(String::valueOf).collect(Collectors.toList());
            }
            // An absent key gives reclass type 6.
            Object comAcctReClassObj = commParamMap.getOrDefault("accountreclass", 6);
            comAcctReClass = (Integer) comAcctReClassObj;
            //公式参数缓存
            refParamMap = (Map<String, Object>) acctMap.get("ref_param");
            formulaName = (String)acctMap.get("formulaName");

            // 校验并获取辅助核算项目和辅助核算值过滤条件
            comAssistStr = AcctUtil.getComAssistFromBCM(acctMap);

        } catch (IOException e) {
            // Only IOException from the JSON cast is turned into this business exception.
            throw new KDBizException(ResManager.loadKDString("“取数参数”转换失败，请重新检查。", "AcctFloatParam_0", "fi-gl-mservice"));
        }
    }

    /**
     * Returns the number of the last book type row with accounttype "1", or an empty string when
     * there is none. With several such rows the result follows the row order of the query.
     */
    private String getMainBookType() {
        String number = "";
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList(1);
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters);
        for (Row row : bookTypeSet) {
            number = row.getString("number");
        }
        return number;
    }

    public int getComAcctReClass() {
        return comAcctReClass;
    }

    @Override
    public String toString() {
        return "AcctFloatParam{" +
                "formulaName='" + formulaName + '\'' +
                ", comOrgNumber='" + comOrgNumber + '\'' +
                ", mainBookTypeNumber='" + mainBookTypeNumber + '\'' +
                ", comYear=" + comYear +
                ", comPeriod='" + comPeriod + '\'' +
                ", isAdjustPeriod=" + isAdjustPeriod +
                ", scopePeriods=" + scopePeriods +
                ", formulaMap=" + formulaMap +
                ", commParamMap=" + commParamMap +
                ", comAssistStr='" + comAssistStr + '\'' +
                ", comAcctReClass=" + comAcctReClass +
                ", refParamMap=" + refParamMap +
                '}';
    }
}
