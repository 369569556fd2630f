/*
 * Lets a user edit a list of manual dimension values as newline-separated text and hands the text
 * back to the parent form. When the data is created, the incoming "params" list is joined into the
 * "content" field, and after binding the text box gets a 2000-character limit. Pressing OK checks
 * that no line is over 300 characters, returns the text, marks the form with "operateType" and
 * closes it. Any other close returns the original params, joined the same way.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GlTxtAssgrpEdit extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btnok = this.getView().getControl(GlTxtAssgrpEdit.KEY_BTNOK);
        btnok.addClickListener(this);

        Button btncancel = this.getView().getControl(GlTxtAssgrpEdit.KEY_BTNCANCEL);
        btncancel.addClickListener(this);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // operateType is only set by the OK path, so a null here means the form is closing some
        // other way, and the parent receives the unchanged input instead of the edited text.
        Object operationType = this.getView().getFormShowParameter().getCustomParam("operateType");
        if (operationType == null) {
            Object value = this.getView().getFormShowParameter().getCustomParam("params");
            value = this.convertArrayToMultiValue(value);
            this.getView().returnDataToParent(value);
        }
    }

    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        btn = (Button)evt.getSource();
        if (btn.getKey().equalsIgnoreCase("btnok")) {
            Object value = getModel().getValue("content");
            int maxLength = 300;
            if(exceedLength(value, maxLength)){
                this.getView().showTipNotification(ResManager.loadKDString("手工维度值最多300个字符。", "GlTxtAssgrpEdit_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            this.getView().returnDataToParent(value);
            // Set before close() because closing runs beforeClosed, which would otherwise send the
            // original params back after the OK result.
            this.getView().getFormShowParameter().setCustomParam("operateType", "btnok");
            this.getView().close();
        }
    }

    /**
     * 超出长度判断
     * @param value 维度值集合字段
     * @param length 最大长度
     * @return 任一行超出最大长度时返回true
     */
    private boolean exceedLength(Object value, int length) {
        if (StringUtils.isNotBlank(value)){
            // Each line is checked on its own, so for example 200 lines of 10 characters pass
            // while a single line of 301 characters fails.
            String[] split = value.toString().split("\n");
            for (String str: split) {
                if (str.length() > length){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> prop = new HashMap<>(1);
        Map<String, Object> editor = new HashMap<>(1);
        // 2000 bounds the whole text box, while the 300 limit in click applies to each line.
        editor.put("maxlength", 2000);
        prop.put("item", editor);
        getView().updateControlMetadata("content", prop);
    }

    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParam("params");
        value = this.convertArrayToMultiValue(value);

        getModel().setValue("content", value);
    }

    private Object convertArrayToMultiValue(Object value) {
        if ((value == null) || ("".equals(value.toString().trim()))) {
            return null;
        }

        List<Object> list = (List)value;
        if (list.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        list.parallelStream().forEachOrdered(e -> {
            sb.append(e.toString().trim()).append("\n");
        });
        // Drops only the trailing newline, e.g. [" a ", "b"] becomes "a\nb". The list is non-empty
        // here because a blank value or an empty list returns earlier.
        return sb.substring(0, sb.length() - 1);
    }
}
