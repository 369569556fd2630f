/*
 * Declares building a FormulaKey-to-AcctCFFloatFormulaParam map from formula info plus a context,
 * and testing a Row against such a map.
 */
package kd.fi.gl.acctv2.service;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.FormulaKey;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaInfo;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaParam;

public interface IMatchAcctCFFormulasService {

    /**
     * 获得单体公式
     * @param formulaInfo
     * @param context
     * @return
     */
    Map<FormulaKey, Set<AcctCFFloatFormulaParam>> buildFormulaMap(AcctCFFloatFormulaInfo formulaInfo, AcctCFFloatFormulaParam context);

    /**
     * The last argument is the kind of map buildFormulaMap returns; the result says whether the
     * row matches it.
     */
    boolean matchFormulaMap(Row row, boolean matchDebitOrgOrg, Set<Set<String>> keys,
                            Set<Set<String>> assistKeys, Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaMultiObjectParamMap);

}
