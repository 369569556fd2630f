package kd.fi.gl.acctv2.service;

import java.util.Collection;
import java.util.Map;

import kd.fi.gl.acctv2.business.AbstractContext;
import kd.fi.gl.acctv2.dto.AbstractFormulaParam;

/**
 * @Description 公式参数检查Service
 **/
public interface IFormulaCheckService {
    /**
     * @param: formulaParams
     * @Description  检查浮动公式格式
     */
    Map<String, String> checkAcctFloatFormulasFormat(Collection<? extends AbstractFormulaParam> formulaParams);


    /**
     * @param: context 上下文
     * @param: abstractFormulaParam 算法方案上下文
     * @Description 校验规则中的核算维度是否都设置了
     */
    String checkFormulaParamExist(AbstractContext context, AbstractFormulaParam abstractFormulaParam);

}
