/*
 * Describes a filter listener tied to one field key, which returns the filters for that field's F7
 * selection list.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 自动转账节点下的表单过滤监听
 */
public interface IEditFilterListener {

    String filterField();

    List<QFilter> beforeF7Select(EditView editView, BeforeF7SelectEvent beforeF7SelectEvent);

    /**
     * Adds a before-F7 listener on the control named by filterField that appends the
     * beforeF7Select filters each time the list opens; the control must be a BasedataEdit or the
     * cast fails.
     */
    default void addBeforeF7SelectFilter(EditView editView) {
        BasedataEdit checkAccCtrl = (BasedataEdit) editView.getFormView()
                .getControl(filterField());
        checkAccCtrl.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.addAll(beforeF7Select(editView, evt));
        });
    }


}
