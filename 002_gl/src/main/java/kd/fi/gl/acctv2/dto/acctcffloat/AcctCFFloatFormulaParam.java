/*
 * Holds one formula's arguments and the FormulaAmount that totals its balances. The arguments come
 * from the formula's positional parameter list, and gaps are filled from the shared function
 * parameters. setFormulaAmountInfo must run before addBalanceAmount or
 * calculateFormulaAmountAndClearMap, because both use the FormulaAmount it creates and would hit a
 * null without it; getResultMap returns null until then. Balance rows are handed to the
 * FormulaAmount one at a time, then the amount is computed with a map of float dimension value ids
 * to numbers.
 */
package kd.fi.gl.acctv2.dto.acctcffloat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.FormulaAmount;
import kd.fi.gl.acctv2.dto.AbstractFormulaParam;
import kd.fi.gl.acctv2.dto.AbstractFunctionParam;

/**
 * @desc: 公式级别的条件业务级别参数值
 */
public class AcctCFFloatFormulaParam extends AbstractFormulaParam {
    private FormulaAmount formulaAmount;

    public AcctCFFloatFormulaParam(AcctCFFloatParam acctParam, String formulaKey, List<String> formulaParam) {
        super(acctParam, formulaKey, formulaParam);
    }


    /**
     * Reads positions 0 to 7 as org, book type, account and dimension string, fetch type, year,
     * period, currency and an optional comAssist string. The list needs at least seven entries,
     * and position 3 must be non-null. For example, a seven-entry list with blanks at 0, 1, 4 and
     * 5 and "fs" at 3 gives the shared org and main book type, fetch type FS, year 0, period "0"
     * and the shared comAssist string.
     */
    @Override
    public final void initFormulaParam(AbstractFunctionParam functionParam, List<String> formulaParam) {
        AcctCFFloatParam acctParam = (AcctCFFloatParam) functionParam;
        this.orgNumber = StringUtils.isNotBlank(formulaParam.get(0)) ? formulaParam.get(0) : acctParam.getComOrgNumber();
        this.bookTypeNumber = StringUtils.isNotBlank(formulaParam.get(1)) ? formulaParam.get(1) : acctParam.getMainBookTypeNumber();
        this.accountAndAssistStr = formulaParam.get(2);
        this.fetchType = formulaParam.get(3).toUpperCase();
        // A non-blank year that is not an integer throws NumberFormatException.
        this.year = StringUtils.isNotBlank(formulaParam.get(4)) ? Integer.parseInt(formulaParam.get(4)) : 0;
        this.period = StringUtils.isNotBlank(formulaParam.get(5)) ? formulaParam.get(5) : "0";
        this.currency = formulaParam.get(6);
        this.comAssistStr = formulaParam.size() > 7 && StringUtils.isNotBlank(formulaParam.get(7)) ? formulaParam.get(7)
                : acctParam.getComAssistStr();
    }

    public Object getResultMap() {
        if (null != formulaAmount) {
            return formulaAmount.getAmountResult();
        }
        return null;
    }

    public void setFormulaAmountInfo(AcctCFFloatFormulaInfo acctcfFloatFormulaInfo) {
        // The float dimensions are copied into a new list, so FormulaAmount does not share the
        // info's list; a later call replaces the accumulator and drops any rows added before it.
        List<String> floatFlexs = new ArrayList<>(acctcfFloatFormulaInfo.getFloatFlexs());
        this.formulaAmount = new FormulaAmount(fetchType, floatFlexs, acctcfFloatFormulaInfo.getDc(),
                acctcfFloatFormulaInfo.getComassistFlexToValsMap());
    }

    public void addBalanceAmount(Row rowData) {
        this.formulaAmount.addRowAmount(rowData);
    }

    public void calculateFormulaAmountAndClearMap(Map<String, Map<Object, String>> floatFlexToValIdToNumMap) {
        this.formulaAmount.calculateFormulaAmountAndClearMap(floatFlexToValIdToNumMap);
    }

    @Override
    public String toString() {
        return "AcctCFFloatFormulaParam{" +
                "formulaKey='" + formulaKey + '\'' +
                ", orgNumber='" + orgNumber + '\'' +
                ", bookTypeNumber='" + bookTypeNumber + '\'' +
                ", fetchType='" + fetchType + '\'' +
                ", year=" + year +
                ", period='" + period + '\'' +
                ", currency='" + currency + '\'' +
                ", accountAndAssistStr='" + accountAndAssistStr + '\'' +
                ", comAssistStr='" + comAssistStr + '\'' +
                ", accountNumberSet=" + accountNumberSet +
                ", accountContinueNumberSet=" + accountContinueNumberSet +
                ", nonFloatAssistToValueNumberMap=" + nonFloatAssistToValueNumberMap +
                ", nonFloatAssistToRangeValueNumberMap=" + nonFloatAssistToRangeValueNumberMap +
                ", allValueAssistNumberSet=" + allValueAssistNumberSet +
                ", floatAssistNumberList=" + floatAssistNumberList +
                ", assistNumberSet=" + assistNumberSet +
                ", assistNumberToValueNumberStrMap=" + assistNumberToValueNumberStrMap +
                ", comAssistToValNumberMap=" + comAssistToValNumberMap +
                ", comAssistToRangeValNumberMap=" + comAssistToRangeValNumberMap +
                ", allValueComAssistNumberSet=" + allValueComAssistNumberSet +
                ", comAssistNumberToValueNumberStrMap=" + comAssistNumberToValueNumberStrMap +
                ", comAssistNumberSet=" + comAssistNumberSet +
                ", isFloat=" + isFloat +
                ", errorMsg='" + errorMsg + '\'' +
                ", formulaAmount=" + formulaAmount +
                '}';
    }
}
