package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * 核算体系服务
 */
public interface AccountingSysService {
    /**
     * 判断业务组织是否跨法人; the map holds "issucces", "code" and "message".
     */
    Map<String, Object> checkBizOrgsIsAcrossLegal(List<Long> orgIds);
}
