package kd.fi.gl.service;

import java.io.IOException;

/**
 * 报表取数公式服务
 */
public interface DataCollectMsService {
    /**
     * 公式定义
     */
    String getFormulaDef() throws IOException;

    /**
     * 获取公式联查跳转参数
     */
    String getLinkParam(String formula);
}
