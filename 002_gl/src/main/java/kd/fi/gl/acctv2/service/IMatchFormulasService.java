/*
 * Declares building a FormulaKey-to-AcctFloatFormulaParam map from formula info plus a context,
 * and testing a Row against that map.
 */
package kd.fi.gl.acctv2.service;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.FormulaKey;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaInfo;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaParam;

public interface IMatchFormulasService {

    /**
     * 获得单体公式
     * @param formulaInfo
     * @param context
     * @return
     */
    Map<FormulaKey, Set<AcctFloatFormulaParam>> buildFormulaMap(AcctFloatFormulaInfo formulaInfo, AcctFloatFormulaParam context);

    /**
     * The last argument is the kind of map buildFormulaMap returns; isReverse and the two key sets
     * steer the boolean match.
     */
    boolean matchFormulaMap(Row row, boolean isReverse, Set<Set<String>> acctOppAcctAssistKeys, Set<Set<String>> currencyKeys,
                            Map<FormulaKey, Set<AcctFloatFormulaParam>> acctFormulaParamMap);




}
