package kd.fi.gl.service;

/**
 * 公式联查服务
 */
public interface FormulaLinkService {
    /**
     * 获取总账联查跳转参数
     */
    String getLinkParam(String formulaParam);
}
