/*
 * Adjusts the common assist-accounting fields, those whose key starts with "comassist". On new
 * data in gl_transplprogram and gl_adjustexchangerate it fills them from the opening custom
 * parameters. After binding and after every property change it clears their mandatory flag again.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;

/**
 * Each override calls the superclass first and then applies its own step.
 */
public class FinalProcessComAssistEdit extends AbstractComAssistBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("gl_transplprogram".equals(formId) || "gl_adjustexchangerate".equals(formId) ) {
            setDefaultComAssist();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setComAssistMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        setComAssistMustInput();
    }

    /**
     * 取消所有公共辅助核算控件的必录
     */
    private void setComAssistMustInput() {
        // Every entity field whose key starts with "comassist" is handled, so each must have a
        // BasedataEdit control for the cast to succeed.
        List<String> allComAssistKeys = getModel().getDataEntityType().getAllFields().keySet()
                .stream().filter(field -> field.startsWith("comassist")).collect(Collectors.toList());
        
        for (String comAssistKey : allComAssistKeys) {
            BasedataEdit comAssist = (BasedataEdit) getControl(comAssistKey);
            comAssist.setMustInput(false);
        }
    }

    /**
     * 辅助核算弹框设置辅助核算的默认值
     */
    @SuppressWarnings("unchecked")
    private void setDefaultComAssist() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for ( Map.Entry<String,Object> customParamsEntry : customParams.entrySet()) {
            String key = customParamsEntry.getKey();
            if (key.startsWith("comassist")) {
                // The field key is the text before the first dot, e.g. "comassist1.value" gives
                // "comassist1".
                String comAssistKey = key.substring(0, key.indexOf("."));
                // The value is a JSON array of id strings converted to Long, e.g. ["101","102"]
                // becomes [101, 102]. A single-value field takes only the first id and a
                // multi-value field takes all.
                List<String> valueList = JSONObject.toJavaObject((JSON) customParamsEntry.getValue(), ArrayList.class);
                List<Long> valueIdList = valueList.stream().map(value -> Long.parseLong(value)).collect(Collectors.toList());
                if (getModel().getDataEntityType().findProperty(comAssistKey) instanceof BasedataProp) {
                    getModel().setValue(comAssistKey, valueIdList.get(0));
                }
                else if (getModel().getDataEntityType().findProperty(comAssistKey) instanceof MulBasedataProp) {
                    getModel().setValue(comAssistKey, valueIdList.toArray());
                }
            }
        }
    }
}
