package kd.fi.gl.validate.bigdata;

import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作选项设置变量包装类
 *
 */
public class OptionWrapper {
    private static final Log LOG = LogFactory.getLog(OptionWrapper.class);
    private final OperateOption option;

    public OptionWrapper(OperateOption option) {
        this.option = option;
    }

    /**
     * @see OperateOption#containsVariable(java.lang.String)
     * @param name name
     * @return 是否包含变量
     */
    protected boolean containsVariable(String name) {
        if (option.containsVariable(name)) {
            LOG.warn("detect custom variable, name:{}",name);
            return true;
        }
        return false;
    }

    /**
     * @see OperateOption#getVariableValue(java.lang.String, java.lang.String)
     * @param name name
     * @param defaultVal defaultVal
     * @return 变量值
     */
    protected String getVariableValue(String name, String defaultVal) {
        String result = option.getVariableValue(name, defaultVal);
        // defaultVal must be non-null, or this throws. Results equal to the default are not
        // logged, so an explicit value equal to the default goes unnoticed.
        if (!defaultVal.equals(result)) {
            LOG.warn("detect custom variable, name:{}, value:{}", name, result);
        }
        return result;
    }

    /**
     * @see OperateOption#setVariableValue(java.lang.String, java.lang.String)
     * @param name name
     * @param value value
     */
    protected void setVariableValue(String name, String value) {
        option.setVariableValue(name, value);
    }
}
