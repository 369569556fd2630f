package kd.fi.gl.service;

/**
 * 关账检查项执行回调服务
 */
public interface CheckItemExecuteCallBackService {
    /**
     * 执行检查项: json parameters in, json execution result out.
     */
    String executeCheckItems(String param);
}
