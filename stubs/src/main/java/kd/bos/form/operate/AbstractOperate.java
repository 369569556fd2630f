// Stand-in for the platform type kd.bos.form.operate.AbstractOperate: not the real platform, only what the general ledger calls.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {
    protected String operateKey;
    protected String operateType;
    protected String entityId;
    protected OperateOption option;
    protected IFormView view;
    protected final Map<String, Object> parameter = new LinkedHashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
