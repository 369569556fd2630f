/*
 * Holds one reclassification general-ledger fetch formula. The positional argument list is read
 * into fields inherited from AbstractFormulaParam plus the reclass type, contra-account flag and
 * comassist string. Blank positions fall back to defaults from the shared AcctFloatParam. After
 * parsing, setFormulaAmountInfo builds a FormulaAmount from an AcctFloatFormulaInfo. Balance rows
 * are then fed in through addBalanceAmount, calculateFormulaAmountAndClearMap finishes the sums,
 * and getResultMap hands back the result.
 */
package kd.fi.gl.acctv2.dto.acctfloat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.FormulaAmount;
import kd.fi.gl.acctv2.dto.AbstractFormulaParam;
import kd.fi.gl.acctv2.dto.AbstractFunctionParam;

/**
 * 重分类中的通用账簿取数公式参数
 */
public class AcctFloatFormulaParam extends AbstractFormulaParam {
    /**
     * Only an exact "Y" turns the contra-account flag on; "y", "N" or blank leave it off.
     */
    private static final String CONTRA_KEY = "Y";

    //重分类类型
    private int reClassType;
    //是否取对冲科目
    private boolean contraAccount;

    //公式金额计算
    private FormulaAmount formulaAmount;

    public AcctFloatFormulaParam(AcctFloatParam acctParam,
                                 String formulaKey,
                                 List<String> formulaParam) {
        super(acctParam, formulaKey, formulaParam);
    }

    /**
     * Positions: 0 org, 1 book type, 2 account and assist string, 3 fetch type, 4 year, 5 period,
     * 6 currency, 7 reclass type, 8 contra flag, 9 comassist string. Positions 0 to 6 must exist,
     * and 3 must be non-null. Positions 7 to 9 may be left off entirely.
     */
    @Override
    public final void initFormulaParam(AbstractFunctionParam functionParam,
                                       List<String> formulaParam) {
        AcctFloatParam acctParam = (AcctFloatParam) functionParam;
        //公式传参的组织和账簿类型优先级高于传入参数
        orgNumber = StringUtils.isNotBlank(formulaParam.get(0)) ? formulaParam.get(0) : acctParam.getComOrgNumber();
        bookTypeNumber = StringUtils.isNotBlank(formulaParam.get(1)) ? formulaParam.get(1) : acctParam.getMainBookTypeNumber();
        accountAndAssistStr = formulaParam.get(2);
        // Stored in upper case, so "bal" and "BAL" give the same value.
        fetchType = formulaParam.get(3).toUpperCase();
        // A blank year becomes 0 and a blank period becomes "0"; a non-numeric year throws
        // NumberFormatException.
        year = StringUtils.isNotBlank(formulaParam.get(4)) ? Integer.parseInt(formulaParam.get(4)) : 0;
        period = StringUtils.isNotBlank(formulaParam.get(5)) ? formulaParam.get(5) : "0";
        currency = formulaParam.get(6);
        // For example an eight-item list with a blank item 7 takes the shared reclass type, which
        // AcctFloatParam defaults to 6 when its key is absent.
        reClassType = formulaParam.size() > 7 && StringUtils.isNotBlank(formulaParam.get(7)) ?
                Integer.parseInt(formulaParam.get(7)) : acctParam.getComAcctReClass();
        contraAccount = formulaParam.size() > 8 && CONTRA_KEY.equals(formulaParam.get(8));
        comAssistStr = formulaParam.size() > 9 && StringUtils.isNotBlank(formulaParam.get(9)) ?
                formulaParam.get(9) : acctParam.getComAssistStr();
    }

    public int getReClassType() {
        return reClassType;
    }

    public void setReClassType(int reClassType) {
        this.reClassType = reClassType;
    }

    public boolean isContraAccount() {
        return contraAccount;
    }

    public void setContraAccount(boolean contraAccount) {
        this.contraAccount = contraAccount;
    }

    /**
     * Before setFormulaAmountInfo has run, this returns a new empty map instead of null.
     */
    public Object getResultMap() {
        if (formulaAmount != null) {
            return formulaAmount.getAmountResult();
        }
        return new HashMap<>(0);
    }

    /**
     * Must run before addBalanceAmount. allFlexs is a set, so a name that is both float and
     * non-float appears once, while floatFlexs stays an ordered list.
     */
    public void setFormulaAmountInfo(AcctFloatFormulaInfo acctFloatFormulaInfo) {
        Set<String> allFlexs = new HashSet<>(8);
        allFlexs.addAll(acctFloatFormulaInfo.getFloatFlexs());
        allFlexs.addAll(acctFloatFormulaInfo.getNoFloatFlexToValsMap().keySet());
        List<String> floatFlexs = new ArrayList<>(acctFloatFormulaInfo.getFloatFlexs());

        // Base currency is decided here from a blank currency argument, not from the info's
        // currencyId. For example "" gives true.
        boolean isBaseCurrency = StringUtils.isBlank(currency);
        formulaAmount = new FormulaAmount(fetchType, acctFloatFormulaInfo.getDc(),
                reClassType, allFlexs, floatFlexs, acctFloatFormulaInfo.getReClassAccountIdToStyleMap(), isBaseCurrency,
                contraAccount, acctFloatFormulaInfo.getComassistFlexToValsMap());
    }

    /**
     * Needs setFormulaAmountInfo first, because formulaAmount starts null and is not checked here.
     */
    public void addBalanceAmount(Row rowData) {
        formulaAmount.addRowAmount(rowData);
    }

    /**
     * Does nothing if no FormulaAmount has been built yet.
     */
    public void calculateFormulaAmountAndClearMap(Map<String, Map<Object, String>> floatFlexToValIdToNumMap) {
        if (formulaAmount != null) {
            formulaAmount.calculateFormulaAmountAndClearMap(floatFlexToValIdToNumMap);
        }
    }

    @Override
    public String toString() {
        return "AcctFloatFormulaParam{" +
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
                ", reClassType=" + reClassType +
                ", contraAccount=" + contraAccount +
                ", formulaAmount=" + formulaAmount +
                '}';
    }
}
